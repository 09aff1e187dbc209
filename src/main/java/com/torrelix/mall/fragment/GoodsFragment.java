/*
 * Shows a product's detail page as a list whose header carries the goods information and whose
 * rows show recommended goods two per row. httpParamsInit asks the server for the goods detail,
 * and httpResponseInit parses the reply to fill the header: price, tax, freight, spec choice,
 * comments, shop, brand, banner and a flash-sale countdown. httpParams, onRefresh and onLoadMore
 * fetch the recommended goods, and addGoodsList groups them into rows of the multi-type adapter.
 * Clicks on the header open brand, shop, service, tax, coupon, spec and address screens or
 * dialogs. The spec dialog can switch to a different goods id and reload, and the address dialog
 * asks for a fresh freight quote.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.ImageActivity;
import com.torrelix.mall.activity.ServiceActivity;
import com.torrelix.mall.activity.ShopActivity;
import com.torrelix.mall.adapter.BannerInfiniteAdapter;
import com.torrelix.mall.adapter.GuessAdapter2;
import com.torrelix.mall.adapter.MultipleAdapter;
import com.torrelix.mall.listener.BannerIndicatorListener;
import com.torrelix.mall.listener.BannerPageListener;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.Address;
import com.torrelix.mall.vo.City;
import com.torrelix.mall.vo.Comment;
import com.torrelix.mall.vo.CouponGet;
import com.torrelix.mall.vo.District;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.GoodsDetails;
import com.torrelix.mall.vo.Province;
import com.torrelix.mall.vo.Shop;
import com.torrelix.mall.vo.Sku;
import com.torrelix.mall.vo.SkuLimit;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.BannerViewPager;
import com.torrelix.mall.weight.CouponGetDialog;
import com.torrelix.mall.weight.DistrictDialog;
import com.torrelix.mall.weight.GoodsSelectDialog;
import com.torrelix.mall.weight.TaxDialog;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Class simple name, kept as a tag string for this fragment.
	 */
	private final String TAG = getClass().getSimpleName();
	// 暂停刷新
	private boolean isPause = false;

	// 视图
	private View mView;
	// 数据
	private Context mContext;

	/**
	 * List view that owns the header view and the load-more footer; initUI adds both before
	 * setting the adapter.
	 */
	private PullableListView mListView;
	private View mViewHead;
	private MultipleAdapter mListAdapter;

	/**
	 * Header widgets, all found inside mViewHead in initUI; httpResponseInit and the dialog
	 * callbacks only change their text and visibility.
	 */
	private TextView tv_self,tv_activity, tv_goods_name, tv_content, tv_price, tv_price_old, tv_tax, tv_quota, tv_freight,tv_concern_num,
	tv_hint, tv_shop_name, tv_intro, tv_goods_num, tv_shop, tv_conpon_get, tv_brand_name, tv_brand_goods_num, tv_join_brand,
	tv_select, tv_address, tv_nickname, tv_comment_num, tv_comment_content, tv_comment_percent,
	tv_server, tv_shop_server,
	tv_seckill_num_hint, tv_seckill_state, tv_present_hint, tv_seckill_price, tv_seckill_old_price, tv_day_text, tv_day, tv_hour, tv_minute, tv_second;
	private ImageView iv_score1, iv_score2, iv_score3, iv_score4, iv_score5;
	private ImageView iv_image1, iv_image2, iv_image3, iv_tax_hint, iv_shop_image, iv_brand_image;
	private ImageView iv_sell_out, iv_sell_error;
	private LinearLayout ll_select, ll_address, ll_shop, ll_coupon_get, ll_comment, ll_image, ll_seckill, ll_price;
	private RelativeLayout rl_comment;

	//头部轮播 
	private List<View> mBannerViewList;//装载ImageView

	/**
	 * Banner pager; initBanner casts it to BannerViewPager to turn touch off when there is one
	 * image, so the layout must use that class.
	 */
	private ViewPager mViewPager ;//页卡区域视图    
	private BannerInfiniteAdapter mBannerAdapter;

	/**
	 * One dot per distinct banner image; the page listener turns the previous dot grey and the
	 * current one red.
	 */
	private List<ImageView> mIndicator; 
	private ViewGroup mViewGroup;  
	private List<CouponGet> mCouponGetList;
	/**
	 * Image file names from the goods detail; they are prefixed with the goods upload path both
	 * for display and when the full-screen viewer opens.
	 */
	private List<String> mBannerList;
	// 请求参数
	private String mGoodsId,mBrandId,mShopId,mNum="1";
	private Address mAddress;
	/**
	 * Shared state handed to GoodsSelectDialog, holding "list" (spec groups), "limit" (SkuLimit by
	 * joined spec key), "key" (attr_id to sku_option_id), "num" and "goods"; httpResponseInit
	 * rebuilds it for each detail reply.
	 */
	private Map<String, Object> mSkuMap;
	private List<Sku> mSkuList;

	/**
	 * Rows for the adapter; each GoodsDetails holds up to two recommended goods.
	 */
	private List<GoodsDetails> mList;
	/**
	 * Goods from the latest recommendation reply only; addGoodsList appends them to mList.
	 */
	private List<Goods> mGoodsList;
	private LayoutInflater mInflater;

	/**
	 * Receives the parsed goods, spec selections and the comment jump request; it must be set
	 * before any detail reply or click arrives.
	 */
	private DataListener mDataListener;
	
	/**
	 * Fires once a second on its own thread and only posts to mHandler, which does the view work.
	 */
	private Timer mTimer;
	/**
	 * Seconds left in the flash sale; mHandler lowers it by one each tick and converts it to
	 * milliseconds for TimeUtils.
	 */
	private long mEndTime;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initUI reads mContext and mView, so both are assigned here before the superclass call.
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_goods, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown thread so it no longer posts ticks once the fragment is gone.
		if(mTimer != null) mTimer.cancel();//回收定时器资源
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// mHandler checks this flag and skips view updates while paused, though it keeps counting
		// mEndTime down so the clock is right on resume.
		isPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	protected void initUI() {
		mCouponGetList = new ArrayList<CouponGet>();
		mList = new ArrayList<GoodsDetails>();
		mGoodsList = new ArrayList<Goods>();
		// The goods id comes from the hosting activity's intent extra "id"; the spec dialog may
		// later replace it.
		mGoodsId = ((Activity)mContext).getIntent().getStringExtra("id");

		mInflater = LayoutInflater.from(mContext);
		//初始化布局数组
		List<Integer> layoutList = new ArrayList<Integer>();
		// Only one layout is registered, so every row has view type 0, which convert handles by
		// passing the row's goods to GuessAdapter2.
		layoutList.add(R.layout.item_home_goods);

		mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
		mListAdapter = new MultipleAdapter<GoodsDetails>(mContext, mList, layoutList) {			
			@Override
			public void convert(ViewHolder holder, GoodsDetails goodsDetails,
					int position, int itemViewType) {
				if(itemViewType==0){
					List<Goods> goodsList = goodsDetails.getGoods();
					new GuessAdapter2(mContext, mListView, holder, goodsList);
				}
			}
		};
			
		mViewHead = mInflater.inflate(
				R.layout.layout_goods_head, mListView, false);

		// The header must be added before setAdapter so the list wraps the adapter with it.
		mListView.addHeaderView(mViewHead);
		
		mListView.addLoadMoreView(R.layout.item_load_more);

		mListView.setAdapter(mListAdapter);

		tv_self = (TextView)mViewHead.findViewById(R.id.tv_self);//自营
		tv_activity = (TextView)mViewHead.findViewById(R.id.tv_activity);//标签
		tv_goods_name = (TextView)mViewHead.findViewById(R.id.tv_goods_name);//商品名称
		tv_content = (TextView)mViewHead.findViewById(R.id.tv_content);//副标题
		tv_price = (TextView)mViewHead.findViewById(R.id.tv_price);//价格
		tv_price_old = (TextView)mViewHead.findViewById(R.id.tv_price_old);//原价
		tv_tax = (TextView)mViewHead.findViewById(R.id.tv_tax);//税费
		tv_quota = (TextView)mViewHead.findViewById(R.id.tv_quota);//满额包邮
		tv_select = (TextView)mViewHead.findViewById(R.id.tv_select);//已选
		tv_address = (TextView)mViewHead.findViewById(R.id.tv_address);//送至

		ll_select = (LinearLayout)mViewHead.findViewById(R.id.ll_select);
		ll_select.setOnClickListener(this);
		ll_address = (LinearLayout)mViewHead.findViewById(R.id.ll_address);
		ll_address.setOnClickListener(this);
		ll_shop = (LinearLayout)mViewHead.findViewById(R.id.ll_shop);
		ll_shop.setOnClickListener(this);
		ll_coupon_get = (LinearLayout)mViewHead.findViewById(R.id.ll_coupon_get);
		ll_coupon_get.setOnClickListener(this);

		ll_price = (LinearLayout)mViewHead.findViewById(R.id.ll_price);

		tv_freight = (TextView)mViewHead.findViewById(R.id.tv_freight);
		tv_server = (TextView)mViewHead.findViewById(R.id.tv_server);
		tv_server.setOnClickListener(this);
		tv_hint = (TextView)mViewHead.findViewById(R.id.tv_hint);
		
		tv_shop_name = (TextView)mViewHead.findViewById(R.id.tv_shop_name);
		tv_intro = (TextView)mViewHead.findViewById(R.id.tv_intro);
		tv_concern_num = (TextView)mViewHead.findViewById(R.id.tv_concern_num);
		tv_goods_num = (TextView)mViewHead.findViewById(R.id.tv_goods_num);
		tv_shop = (TextView)mViewHead.findViewById(R.id.tv_shop);
		tv_shop.setOnClickListener(this);
		tv_shop_server = (TextView)mViewHead.findViewById(R.id.tv_shop_server);
		tv_shop_server.setOnClickListener(this);
		iv_shop_image = (ImageView)mViewHead.findViewById(R.id.iv_shop_image);

		rl_comment = (RelativeLayout)mViewHead.findViewById(R.id.rl_comment);
		rl_comment.setOnClickListener(this);

		ll_seckill = (LinearLayout)mViewHead.findViewById(R.id.ll_seckill);
		tv_seckill_num_hint = (TextView)mViewHead.findViewById(R.id.tv_seckill_num_hint);
		tv_present_hint = (TextView)mViewHead.findViewById(R.id.tv_present_hint);
		tv_seckill_state = (TextView)mViewHead.findViewById(R.id.tv_seckill_state);
		tv_seckill_price = (TextView)mViewHead.findViewById(R.id.tv_seckill_price);
		tv_seckill_old_price = (TextView)mViewHead.findViewById(R.id.tv_seckill_old_price);
		// Draws the flash-sale original price struck through.
		tv_seckill_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间加横线
		tv_day_text = (TextView)mViewHead.findViewById(R.id.tv_day_text);
		tv_day = (TextView)mViewHead.findViewById(R.id.tv_day);
		tv_hour = (TextView)mViewHead.findViewById(R.id.tv_hour);
		tv_minute = (TextView)mViewHead.findViewById(R.id.tv_minute);
		tv_second = (TextView)mViewHead.findViewById(R.id.tv_second);


		iv_brand_image = (ImageView)mViewHead.findViewById(R.id.iv_brand_image);
		tv_brand_name = (TextView)mViewHead.findViewById(R.id.tv_brand_name);
		tv_brand_goods_num = (TextView)mViewHead.findViewById(R.id.tv_brand_goods_num);
		tv_join_brand = (TextView)mViewHead.findViewById(R.id.tv_join_brand);

		tv_conpon_get = (TextView)mViewHead.findViewById(R.id.tv_conpon_get);

		tv_comment_num = (TextView)mViewHead.findViewById(R.id.tv_comment_num);//评论
		tv_comment_percent = (TextView)mViewHead.findViewById(R.id.tv_comment_percent);//百分比
		tv_nickname = (TextView)mViewHead.findViewById(R.id.tv_nickname);//昵称
		tv_comment_content = (TextView)mViewHead.findViewById(R.id.tv_comment_content);//评论内容
		
		ll_comment = (LinearLayout)mViewHead.findViewById(R.id.ll_comment);
		ll_image = (LinearLayout)mViewHead.findViewById(R.id.ll_image);
		iv_score1 = (ImageView)mViewHead.findViewById(R.id.iv_score1);
		iv_score2 = (ImageView)mViewHead.findViewById(R.id.iv_score2);
		iv_score3 = (ImageView)mViewHead.findViewById(R.id.iv_score3);
		iv_score4 = (ImageView)mViewHead.findViewById(R.id.iv_score4);
		iv_score5 = (ImageView)mViewHead.findViewById(R.id.iv_score5);
		iv_image1 = (ImageView)mViewHead.findViewById(R.id.iv_image1);
		iv_image2 = (ImageView)mViewHead.findViewById(R.id.iv_image2);
		iv_image3 = (ImageView)mViewHead.findViewById(R.id.iv_image3);
		
		iv_tax_hint = (ImageView)mViewHead.findViewById(R.id.iv_tax_hint);
		iv_tax_hint.setOnClickListener(this);


		iv_sell_out = (ImageView)mViewHead.findViewById(R.id.iv_sell_out);
		iv_sell_error = (ImageView)mViewHead.findViewById(R.id.iv_sell_error);

	
		//轮播组件
	    mViewPager = (ViewPager)mViewHead.findViewById(R.id.vp_banner);
	    mViewGroup = (ViewGroup)mViewHead.findViewById(R.id.ll_indicator);

	}
	
	/**
	 * 初始化图片轮播
	 */
	private void initBanner(){
		// With no images the pager and dots are left as they were.
		if(mBannerList.size() > 0) {
			int size = 2;
			// The views are repeated so the pager has enough pages to wrap around: three images
			// give 2×3 = 6 views, one image gives 8 copies.
			if(mBannerList.size() == 1){//只有一张图时多复制几份
				size = 8;
			}
			// A new view list each time, since a reload for another goods rebuilds the banner from
			// scratch.
			mBannerViewList = new ArrayList<View>();//装载ImageView
			for (int i=0; i<size; i++) {
				int j = 0;
				for(String url: mBannerList){
					ImageView iv = new ImageView(mContext);
					iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/goods/" + url, iv);
					// The tag is the image's index within mBannerList (0,1,2,0,1,2 for three
					// images), which the click handler sends to ImageActivity as the start index.
					iv.setTag(j);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					mBannerViewList.add(iv);
					j++;
				}
			}

			// Dots are counted by distinct images, not by repeated views; removeAllViews clears
			// the dots of a previous goods first.
			mIndicator = new ArrayList<ImageView>();

			mViewGroup.removeAllViews();
			for (int i=0; i<mBannerList.size(); i++) {
				ImageView imageView=new ImageView(mContext);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(10, 0, 10, 0);//设置边界参数
				imageView.setLayoutParams(lp);//初始化布局参数
				if(i == 0){
					imageView.setImageResource(R.drawable.point_red_16dp);
				} else{
					imageView.setImageResource(R.drawable.point_grey_16dp);
				}
				mIndicator.add(imageView);
				mViewGroup.addView(imageView);
			}

			// A banner click builds full image URLs from mBannerList and opens ImageActivity at
			// the tapped image's index.
			mBannerAdapter = new BannerInfiniteAdapter(mViewPager,mBannerViewList, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					List<String> urlList = new ArrayList<String>();
					for(String url: mBannerList){
						urlList.add("https://cdn.mall.example/uploads/goods/" + url);
					}
					Intent intent = new Intent(mContext, ImageActivity.class);
					intent.putExtra("index", (int)v.getTag());
					intent.putExtra("list", (Serializable)urlList);
					startActivity(intent);
				}
			});

	    	//设置Adapter
	    	mViewPager.setAdapter(mBannerAdapter);
	    	//设置当前显示的位置
	    	mViewPager.setCurrentItem(mBannerList.size() * 5);
	    	//只有一张图时禁止滑动
	    	if(mBannerList.size() <= 1) ((BannerViewPager)mViewPager).setTouch(false);
	    	//设置ViewPager页面滑动监听事件
	    	mViewPager.clearOnPageChangeListeners();
	    	// The listener gets the real image count so it can map a pager position back to a dot
	    	// index for setIndicator; the current item is first set to count×5, e.g. 15 for three
	    	// images.
	    	mViewPager.addOnPageChangeListener(new BannerPageListener(mBannerAdapter, mBannerList.size(), new BannerIndicatorListener() {

				@Override
				public void setIndicator(int page, int last) {
					mIndicator.get(last).setImageResource(R.drawable.point_grey_16dp);
					mIndicator.get(page).setImageResource(R.drawable.point_red_16dp);
				}
			}));
		}
	}	
	
	@Override
	protected void httpParamsInit(Map params, Map map) {
		// "mid" is the member id saved in preferences and "id" is the goods id; the reply is
		// handled by httpResponseInit.
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("id", mGoodsId);
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	private final String BASE_URL = "https://www.mall.example/Interfaces/Goods/getGoodsDetail";
	@Override
	protected <T> void httpResponseInit(T response) {
		// The reply map carries the body text under "json"; only code 1 is handled, and any
		// missing field raises JSONException, which stops the rest of the header update.
		Map<String, Object> map = (Map<String, Object>) response;
		String json = map.get("json").toString();
		try {
			JSONObject jobject = new JSONObject(json);
			int code = jobject.getInt("code");
			if(code == 1){
				JSONObject jsonGoods = jobject.getJSONObject("goods");
				String goodsData = jsonGoods.getString("goods_data");

				Gson gson = new Gson();

				JSONObject jsonComment = jobject.getJSONObject("comment");
				String all = jsonComment.getString("all");
				String good = jsonComment.getString("good");

				// Coupons are parsed with Gson; the coupon row is shown only when the list is
				// non-empty, and the same list feeds CouponGetDialog.
				String couponGet = jobject.getString("coupon");
				Type couponType = new TypeToken<List<CouponGet>>(){}.getType();
				mCouponGetList = gson.fromJson(couponGet, couponType);
				if(mCouponGetList.size() > 0) ll_coupon_get.setVisibility(View.VISIBLE);

				JSONObject jsonList = jobject.getJSONObject("comment_list");
				String listStr = jsonList.getString("list");
				Type type = new TypeToken<List<Comment>>(){}.getType();
				List<Comment> commentList = gson.fromJson(listStr, type);

				setComment(all, good, commentList);

				// getString gives "null" when the server sends JSON null, which is the case for
				// goods without specs.
				String goodSpec = jobject.getString("goodSpec");//sku信息

				mSkuMap = new HashMap<String, Object>();
				// Goods with specs fill the four entries from goodSpec; goods without specs get
				// empty placeholders, so the dialog always finds the same keys.
				if(!goodSpec.equals("null")){
					JSONObject goodSpecJson = jobject.getJSONObject("goodSpec");
					String attr = goodSpecJson.getString("attr");
					Type skuType = new TypeToken<List<Sku>>(){}.getType();
					mSkuList = gson.fromJson(attr, skuType);

					String specOptions = goodSpecJson.getString("spec");
					Type limitType = new TypeToken<List<SkuLimit>>(){}.getType();
					List<SkuLimit> skuLimitList = gson.fromJson(specOptions, limitType);
					Map<String, Object> skuLimitMap = new HashMap<String, Object>();
					// Each limit's key is its spec map in sorted key order, with every key and
					// value followed by an underscore; sorting makes equal specs give equal keys,
					// and a later limit with the same key replaces the earlier one.
					for (SkuLimit skuLimit: skuLimitList) {
						String key = null;
						for (Map.Entry<String, Object> entry : StringUtils.sortMapByKey(skuLimit.getSpec()).entrySet()) {
							key += entry.getKey() + "_";
							key += entry.getValue() + "_";
						}
						skuLimitMap.put(key, skuLimit);
					}

					// Maps each attr_id to its sku_option_id from the option_ids array.
					JSONArray optionIDs = goodSpecJson.getJSONArray("option_ids");
					Map<String, Object> optionIDsMap = new HashMap<String, Object>();
					for (int i = 0; i < optionIDs.length(); i++) {
						JSONObject job = optionIDs.getJSONObject(i);
						optionIDsMap.put(job.getString("attr_id"), job.getString("sku_option_id"));
					}

					mSkuMap.put("list", mSkuList);
					mSkuMap.put("limit", skuLimitMap);
					mSkuMap.put("key", optionIDsMap);
					mSkuMap.put("num", mNum);
				}else{
					mSkuMap.put("list", new ArrayList<Sku>());
					mSkuMap.put("limit", new HashMap<String, Object>());
					mSkuMap.put("key", new HashMap<String, Object>());
					mSkuMap.put("num", mNum);
				}

				// Refreshes the "selected" label from the newly parsed specs and the current
				// quantity.
				setSelect();
				
				Goods goods = gson.fromJson(goodsData, Goods.class);

				// Both badges are hidden first so a reload for another goods clears the old state;
				// "invalid" wins over "sold out".
				iv_sell_error.setVisibility(View.GONE);
				iv_sell_out.setVisibility(View.GONE);
				if(goods.getIs_store().equals("1") || goods.getStatus().equals("0")){
					//失效图片
					iv_sell_error.setVisibility(View.VISIBLE);
				}else{
					if(goods.getStorage().equals("0")){
						iv_sell_out.setVisibility(View.VISIBLE);//卖完图片
					}
				}

				mSkuMap.put("goods", goods);
				double quota = jsonGoods.getDouble("postage_quota");

				// A postage quota of zero or less hides the free-shipping line; e.g. 99.0 shows
				// "满99.0包邮".
				if(quota <= 0) {
					tv_quota.setVisibility(View.GONE);
				}else{
					tv_quota.setVisibility(View.VISIBLE);
					tv_quota.setText("满" + quota + "包邮");
				}

				// The favorite flag comes from the outer goods object rather than goods_data, so
				// it is copied onto the goods before it is passed to the listener.
				goods.setIsFavorite(jsonGoods.getInt("isFavorite"));

				Map<String, Object> objMap = new HashMap<String, Object>();
				objMap.put("goods", goods);
				mDataListener.returnData(objMap);

				String content = goods.getJingle();
				if(!TextUtils.isEmpty(content)){
					tv_content.setVisibility(View.VISIBLE);
					tv_content.setText(content);
				}

				tv_price.setText("￥" + goods.getPrice());
				tv_price_old.setText("￥" + goods.getMarket_price());
				tv_price_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间加横线

				//计税内容
				JSONObject taxJson = jsonGoods.getJSONObject("tax_info");
				String ruler = taxJson.getString("taxs");//税率

				// A non-zero tax rate shows the rate, e.g. "9.1" gives "需缴纳9.1%跨境电商综合税"; when
				// duty_goods_id is not -1 the seller-pays text then overrides either message.
				if(Float.valueOf(ruler) != 0){
					tv_tax.setText("税费:    需缴纳" + ruler + "%跨境电商综合税");
				}else{
					tv_tax.setText("税费:    此商品无需交纳税费");
				}
				if(jsonGoods.getInt("duty_goods_id") != -1){
					tv_tax.setText("税费:    此商品税费由商家承担");
				}

				// Both "0" and a JSON null (read as "null") count as free shipping; any other
				// value is shown as a starting price.
				String freight = jsonGoods.getString("freight");
				//运费
				if(freight.equals("0") || freight.equals("null")){
					tv_freight.setText("运费:    此商品享受包邮服务");
				}else{
					tv_freight.setText("运费:    ￥" + freight + "起");
				}
				
				// The gift promotion text joins the period and the buy/gift counts, then adds
				// remaining stock if can_num is positive or a sold-out notice otherwise.
				if(goods.getHaveBuyZeng() != 0){
					// 满赠信息
					String  str = "【" +  goods.getStart_time() + " 至 " + goods.getEnd_time() + " 买"+goods.getBuy()+"送"+goods.getZeng()+"】,";
					if(goods.getCan_num() > 0){
						str += " 库存 " + goods.getCan_num()  + " 件，抢完即止 !";

					}else {
						str += goods.getBuy_storage()+"件已抢完，将不享受活动优惠!";
					}
					tv_present_hint.setVisibility(View.VISIBLE);
					tv_present_hint.setText(str);
				}

				// The flash-sale panel is hidden and the normal price shown first, so goods
				// without a flash sale undo a previous goods' layout.
				ll_seckill.setVisibility(View.GONE);
				ll_price.setVisibility(View.VISIBLE);
				String seckill = goods.getHaveSeckill();
				// A non-empty seckill field marks a flash sale, which also replaces the coupon row
				// text, since coupons do not apply.
				if(!TextUtils.isEmpty(seckill)){
					tv_conpon_get.setText("秒杀商品暂不支持使用优惠券");
					tv_conpon_get.setTextColor(getResources().getColor(R.color.text_color_red));
					ll_seckill.setVisibility(View.VISIBLE);
					// Seckilling 0 means the sale has not started, so the clock counts to the
					// start; otherwise it counts to the end and the normal price row is hidden.
					if(goods.getSeckilling() == 0){
						tv_seckill_state.setText("距开始还剩:");
					}else{
						// Storage is parsed as an integer here, so a non-numeric value throws
						// NumberFormatException; a storage of 1 gives the single-item hint, e.g. 5
						// gives "购买1-5件…".
						int intStorage =  Integer.valueOf(goods.getStorage());
						if(intStorage > 0){
							tv_seckill_num_hint.setVisibility(View.VISIBLE);
							if(intStorage == 1){
								tv_seckill_num_hint.setText("购买1件时享受优惠价格,超出数量以结算价为准");
							}else{
								tv_seckill_num_hint.setText("购买1-" + goods.getStorage() + "件时享受优惠价格,超出数量以结算价为准");
							}	
						}
						ll_price.setVisibility(View.GONE);
						tv_seckill_state.setText("距结束还剩:");
					}
					tv_seckill_price.setText(goods.getSeckill_price());
					tv_seckill_old_price.setText("¥" + goods.getSeckill_market_price());
					// The seckill time is treated as seconds left, so it is multiplied by 1000 for
					// TimeUtils; the day fields are shown only when the result has a "day" entry.
					mEndTime = goods.getSeckill_time();
					Map<String, Object> timeMap = TimeUtils.getExpireByMap(1000 * mEndTime);
					if(timeMap != null && timeMap.containsKey("day")){
						tv_day.setVisibility(View.VISIBLE);
						tv_day_text.setVisibility(View.VISIBLE);
					}

					// Any earlier timer is cancelled first so reloading another goods does not
					// leave two timers ticking.
					if(mTimer != null) mTimer.cancel();
					mTimer = new Timer();
					// Starts immediately and repeats every 1000 ms; each run only posts message 0
					// because views must not be touched from the timer thread.
					mTimer.schedule(new TimerTask() {

						@Override
						public void run() {

							mHandler.sendEmptyMessage(0);
						}
					}, 0, 1000);
				}

				// The shop object fills the after-sales line and the shop card, and its id is kept
				// for the shop clicks.
				String shop = jobject.getString("shop");
				Shop shopObj = gson.fromJson(shop, Shop.class);

				// 商品信息
				tv_server.setText(Html.fromHtml("此商品由 <font color=\"#ca1626\">" + shopObj.getName() + "</font> 提供售后服务"));
				tv_hint.setText("提示:    " + goods.getHint());


				// 商家信息
				tv_shop_name.setText(shopObj.getName());
				tv_intro.setText(shopObj.getIntro());//描述
				tv_concern_num.setText(shopObj.getFavoritenum());//关注
				tv_goods_num.setText(shopObj.getGoods_num());//商品总数
				// The shop id is used by the shop clicks and for the shop logo path.
				mShopId = shopObj.getId();

				String goodsName = goods.getName();
				String shopType = shopObj.getType();

				// Shop type "0" shows the self-run badge, and eight leading spaces keep the name
				// from running under it.
				if(shopType.equals("0")){
					tv_self.setVisibility(View.VISIBLE);
					goodsName = "        " + goodsName;
				}else{
					tv_self.setVisibility(View.GONE);
				}

				// The promotion tag also overlaps the name, so spaces are added by tag width: four
				// per character counted by getChineseNum and two for every other one, e.g. two
				// counted characters plus one digit add 10 spaces.
				String tag = goods.getPromotion_tab();
				if(!TextUtils.isEmpty(tag)){
					tv_activity.setVisibility(View.VISIBLE);
					tv_activity.setText(tag);
					int chineseLength = StringUtils.getChineseNum(tag);
					int otherLength = tag.length() - chineseLength;
					for(int i=0;i<chineseLength;i++){
						goodsName = "    " + goodsName;
					}
					for(int i=0;i<otherLength;i++){
						goodsName = "  " + goodsName;
					}
				}
				tv_goods_name.setText(goodsName);

				// The banner is rebuilt only when the reply has goods_image; otherwise the old
				// banner stays.
				if(jsonGoods.has("goods_image")){
					String images = jsonGoods.getString("goods_image");
					type = new TypeToken<List<String>>(){}.getType();

					mBannerList = gson.fromJson(images, type);
					initBanner();
				}


				// 品牌信息
				JSONObject brandJson = jobject.getJSONObject("brand");
				// The brand id feeds both the brand logo path and the brand click.
				mBrandId = brandJson.getString("brand_id");
				tv_brand_name.setText(brandJson.getString("brand_name"));//品牌
				tv_brand_goods_num.setText(brandJson.getString("brand_num"));//数量

				tv_join_brand.setOnClickListener(this);

				ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/brand/logo/" + mBrandId + ".jpg", iv_brand_image);
				ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/shop/" + shopObj.getId() + "/logo.jpg", iv_shop_image);
				// Redraws the list so the header changes and any current rows show.
				mListAdapter.notifyData(mList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void httpParams(Map params, Map map) {
		// Requests recommended goods for the current goods id; the replies reach onRefresh and
		// onLoadMore through getList.
		params.put("type", "goods");
		params.put("goods_id", mGoodsId);
		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);
	}

	private final String BASE_URL2 = "https://www.mall.example/Interfaces/Goods/getRecommondedGoods";

	/**
	 * Turns a recommendation reply into goods, giving an empty list for a null reply, a code other
	 * than 1, or unparseable JSON, so callers do not need to check for null.
	 */
	private List<Goods> getList(Object response){
		List<Goods> goodsList;
		if(response == null){
			goodsList = new ArrayList<Goods>();
		}else{
			Map<String, Object> map = (Map<String, Object>) response;
			String json = map.get("json").toString();
			try {
				JSONObject jobject = new JSONObject(json);
				int code = jobject.getInt("code");
				if(code == 1){
					JSONObject jsonData = jobject.getJSONObject("data");
					String list = jsonData.getJSONArray("list").toString();
					Gson gson = new Gson();
					Type type = new TypeToken<List<Goods>>(){}.getType();
					goodsList = gson.fromJson(list, type);
				}else{
					goodsList = new ArrayList<Goods>();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				goodsList = new ArrayList<Goods>();
			}

		}
		return goodsList;
	}

	@Override
	public void onRefresh(Object response) {
		// A refresh replaces all rows, while onLoadMore appends to the existing mList.
		mList = new ArrayList<GoodsDetails>();
		mGoodsList =  getList(response);
		addGoodsList();
		mListAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T response) {
		// An empty page tells the list there is no more data, and the empty list then adds no
		// rows.
		boolean isNoMore = false;
		mGoodsList = getList(response);
		if(mGoodsList.size() == 0) isNoMore = true;
		noMoreData(isNoMore);
		if(mGoodsList != null) {
			addGoodsList();
		}
		mListAdapter.notifyData(mList);
	}

	/**
	 * Pairs goods into rows: the first of each pair starts a new GoodsDetails, the second joins
	 * it; five goods give rows of 2, 2 and 1.
	 */
	private void addGoodsList(){
		boolean isAdd = true;
		List<Goods> goodsList = new ArrayList<Goods>();
		// goodsList is shared between the two iterations of a pair, so the second goods goes into
		// the row already added to mList.
		for(Goods goods: mGoodsList){
			if(isAdd){
				isAdd = false;
				GoodsDetails goodsDetails = new GoodsDetails();
				goodsList = new ArrayList<Goods>();
				goodsList.add(goods);
				goodsDetails.setGoods(goodsList);
				mList.add(goodsDetails);
				goodsDetails.setLayoutType(0);
			} else{
				isAdd = true;
				goodsList.add(goods);
			}
		}
	}
	 
	
	private final String BASE_URL3 = "https://www.mall.example/Interfaces/Goods/alacfright";	
	/**
	 * Asks for the freight of the current goods and quantity shipped to the given province;
	 * mAddressListener handles the reply.
	 */
	private void httpRequestAddress(String province_id){

		Map<String, Object> params = new HashMap<String, Object>();
		//省id
		params.put("province_id", province_id);
		//商品id
		params.put("goods_id", mGoodsId);
		//数量
		params.put("num", mNum);

		Map<String, Object> map = new HashMap<String, Object>();
		//响应
		map.put("listener", mAddressListener);
		//上下文
		map.put("context", mContext);
		//请求地址
		map.put("url", BASE_URL3);

		// Unlike the detail and list requests, this one passes its own listener and context in the
		// map.
		MessageHandler.getInstance().submit(map, params);
	}
	
	/**
	 * Must be called before any detail reply or click that reports data, since those call
	 * mDataListener without a null check.
	 */
	public void setDataListener(DataListener listener){
		this.mDataListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// Each case handles one clickable header view; views not listed fall through to default
		// and do nothing.
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {

		// The brand and shop screens are opened with the stored id under "extra".
		case R.id.tv_join_brand:
			intent.setClass(mContext, BrandActivity.class);
			intent.putExtra("extra", mBrandId);
			startActivityForResult(intent, 0);
			break;
		case R.id.tv_server:
		case R.id.ll_shop:
		case R.id.tv_shop:
			intent.setClass(mContext, ShopActivity.class);
			intent.putExtra("extra", mShopId);
			startActivityForResult(intent, 0);
			break;

		// The tax dialog is created with only a context; nothing is read back from it.
		case R.id.iv_tax_hint:
			new TaxDialog(mContext);
			break;
		case R.id.tv_shop_server: //服务
			intent.setClass(mContext, ServiceActivity.class);
			mContext.startActivity(intent);
			break;

		// The coupon dialog gets the list parsed from the last detail reply; its callback does
		// nothing here.
		case R.id.ll_coupon_get:
			new CouponGetDialog(mContext, mCouponGetList, new DialogListener() {

				@Override
				public void returnActivity(Object obj) {

				}
			});
			break;

		// The spec dialog edits mSkuMap and returns a map with "num" and, when a spec resolves to
		// another goods, "id".
		case R.id.ll_select:
			new GoodsSelectDialog(mContext, mSkuMap, new DialogListener() {

				@Override
				public void returnActivity(Object obj) {
					// A goods id that differs from the current one means another goods was chosen
					// and the whole detail must be reloaded.
					boolean flag = false;
					Map<String, Object> data = (Map<String, Object>) obj;
					if(data.get("id") != null) {
						if(!mGoodsId.equals(data.get("id").toString())) flag = true;
						mGoodsId = data.get("id").toString();
					}
					// The quantity is kept so later freight requests and the select label use it.
					mNum = data.get("num").toString();
					mDataListener.returnData(data);
					// Switching goods triggers a new detail request; otherwise only the select
					// label is redrawn.
					if(flag){
						httpRequestInit();//转换商品
					} else{
						setSelect();
					}
				}
			});
			break;

		case R.id.ll_address:
			// The first time, a fixed default province, city and district are used to preselect
			// the dialog.
			if(mAddress == null){
				mAddress = new Address();
				//设定默认地址
				mAddress.setProvince_id("22");
				mAddress.setCity_id("5028");
				mAddress.setArea_id("356");
			}

			// The dialog receives the current ids under "province", "city" and "district".
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("province", mAddress.getProvince_id());
			map.put("city", mAddress.getCity_id());
			map.put("district", mAddress.getArea_id());

			new DistrictDialog(mContext, map, new DialogListener() {

				@Override
				public void returnActivity(Object obj) {
					Map<String, Object> data = (Map<String, Object>) obj;
					Province province = (Province) data.get("province");
					City city = (City) data.get("city");
					District district = (District) data.get("district");

					// The chosen ids are kept so reopening the dialog starts from them.
					mAddress.setProvince_id(province.getId());
					mAddress.setCity_id(city.getId());
					mAddress.setArea_id(district.getId());


					tv_address.setText("送至:    " + province.getName() + "," + city.getName() + "," + district.getName());

					// Freight depends on the province only, so just the province id is sent.
					httpRequestAddress(province.getId());//计算运费
				}
			});
			break;


		// Asks the host, through the data listener, to show the comments by sending "comment" = 1.
		case R.id.rl_comment: //跳转评论
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("comment", 1);
			mDataListener.returnData(result);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 设置已选
	 */
	private void setSelect(){
		// Collects the names of each default option across all spec groups, each followed by two
		// spaces.
		String s = "";
		if(mSkuList != null && mSkuList.size() > 0){
			for(Sku sku: mSkuList){
				for (Sku.Option item: sku.getOption()) {
					if(item.getIs_default() == 1){
						s += item.getOption_name() + "  ";
					}
				}
			}
		}
		// E.g. quantity 2 with default options "Red" and "L" shows "已选:    2件  Red  L  ".
		tv_select.setText("已选:    " + mNum + "件  " + s);
	}
	
	/**
	 * 设置评论内容
	 * @param all
	 * @param good
	 * @param commentList
	 */
	private void setComment(String all, String good, List<Comment> commentList){
		// "all" is the total comment count and "good" the positive count, both as strings from the
		// reply.
		tv_comment_num.setText("评价(" + all + ")");

		// The percentage is hidden when there are no good comments, which also avoids dividing by
		// a zero total.
		if(Integer.valueOf(good) <= 0){
			tv_comment_percent.setVisibility(View.GONE);
		}else{
			tv_comment_percent.setVisibility(View.VISIBLE);
			// E.g. good 30 of all 40 gives 75.0, shown as "好评75%"; the int cast truncates, so 2 of
			// 3 shows 66%.
			float percent = Float.valueOf(good) / Float.valueOf(all) * 100;
			tv_comment_percent.setText("好评" + (int)percent + "%");
		}

		// Only the first comment is shown; with none the whole comment block is hidden.
		if(commentList != null && commentList.size() > 0){
			ll_comment.setVisibility(View.VISIBLE);
			Comment comment = commentList.get(0);

			tv_nickname.setText(comment.getNickname());
			tv_comment_content.setText(comment.getContent_one());

			// The main score sets how many stars remain visible.
			int starNum = Integer.valueOf(comment.getMain_score());
			setScore(starNum);//几颗星

			List<String> list = comment.getImg();
			String baseUrl = "https://cdn.mall.example/uploads/order/" + comment.getOrder_sn() + "/";

			// Up to three comment images are shown, loaded from the comment's order folder.
			if(list != null){
				if(list.size() > 0){
					ll_image.setVisibility(View.VISIBLE);
					ImageLoaderUtils.getInstance().displayImage(baseUrl + list.get(0), iv_image1);
				}
				if(list.size() > 1){
					iv_image2.setVisibility(View.VISIBLE);
					ImageLoaderUtils.getInstance().displayImage(baseUrl + list.get(1), iv_image2);
				}
				if(list.size() > 2){
					iv_image3.setVisibility(View.VISIBLE);
					ImageLoaderUtils.getInstance().displayImage(baseUrl + list.get(2), iv_image3);
				}
			}
		}else{
			ll_comment.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置星数
	 * @param starNum
	 */
	private void setScore(int starNum){
		// 换商品后先前隐藏的星重新显示
		iv_score2.setVisibility(View.VISIBLE);
		// The first star is never hidden; e.g. a score of 3 hides stars 4 and 5, and scores of 1
		// or less show just one star.
		iv_score3.setVisibility(View.VISIBLE);
		iv_score4.setVisibility(View.VISIBLE);
		iv_score5.setVisibility(View.VISIBLE);
		if(starNum < 2){
			iv_score2.setVisibility(View.GONE);
		}
		if(starNum < 3){
			iv_score3.setVisibility(View.GONE);
		}
		if(starNum < 4){
			iv_score4.setVisibility(View.GONE);
		}
		if(starNum < 5){
			iv_score5.setVisibility(View.GONE);
		}
	}
	
	//计算运费响应
		ResponseListener mAddressListener = new ResponseListener() {

			@Override
			public void onResponse(Object response) {
				// Only code 1 replies change the freight text; here only "0" counts as free, and a
				// null reply is ignored.
				if(response != null){
					Map<String, Object> map = (Map<String, Object>) response;
					String json = map.get("json").toString();
					try {
						JSONObject jobject = new JSONObject(json);
						int code = jobject.getInt("code");
						if(code == 1){
							JSONObject jobject2 = jobject.getJSONObject("data");
							String freight = jobject2.getString("freight");
							if(freight.equals("0")){
								tv_freight.setText("运费:    此商品享受包邮服务");
							}else{
								tv_freight.setText("运费:    ￥" + freight + "起");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		/**
		 * Runs each timer tick: lowers the remaining seconds and, unless paused, shows the days,
		 * hours, minutes and seconds.
		 */
		Handler mHandler = new Handler(){
			@Override
			public void handleMessage (Message msg) {
				super.handleMessage(msg);
				// Counting down even while paused keeps the clock right when the fragment returns
				// to view.
				mEndTime--;
				if(!isPause){
					Map<String, Object> timeMap = TimeUtils.getExpireByMap(mEndTime * 1000);
					if(timeMap != null){
						// Once no "day" entry is returned, the day value and its label are hidden.
						if(timeMap.containsKey("day")){
							tv_day.setText(timeMap.get("day").toString());
						}else{
							tv_day.setVisibility(View.GONE);
							tv_day_text.setVisibility(View.GONE);
						}
						tv_hour.setText(timeMap.get("hour").toString());
						tv_minute.setText(timeMap.get("minute").toString());
						tv_second.setText(timeMap.get("second").toString());
					}
				}
			}
		};
	
}
