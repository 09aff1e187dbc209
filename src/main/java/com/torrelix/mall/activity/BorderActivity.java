/*
 * Builds a topic page as a grid with stacked header views: a fixed head showing a logo and a
 * self-run banner, then per load one block per brand_shop brand, a title block and one image block
 * per adv3 entry, with adv4 shops filling the grid. httpParams sets BASE_URL and submits;
 * onRefresh parses the reply, drops the previous load's headers tracked in mHeadViewList, rebuilds
 * them through setFeaturedBrand and setBrandTitle, and hands the new list to the adapter. Taps on
 * brands, banners and grid cells go to StringUtils.toActivityByModel, and taps on a brand's goods
 * open GoodsActivity.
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
import com.torrelix.mall.vo.Featured;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BorderActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;

	private LayoutInflater mInflater;

	private CommonAdapter mGridAdapter;

	private PullableGridView mGridView;

	private View mHeadView;
	
	private ImageView iv_logo;
	private ImageView iv_self;

	/**
	 * Grid data; it starts empty for the adapter and is replaced by the adv4 list on each
	 * successful load. The item click reads this field, so clicks use the latest list.
	 */
	private List<Featured> mList;

	private List<Banner> mSelfList;
	private List<Featured> mFeaturedList;

	private List<Featured> mBrandTitleList;
	
	/**
	 * Header views added by setFeaturedBrand and setBrandTitle; the next successful load removes
	 * every view recorded here before adding new ones. mHeadView is not recorded, so it stays
	 * across loads.
	 */
	private List<View> mHeadViewList;
	
	private final String BASE_URL = "https://www.shop.example/Interfaces/Topic/yuxi";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, R.layout.activity_gridview_cover,
				R.string.text_border);
		
	}

	@Override
	protected void initUI() {
		super.initUI();
		
		mContext = this;
		
		mList = new ArrayList<Featured>();
		mFeaturedList = new ArrayList<Featured>();
		mHeadViewList = new ArrayList<View>();

		mInflater = LayoutInflater.from(this);

		mGridAdapter = new CommonAdapter<Featured>(this, mList,
				R.layout.item_goods_style9) {

			@Override
			public void convert(ViewHolder helper, Featured item, int position) {
				
				// Each grid cell shows only the item's pic, loaded from the area uploads path.
				helper.setImageByUrl(R.id.iv_image, "https://cdn.shop.example/uploads/area/"+item.getPic());	
			}
		};

		mGridView = (PullableGridView) this.findViewById(R.id.gv_gridview);
		mHeadView = mInflater.inflate(R.layout.layout_border_head, mGridView,
				false);
		iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);
		iv_self = (ImageView) mHeadView.findViewById(R.id.iv_self);
		iv_self.setOnClickListener(this);
		
		// The fixed head with the logo and self-run images is added once here; the other headers
		// are added on each load.
		mGridView.addHeaderView(mHeadView);
		mGridView.addLoadMoreView(R.layout.item_load_more);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setAutoLoad(false);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				StringUtils.toActivityByModel(mContext, mList.get(position));
				
			}
		});
	}
	
	/**
	 * Only the URL is added; the parameters come from the caller and are passed to MessageHandler
	 * as given.
	 */
	@Override
	public void httpParams(Map params, Map map) {
		
		
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onRefresh(T response) {

		if (response != null) {
			Map<String, Object> map = (Map<String, Object>) response;

			String json = map.get("json").toString();

			try {
				JSONObject obj = new JSONObject(json);

				// Any code other than 1 leaves the page as it was, including the headers from the
				// previous load.
				if (obj.getInt("code") == 1) {
					
					//清除顶部数据
					if(mHeadViewList.size()>0){
						// The previous load's views are removed before new ones are built;
						// otherwise each refresh would stack another copy of the brand and title
						// headers.
						for(View v : mHeadViewList){
							mGridView.removeHeaderView(v);
						}
					}
					
					Gson gson = new Gson();
					
					JSONObject dataObj = obj.getJSONObject("data");
					
					String banner = dataObj.getString("banner");
					List<Banner> bannerList = gson.fromJson(banner,
							new TypeToken<List<Banner>>() {
							}.getType());
					// Only the first entry of banner and of self_run is shown; self_run needs at
					// least one item, an empty banner list shows none.
					if (bannerList.size() > 0)
						ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/area/"+bannerList.get(0).getPic(), iv_logo);
					
					String self = dataObj.getString("self_run");
					mSelfList = gson.fromJson(self,
							new TypeToken<List<Banner>>() {
							}.getType());
					ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/area/"+mSelfList.get(0).getPic(), iv_self);
					
					String featured = dataObj.getString("brand_shop");
					mFeaturedList = gson.fromJson(featured,
							new TypeToken<List<Featured>>() {
							}.getType());
					setFeaturedBrand();
					
					
					// more_shop holds two lists: adv3 feeds the title section and adv4 the grid.
					JSONObject moreObj = dataObj.getJSONObject("more_shop");
					
					String brand_title = moreObj.getString("adv3");
					mBrandTitleList = gson.fromJson(brand_title,
							new TypeToken<List<Featured>>() {
							}.getType());
					setBrandTitle();
					
					String shop = moreObj.getString("adv4");
					mList = gson.fromJson(shop,
							new TypeToken<List<Featured>>() {
							}.getType());
					
					// notifyData receives the newly parsed list, because mList now refers to a
					// different object than the one the adapter was built with.
					mGridAdapter.notifyData(mList);
				
					loaded(true);
				}

			} catch (JSONException e) {
				// A parse failure part-way leaves whatever headers were already removed or added
				// at that point.
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		switch (id) {
		case R.id.iv_self:
			// Opens the first self_run entry, the same one iv_self shows; this depends on
			// mSelfList having been set by a successful onRefresh.
			StringUtils.toActivityByModel(mContext, mSelfList.get(0));
			break;

		default:
			break;
		}
		
	}

	/**
	 * 设置品牌
	 */
	private void setFeaturedBrand() {
		
		// Each brand gets its own header block showing two goods. Every brand needs at least one
		// goods and a goods_price that parses as a number.
		for(final Featured featured : mFeaturedList){
			
			View headView = mInflater.inflate(R.layout.item_flagship_brand,
					mGridView, false);
			mGridView.addHeaderView(headView);
			
			//添加至队列中
			mHeadViewList.add(headView);

			final List<Goods> goods = featured.getGoods();
			// The price is parsed as a float and cut toward zero by the int cast: goods_price
			// "39.9" shows as 全场最低39元起.
			float price = Float.valueOf(featured.getGoods_price());
			
			ImageView iv_image = (ImageView) headView
					.findViewById(R.id.iv_image);
			
			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/area/"
							+ featured.getPic(), iv_image);
			
			TextView tv_low_price = (TextView) headView
					.findViewById(R.id.tv_low_price);
			tv_low_price.setText("全场最低" + (int) price + "元起");
			
			ImageView iv_image1 = (ImageView) headView
					.findViewById(R.id.iv_image1);
			
			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/goods/s/"
							+ goods.get(0).getCover(), iv_image1);
			
			TextView tv_name1 = (TextView) headView
					.findViewById(R.id.tv_name1);
			tv_name1.setText(goods.get(0).getName());
			
			TextView tv_price1 = (TextView) headView
					.findViewById(R.id.tv_price1);
			tv_price1.setText("¥" + goods.get(0).getPrice());
			
			ImageView iv_image2 = (ImageView) headView
					.findViewById(R.id.iv_image2);
			
			// 只有一件商品时第二格的图片隐藏, 不响应点击
			if (goods.size() > 1) {
				ImageLoaderUtils.getInstance().displayImage(
						"https://cdn.shop.example/uploads/goods/s/"
								+ goods.get(1).getCover(), iv_image2);

				TextView tv_name2 = (TextView) headView
						.findViewById(R.id.tv_name2);
				tv_name2.setText(goods.get(1).getName());

				TextView tv_price2 = (TextView) headView
						.findViewById(R.id.tv_price2);
				tv_price2.setText("¥" + goods.get(1).getPrice());
			} else {
				// Only the image is hidden; tv_name2 and tv_price2 keep their layout text.
				iv_image2.setVisibility(View.INVISIBLE);
			}
			
			LinearLayout ll_brand = (LinearLayout) headView
					.findViewById(R.id.ll_brand);
			// The brand area opens the brand itself, while each goods image opens GoodsActivity
			// with that goods' id.
			ll_brand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					StringUtils.toActivityByModel(mContext, featured);
				}
			});
			
			iv_image1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							GoodsActivity.class);
					intent.putExtra("id", goods.get(0).getId());
					mContext.startActivity(intent);
				}
			});
			
			iv_image2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(mContext,
							GoodsActivity.class);
					intent.putExtra("id", goods.get(1).getId());
					mContext.startActivity(intent);
				}
			});
			
		}
		
		mGridView.setAdapter(mGridAdapter);
		
	}

	/**
	 * 设置标题项
	 */
	private void setBrandTitle() {

		// One title header comes before the adv3 entries; it and each entry header are recorded in
		// mHeadViewList so the next load removes them.
		View headView = mInflater.inflate(R.layout.layout_border_head_title,
				mGridView, false);
		mGridView.addHeaderView(headView);
		//添加至队列中
		mHeadViewList.add(headView);

		for (final Featured featured : mBrandTitleList) {
			
			headView = mInflater.inflate(R.layout.layout_flagship_head_adv_up,
					mGridView, false);
			mGridView.addHeaderView(headView);
			//添加至队列中
			mHeadViewList.add(headView);

			ImageView iv_image = (ImageView) headView
					.findViewById(R.id.iv_image);

			ImageLoaderUtils.getInstance().displayImage(
					"https://cdn.shop.example/uploads/area/"
							+ featured.getPic(), iv_image);

			// Each entry image opens its own Featured model through toActivityByModel.
			iv_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					StringUtils.toActivityByModel(mContext, featured);
				}
			});
		}

		mGridView.setAdapter(mGridAdapter);
	}

}
