/*
 * Shows a flagship-store page, a grid of brands under a stack of header views, all filled from one
 * JSON response. initUI builds the adapter, the grid and a fixed logo header. httpParams puts
 * BASE_URL into the request settings and submits them through MessageHandler. onRefresh parses the
 * response map and rebuilds the other headers. Each successful refresh first removes the headers
 * added last time, then setFeaturedBrand and setBrandTitle append new ones in that order, so
 * featured-brand blocks sit above the banner rows, which sit above the brand grid.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.vo.Banner;
import com.torrelix.mall.vo.Brand;
import com.torrelix.mall.vo.Featured;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 旗舰店页面Acitivity
 */
public class FlagshipActivity extends BaseActivity implements
		View.OnClickListener {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Endpoint that httpParams places in the request settings under the "url" key.
	 */
	private final String BASE_URL = "https://www.shop.example/Interfaces/Topic/flagship";

	private Context mContext;

	private CommonAdapter mGridAdapter;

	/**
	 * Brands shown in the grid; replaced on each successful refresh and read by the item-click
	 * handler to find the tapped brand's id.
	 */
	private List<Brand> mList;

	private PullableGridView mGridView;

	private LayoutInflater mInflater;

	/**
	 * Logo header, added once in initUI and never put in mHeadViewList, so refreshes never remove
	 * it and it stays above the dynamic headers.
	 */
	private View mHeadView;

	private ImageView iv_logo;

	/**
	 * Parsed from the response's "featured_brand" array; setFeaturedBrand builds one header block
	 * per entry.
	 */
	private List<Featured> mFeaturedList;

	/**
	 * Parsed from "brand_flagship.adv_up"; setBrandTitle gives each entry a banner row.
	 */
	private List<Featured> mBrandTitleList;

	/**
	 * Parsed from "brand_flagship.adv_down"; shown after the adv_up rows in the same banner
	 * layout.
	 */
	private List<Featured> mBrandItemList;

	/**
	 * Every header view added during a refresh, so the next successful refresh can take them out
	 * of the grid before adding new ones.
	 */
	private List<View> mHeadViewList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_flagship,
				R.string.text_flagship);
	}

	@Override
	protected void initUI() {
		super.initUI();
		// Kept for the click listeners in the header builders, which start activities through it.
		mContext = this;
		mList = new ArrayList<Brand>();
		mFeaturedList = new ArrayList<Featured>();
		mHeadViewList = new ArrayList<View>();
		mInflater = LayoutInflater.from(this);
		// Cell images are addressed by brand id alone: a brand with id 12 loads
		// .../uploads/brand/commend/12.jpg.
		mGridAdapter = new CommonAdapter<Brand>(this, mList,
				R.layout.item_goods_style8) {
			@Override
			public void convert(ViewHolder holder, Brand item, int position) {
				holder.setImageByUrl(R.id.iv_image,
						"https://cdn.shop.example/uploads/brand/commend/"
								+ item.getId() + ".jpg");
				holder.setText(R.id.tv_name, item.getName());
			}
		};
		mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
		// Inflated with the grid as parent but not attached, so the grid's layout params apply and
		// addHeaderView does the attaching.
		mHeadView = mInflater.inflate(R.layout.layout_flagship_head, mGridView,
				false);
		iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);
		mGridView.addHeaderView(mHeadView);
		mGridView.addLoadMoreView(R.layout.item_load_more);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setAutoLoad(false);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(FlagshipActivity.this, BrandActivity.class);
				// The brand id goes to BrandActivity under the "extra" key; position indexes mList
				// directly.
				i.putExtra("extra", mList.get(position).getId());
				startActivity(i);
			}
		});
	}

	@Override
	public void httpParams(Map param, Map setting) {
		setting.put("url", BASE_URL);
		MessageHandler.getInstance().submit(setting, param);
	}

	@Override
	public <T> void onRefresh(T result) {
		// A null result, or a response whose "code" is not 1, changes nothing, so the previous
		// content stays on screen.
		if (result != null) {
			Map<String, Object> map = (Map<String, Object>) result;
			// The result map's "json" entry holds the raw response text that is parsed below.
			String data = map.get("json").toString();
			try {
				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.getInt("code") == 1) {
					// Removing the last refresh's headers first keeps a repeat refresh from
					// stacking a second copy of every block above the grid.
					if (mHeadViewList.size() > 0) {
						for (View item : mHeadViewList) {
							mGridView.removeHeaderView(item);
						}
					}
					// 解析更新数据
					Gson gson = new Gson();
					// All page sections come from the "data" object; a missing key throws
					// JSONException, which skips the rest of the update.
					JSONObject json = jsonObject.getJSONObject("data");
					String bannerContent = json.getString("banner");
					java.lang.reflect.Type type1 = new TypeToken<List<Banner>>() {
					}.getType();
					List<Banner> bannerItemList = gson.fromJson(bannerContent, type1);

					// Only the first banner is shown; an empty list shows none.
					if (bannerItemList.size() > 0) {
						ImageLoaderUtils.getInstance()
								.displayImage("https://cdn.shop.example/uploads/area/"
										+ bannerItemList.get(0).getPic(), iv_logo);
					}
					String featuredBrand = json.getString("featured_brand");
					java.lang.reflect.Type type2 = new TypeToken<List<Featured>>() {
					}.getType();
					mFeaturedList = gson.fromJson(featuredBrand, type2);
					// Called before setBrandTitle because headers show in the order they are
					// added.
					setFeaturedBrand();
					JSONObject brandFlagship = json
							.getJSONObject("brand_flagship");
					String adv_up = brandFlagship.getString("adv_up");
					java.lang.reflect.Type type3 = new TypeToken<List<Featured>>() {
					}.getType();
					mBrandTitleList = gson.fromJson(adv_up, type3);
					String adv_down = brandFlagship.getString("adv_down");
					java.lang.reflect.Type type4 = new TypeToken<List<Featured>>() {
					}.getType();
					mBrandItemList = gson.fromJson(adv_down, type4);
					setBrandTitle();
					// 品牌更新数据
					String brand = json.getString("more_brand");
					java.lang.reflect.Type type = new TypeToken<List<Brand>>() {
					}.getType();
					// The new list replaces mList, so later item clicks read the same brands the
					// adapter now shows.
					mList = gson.fromJson(brand, type);
					mGridAdapter.notifyData(mList);
					loaded(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Appends one header block per featured brand, each with a banner, the lowest price and up to
	 * two goods. Every block is recorded in mHeadViewList, and the grid adapter is set again once
	 * all blocks are added.
	 */
	private void setFeaturedBrand() {
		for (final Featured featured : mFeaturedList) {
			View headView = mInflater.inflate(R.layout.item_flagship_brand,
					mGridView, false);
			mGridView.addHeaderView(headView);
			mHeadViewList.add(headView);
			// A featured brand with one goods leaves the second place empty, its image hidden so
			// that it takes no tap.
			final List<Goods> goodsList = featured.getGoods();
			// The price arrives as a string; the int cast truncates, so "59.9" shows as
			// "全场最低59元起".
			float lowest_price = Float.valueOf(featured.getLowest_price());
			ImageView iv_image = (ImageView) headView
					.findViewById(R.id.iv_image);
			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/area/" + featured.getPic(),
					iv_image);
			TextView tv_low_price = (TextView) headView
					.findViewById(R.id.tv_low_price);
			tv_low_price.setText("全场最低" + (int) lowest_price + "元起");
			ImageView iv_image1 = (ImageView) headView
					.findViewById(R.id.iv_image1);
			// The first goods fills the left slot; a cover "a.jpg" loads
			// .../uploads/goods/s/a.jpg.
			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/goods/s/"
							+ goodsList.get(0).getCover(),
					iv_image1);
			TextView tv_name1 = (TextView) headView.findViewById(R.id.tv_name1);
			tv_name1.setText(goodsList.get(0).getName());
			TextView tv_price1 = (TextView) headView
					.findViewById(R.id.tv_price1);
			tv_price1.setText("¥" + goodsList.get(0).getPrice());
			ImageView iv_image2 = (ImageView) headView
					.findViewById(R.id.iv_image2);
			if (goodsList.size() > 1) {
				ImageLoaderUtils.getInstance().displayImage(
						"https://cdn.shop.example/uploads/goods/s/"
								+ goodsList.get(1).getCover(),
						iv_image2);
				TextView tv_name2 = (TextView) headView.findViewById(R.id.tv_name2);
				tv_name2.setText(goodsList.get(1).getName());
				TextView tv_price2 = (TextView) headView
						.findViewById(R.id.tv_price2);
				tv_price2.setText("¥" + goodsList.get(1).getPrice());
			} else {
				iv_image2.setVisibility(View.INVISIBLE);
			}
			LinearLayout ll_brand = (LinearLayout) headView
					.findViewById(R.id.ll_brand);
			// Tapping the brand area passes the whole Featured entry to
			// StringUtils.toActivityByModel, which picks the screen to open.
			ll_brand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StringUtils.toActivityByModel(mContext, featured);
				}
			});
			iv_image1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each goods image opens GoodsActivity with that goods' id under the "id" key.
					Intent intent = new Intent(mContext, GoodsActivity.class);
					intent.putExtra("id", goodsList.get(0).getId());
					mContext.startActivity(intent);
				}
			});
			iv_image2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, GoodsActivity.class);
					intent.putExtra("id", goodsList.get(1).getId());
					mContext.startActivity(intent);
				}
			});
		}
		// The adapter is set again after the headers are added, matching initUI, where headers
		// come before setAdapter.
		mGridView.setAdapter(mGridAdapter);
	}

	/**
	 * Appends a title header, one banner row for each adv_up entry, one for each adv_down entry,
	 * then the title that heads the brand grid. Every view goes into mHeadViewList so the next
	 * refresh can remove it.
	 */
	private void setBrandTitle() {
		View headView = mInflater.inflate(
				R.layout.layout_flagship_head_title, mGridView, false);
		mGridView.addHeaderView(headView);
		mHeadViewList.add(headView);
		for (final Featured featured : mBrandTitleList) {
			headView = mInflater.inflate(R.layout.layout_flagship_head_adv_up,
					mGridView, false);
			mGridView.addHeaderView(headView);
			mHeadViewList.add(headView);
			ImageView iv_image = (ImageView) headView
					.findViewById(R.id.iv_image);
			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/area/" + featured.getPic(),
					iv_image);
			iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StringUtils.toActivityByModel(mContext, featured);
				}
			});
		}
		for (final Featured featured : mBrandItemList) {
			headView = mInflater.inflate(R.layout.layout_flagship_head_adv_up,
					mGridView, false);
			mGridView.addHeaderView(headView);
			mHeadViewList.add(headView);
			ImageView iv_image = (ImageView) headView
					.findViewById(R.id.iv_image);
			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/area/" + featured.getPic(),
					iv_image);
			iv_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StringUtils.toActivityByModel(mContext, featured);
				}
			});
		}
		// Closing title, placed last so it sits right above the grid of brands.
		headView = mInflater.inflate(R.layout.layout_flagship_more_title,
				mGridView, false);
		mGridView.addHeaderView(headView);
		mHeadViewList.add(headView);
		mGridView.setAdapter(mGridAdapter);
	}

}
