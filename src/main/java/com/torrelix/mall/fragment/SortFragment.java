/*
 * Shows a two-pane category page: a category list on the left, and on the right a
 * goods-subcategory grid, a brand grid and a banner pager. httpResponseInit builds the category
 * list from the "goods_class" array, puts a synthetic "热门分类" entry with id "0" at the front, and
 * requests that entry's details. Tapping another row requests that category's details with a
 * "classid" parameter. mSortResponseListener fills both grids and the banner from the
 * "class_info", "brand_info" and "banner_info" arrays. The pause, resume and destroy callbacks
 * forward to the banner adapter's timer, but only once a banner adapter exists.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.activity.ThemeActivity;
import com.torrelix.mall.adapter.BannerInfiniteAdapter;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.vo.Banner;
import com.torrelix.mall.vo.SortBrand;
import com.torrelix.mall.vo.SortGoods;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.BannerViewPager;
import com.torrelix.mall.weight.ScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类页
 */
public class SortFragment extends MainFragment {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private View mView;

	/****** 商品分类 *******/
	private ListView lv_index;
	/**
	 * Rows of the left-hand list, including the synthetic entry at index 0. Each row's isClick
	 * flag decides how it is drawn.
	 */
	private List<SortIndex> mSortList;
	private CommonAdapter mListAdapter;
	/**
	 * Position of the highlighted row. It starts at 0 because httpResponseInit marks the synthetic
	 * first entry as clicked.
	 */
	private int mLastIndex = 0;

	/****** 商品栏目 *******/
	private List<SortGoods> mSortGoodsList;
	private ScrollGridView gv_sort_goods;
	private CommonAdapter mSortGoodsAdapter;

	/****** 品牌介绍 *******/
	private List<SortBrand> mSortBrandList;
	private ScrollGridView gv_sort_brand;
	private CommonAdapter mSortBrandAdapter;

	/******** banner轮播 **********/
	private ViewPager mViewPager;
	/**
	 * Pages handed to the banner adapter. It is rebuilt on every detail response that carries at
	 * least one banner.
	 */
	private List<View> mBannerViewList;
	private BannerInfiniteAdapter mBannerAdapter;
	/**
	 * Holds at most the first banner of the latest response. The banner click handler reads index
	 * 0 of this list.
	 */
	private List<Banner> mBannerList;

	private ScrollView sv_details;

	/**
	 * Endpoint for the category list, submitted from httpParamsInit.
	 */
	private final String BASE_URL = "https://www.mall.example/Interfaces/Classify/getGoodsClass";
	/**
	 * Endpoint for one category's subcategories, brands and banner, queried with a "classid"
	 * parameter.
	 */
	private final String BASE_URL2 = "https://www.mall.example/Interfaces/Classify/getListIsClassId";
	
	public SortFragment(){
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initUI reads mView and mContext to find views and build adapters, so both must be set
		// before it is called.
		mContext = getActivity();
		mView = getView();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sort, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter stays null until a response with a banner arrives, so each of these
		// lifecycle hooks checks for null first.
		if (mBannerAdapter != null)
			mBannerAdapter.destroyTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBannerAdapter != null)
			mBannerAdapter.setPause(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBannerAdapter != null)
			mBannerAdapter.setPause(false);
	}

	@Override
	protected void initUI() {
		super.initUI();

		// ListView
		mListAdapter = new CommonAdapter<SortIndex>(mContext, mSortList, R.layout.item_sort_index) {
			@Override
			public void convert(ViewHolder holder, SortIndex item, int position) {
				holder.setText(R.id.tv_index, item.getName());

				final ImageView iv_image_left = (ImageView) holder.getView(R.id.iv_image_left);
				final ImageView iv_image_right = (ImageView) holder.getView(R.id.iv_image_right);
				final TextView tv_index = (TextView) holder.getView(R.id.tv_index);
				// Reads the flag from the adapter's own list (mList), so the row reflects the list
				// most recently passed to notifyData. A selected row gets a red marker, a white
				// background and red text. Every other row is grey with black text and shows the
				// right-hand image.
				if (mList.get(position).isClick()) {
					iv_image_left.setImageResource(R.color.text_color_red);
					iv_image_right.setVisibility(View.INVISIBLE);
					tv_index.setBackgroundResource(R.color.white);
					tv_index.setTextColor(getResources().getColor(R.color.text_color_red));
				} else {
					iv_image_left.setImageResource(R.color.little_grey);
					iv_image_right.setVisibility(View.VISIBLE);
					tv_index.setBackgroundResource(R.color.little_grey);
					tv_index.setTextColor(getResources().getColor(R.color.text_color_black));
				}
			}
		};

		// ListView
		lv_index = (ListView) mView.findViewById(R.id.lv_index);
		lv_index.setAdapter(mListAdapter);
		lv_index.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the row that is already selected does nothing, which avoids a repeat
				// request. Example: mLastIndex is 0 and row 3 is tapped. The detail pane scrolls
				// to the top, details for row 3's id are requested, row 3 is flagged, row 0 is
				// cleared, and mLastIndex becomes 3.
				if (position != mLastIndex) {
					sv_details.scrollTo(0, 0);
					httpRequestSort(mSortList.get(position).getId());
					mSortList.get(position).setClick(true);
					// mLastIndex still holds the old position here, so this clears the previous
					// row before it is overwritten below.
					mSortList.get(mLastIndex).setClick(false);
					mListAdapter.notifyDataSetChanged();
					mLastIndex = position;
				}
			}
		});

		// 商品栏目
		mSortGoodsList = new ArrayList<SortGoods>();
		gv_sort_goods = (ScrollGridView) mView.findViewById(R.id.gv_sort_goods);
		mSortGoodsAdapter = new CommonAdapter<SortGoods>(mContext, mSortGoodsList, R.layout.item_sort_goods) {
			@Override
			public void convert(ViewHolder holder, SortGoods item, int position) {
				holder.setText(R.id.tv_sort_name, item.getName());
				// Each image URL is built from the item id plus a ".jpg" suffix, so no image field
				// is read from the response.
				holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/goods/class/" + item.getId() + ".jpg");
			}
		};
		gv_sort_goods.setAdapter(mSortGoodsAdapter);
		gv_sort_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("class_id", mSortGoodsList.get(position).getId());
				mContext.startActivity(intent);
			}
		});

		// 品牌
		mSortBrandList = new ArrayList<SortBrand>();
		gv_sort_brand = (ScrollGridView) mView.findViewById(R.id.gv_sort_brand);
		mSortBrandAdapter = new CommonAdapter<SortBrand>(mContext, mSortBrandList, R.layout.item_sort_goods) {
			@Override
			public void convert(ViewHolder holder, SortBrand item, int position) {
				holder.setText(R.id.tv_sort_name, item.getBrand_name());
				holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/brand/logo/" + item.getBrand_id() + ".jpg");
			}
		};
		gv_sort_brand.setAdapter(mSortBrandAdapter);
		gv_sort_brand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, BrandActivity.class);
				// The brand id goes under the "extra" key, while the goods grid above sends its id
				// as "class_id".
				intent.putExtra("extra", mSortBrandList.get(position).getBrand_id());
				mContext.startActivity(intent);
			}
		});

		// banner轮播
		mViewPager = (ViewPager) mView.findViewById(R.id.vp_banner);
		sv_details = (ScrollView) mView.findViewById(R.id.sv_details);
	}

	/**
	 * 获取ImageView并设置tag
	 * 
	 * @param type
	 *            0为banner图，其他为专区图
	 */
	private View getImageView(int type, String id) {
		ImageView imageView = new ImageView(mContext);
		RelativeLayout.LayoutParams mParams;
		mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(mParams);
		// A type of 0 loads from the banner folder. Any other value loads the area image, which
		// has a "_pc" suffix.
		if (type == 0){
			ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/banner/" + id + ".jpg", imageView);
		}
		else{
			ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/area/" + id + "_pc.jpg",imageView);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The tag stores the type as an Integer, so a click handler could tell the two image kinds
		// apart.
		imageView.setTag(type);
		return imageView;
	}

	/**
	 * 初始化配置参数
	 */
	@SuppressWarnings("unused")
	@Override
	protected void httpParamsInit(Map params, Map map) {
		map.put("url", BASE_URL);
		// Only "url" is added here. The listener and any other entries must already be in the map
		// supplied by the caller.
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T message) {
		// The message is assumed to be a Map holding the raw reply under "json". A missing key
		// would throw at toString.
		String json = ((Map<String, Object>) message).get("json").toString();
		mSortList = new ArrayList<SortIndex>();
		// The synthetic first row has id "0" and starts selected. Selecting it sends classid "0"
		// to the detail endpoint.
		SortIndex index0 = new SortIndex();
		index0.setId("0");
		index0.setName("热门分类");
		index0.setClick(true);
		mSortList.add(index0);
		mSortList.addAll(getSortIndex(json));
		mListAdapter.notifyData(mSortList);

		// Loads the detail pane for the default row right away, so the right side is filled
		// without a tap.
		httpRequestSort(mSortList.get(0).getId());
	}

	private ResponseListener mSortResponseListener = new ResponseListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(Object message) {
			// A null message skips the update entirely, so the grids and banner keep showing the
			// previous category.
			if (message != null) {
				String json = ((Map<String, Object>) message).get("json").toString();
				mSortGoodsList = getSortGoods(json);
				mSortGoodsAdapter.notifyData(mSortGoodsList);

				mSortBrandList = getSortBrand(json);
				mSortBrandAdapter.notifyData(mSortBrandList);

				List<Banner> bannerList = getSortBanner(json);
				// Only the first banner is kept. An empty "banner_info" array hides the pager and
				// leaves the existing adapter in place.
				mBannerList = new ArrayList<Banner>();
				if (bannerList.size() > 0) {
					mBannerList.add(bannerList.get(0));
					mViewPager.setVisibility(View.VISIBLE);
				}
				else
					mViewPager.setVisibility(View.GONE);

				if (mBannerList.size() > 0) {
					mBannerViewList = new ArrayList<View>();

					// The outer loop runs twice, so each kept banner is added twice. The single
					// banner yields two pages of the same image.
					for (int i = 0; i < 2; i++) {
						for (Banner banner : mBannerList)
							mBannerViewList.add(getImageView(mLastIndex, banner.getId()));
					}
					// Stops the previous adapter's timer before the new adapter replaces it.
					if (mBannerAdapter != null)
						mBannerAdapter.destroyTimer();
					mBannerAdapter = new BannerInfiniteAdapter(mViewPager, mBannerViewList, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// tag是图片类型, mBannerList只存了第一个banner
							StringUtils.toActivityByModel(mContext, mBannerList.get(0));
						}
					});
					mViewPager.setAdapter(mBannerAdapter);
					((BannerViewPager) mViewPager).setTouch(false);
					// With only the first banner kept, the size here is 1, so the else branch
					// destroys the timer. startTimer(4) runs only when more than one banner is
					// kept.
					if (mBannerList.size() > 1)
						mBannerAdapter.startTimer(4);
					else {
						mBannerAdapter.destroyTimer();
					}
				}
			}
		}
	};

	private void httpRequestSort(String classid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classid", classid);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mSortResponseListener);
		map.put("url", BASE_URL2);
		map.put("context", mContext);
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Each of the four parsers reads one array from the reply and returns an empty list when a
	 * JSONException is thrown.
	 */
	private List<SortIndex> getSortIndex(Object object) {
		String json = object.toString();
		List<SortIndex> sortIndexList = new ArrayList<SortIndex>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getString throws a JSONException when "goods_class" is absent, so an absent key also
			// yields the empty list.
			json = jsonObject.getString("goods_class");
			Gson gson = new Gson();
			sortIndexList = gson.fromJson(json, new TypeToken<List<SortIndex>>() {
			}.getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sortIndexList;
	}

	private List<Banner> getSortBanner(Object object) {
		String json = object.toString();
		List<Banner> bannerList = new ArrayList<Banner>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			json = jsonObject.getString("banner_info");
			Gson gson = new Gson();
			bannerList = gson.fromJson(json, new TypeToken<List<Banner>>() {
			}.getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bannerList;
	}

	private List<SortGoods> getSortGoods(Object object) {
		String json = object.toString();
		List<SortGoods> sortGoodsList = new ArrayList<SortGoods>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			json = jsonObject.getString("class_info");
			Gson gson = new Gson();
			sortGoodsList = gson.fromJson(json, new TypeToken<List<SortGoods>>() {
			}.getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sortGoodsList;
	}

	private List<SortBrand> getSortBrand(Object object) {
		String json = object.toString();
		List<SortBrand> sortBrandList = new ArrayList<SortBrand>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			json = jsonObject.getString("brand_info");
			Gson gson = new Gson();
			sortBrandList = gson.fromJson(json, new TypeToken<List<SortBrand>>() {
			}.getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sortBrandList;
	}

	/**
	 * Starts ThemeActivity with the given id under the "extra" key. It uses the fragment's
	 * startActivity rather than mContext.
	 */
	private void startTheme(String id) {
		Intent gotoDetails = new Intent();
		gotoDetails.setClass(mContext, ThemeActivity.class);
		gotoDetails.putExtra("extra", id);
		startActivity(gotoDetails);
	}
}
