/*
 * Shows one brand's page: a header with banner, logo, name, country flag, goods count, follow
 * button and collapsible description, then a grid of that brand's goods with sort tabs. The brand
 * id comes from the "extra" intent string and is used in every request and image path.
 * httpParamsInit and httpResponseInit load and fill the header. httpParams sends the goods request
 * with the current sort code in mType; onRefresh replaces the grid data and onLoadMore appends to
 * it. onScrollY moves the sort bar between the header and a pinned container at the top of the
 * screen, and the follow button goes through httpRequest and mConcernListener.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Flag;
import com.torrelix.mall.vo.Goods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 品牌页
 */

public class BrandActivity extends BaseActivity implements View.OnClickListener, OnScrollYListener {

	private final String TAG = this.getClass().getSimpleName();
	private TextView tv_title,tv_name, tv_goods_num, tv_concern, tv_content, tv_country;
	private ImageView iv_logo, iv_image, iv_flag, iv_more,iv_arrow,iv_line,iv_null;
	private LinearLayout ll_index_head,ll_index_body,ll_price;
	private RelativeLayout rl_index_body;
	private LayoutInflater mInflater;
	private TextView tv_default, tv_popularity, tv_sales, tv_new, tv_price;
	private TextView mLastView;
	private View mHeadView;
	private LinearLayout ll_no_data;

	private String mBrandId;
	/**
	 * Sort code sent as "type" in httpParams: "1" to "4" come from the four text tabs, and "51" or
	 * "52" from the price tab, which alternates between them.
	 */
	private String mType = "1";
	/**
	 * Backing list shared with the grid adapter; onRefresh swaps in a new list, onLoadMore appends
	 * to the current one.
	 */
	private List<Goods> mList;
	private CommonAdapter mGridAdapter;
	private PullableGridView mGridView;

	/**
	 * True while the description is collapsed to two lines; each tap on the description or the
	 * more arrow flips it.
	 */
	private boolean mShow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_brand, R.string.text_brand);
	}

	@Override
	protected void initUI() {
		super.initUI();

		mBrandId = getIntent().getStringExtra("extra");
		mList = new ArrayList<>();

		tv_title = (TextView) findViewById(R.id.tv_title);

		mInflater = LayoutInflater.from(this);
		mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
		// The adapter and the header are created before addHeaderView and setAdapter near the end
		// of this method, which attach them to the grid.
		mGridAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4).getAdapter();
		mHeadView = mInflater.inflate(R.layout.layout_brand_head, mGridView, false);
		iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);
		// The banner and logo are loaded straight from the brand id before any response arrives,
		// so they can show before the text fields are filled.
		ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/brand/banner/" + mBrandId + ".jpg", iv_logo);

		iv_image = (ImageView) mHeadView.findViewById(R.id.iv_image);
		ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/brand/logo/" + mBrandId + ".jpg", iv_image);

		iv_flag = (ImageView) mHeadView.findViewById(R.id.iv_flag);

		iv_more = (ImageView) mHeadView.findViewById(R.id.iv_more);
		iv_more.setOnClickListener(this);
		iv_arrow = (ImageView) mHeadView.findViewById(R.id.iv_arrow);
		iv_line = (ImageView) mHeadView.findViewById(R.id.iv_line);

		tv_name = (TextView) mHeadView.findViewById(R.id.tv_name);
		tv_goods_num = (TextView) mHeadView.findViewById(R.id.tv_goods_num);

		tv_concern = (TextView) mHeadView.findViewById(R.id.tv_concern);
		tv_concern.setOnClickListener(this);

		tv_country = (TextView) mHeadView.findViewById(R.id.tv_country);

		tv_content = (TextView) mHeadView.findViewById(R.id.tv_content);
		


		ll_index_head= (LinearLayout) findViewById(R.id.ll_index_head);
		ll_index_body= (LinearLayout) mHeadView.findViewById(R.id.ll_index_body);
		rl_index_body= (RelativeLayout) mHeadView.findViewById(R.id.rl_index_body);
		iv_null = (ImageView) mHeadView.findViewById(R.id.iv_null);
		
		tv_default = (TextView) mHeadView.findViewById(R.id.tv_default);
		tv_default.setOnClickListener(this);
		// Default tab starts as the highlighted one; setTextColor always un-highlights mLastView
		// first, so it must never be null.
		mLastView = tv_default;

		tv_popularity = (TextView) mHeadView.findViewById(R.id.tv_popularity);
		tv_popularity.setOnClickListener(this);

		tv_sales = (TextView) mHeadView.findViewById(R.id.tv_sales);
		tv_sales.setOnClickListener(this);

		tv_new = (TextView) mHeadView.findViewById(R.id.tv_new);
		tv_new.setOnClickListener(this);

		tv_price = (TextView) mHeadView.findViewById(R.id.tv_price);
		ll_price = (LinearLayout) mHeadView.findViewById(R.id.ll_price);
		ll_price.setOnClickListener(this);

		mGridView.addHeaderView(mHeadView);
		mGridView.addLoadMoreView(R.layout.item_load_more);
		mGridView.setAdapter(mGridAdapter);

		mGridView.setOnScrollYListener(this);

		ll_no_data = (LinearLayout) mHeadView.findViewById(R.id.ll_no_data);
	}
	

	@Override
	public void onScrollY(View v, int deltaY) {
		// Scroll offset at which the sort bar reaches the top of the screen. Example: header 800
		// px, bar 100 px, divider 2 px gives 698; scrolling past 698 pins the bar. The parent
		// checks make repeated events at the same side do nothing, which also avoids adding a view
		// that already has a parent.
		int heightTop = mHeadView.getHeight() - ll_index_body.getHeight() - iv_line.getHeight();
		if (deltaY > heightTop && ll_index_body.getParent() == rl_index_body){
			// Before the bar leaves the header, the placeholder gets the bar's height so the
			// header keeps its size and the grid does not jump.
			iv_null.setMinimumHeight(ll_index_body.getHeight());
			rl_index_body.removeView(ll_index_body);
			ll_index_head.addView(ll_index_body);
		}else if(deltaY <= heightTop && ll_index_body.getParent() == ll_index_head){
			ll_index_head.removeView(ll_index_body);
			rl_index_body.addView(ll_index_body);
		}
	}

	@Override
	protected void httpParamsInit(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("brand_id", mBrandId);
		map.put("url", "https://www.mall.example/Interfaces/Brand/getBrandInfo");
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T result) {
		// Expects a Map holding the body under "json"; a JSONException leaves any fields already
		// set in place and skips the rest.
		String strResult = ((Map) result).get("json").toString();
		try {
			JSONObject json = new JSONObject(strResult);

			tv_goods_num.setText("商品" + json.getString("goodstotal") + "件");

			JSONObject brandInfo = json.getJSONObject("brandInfo");
			tv_title.setText(brandInfo.getString("name"));
			tv_name.setText(brandInfo.getString("name"));
			tv_content.setText(brandInfo.getString("content"));
			// The description becomes clickable only after the brand data has loaded; before that
			// only the more arrow toggles it.
			tv_content.setOnClickListener(this);

			JSONObject countryInfo = json.getJSONObject("countryInfo");
			tv_country.setText(countryInfo.getString("shorthand") + countryInfo.getString("name"));
			iv_flag.setImageResource(Flag.getInstance().getFlagId(countryInfo.getString("id")));

			// 是否点过关注
			if (json.getString("liked").equals("0")) {
				tv_concern.setText("  关注  ");
				tv_concern.setTextColor(getResources().getColor(R.color.text_color_black));
			}else{
				tv_concern.setText("已关注");
				tv_concern.setTextColor(getResources().getColor(R.color.text_color_red));
				Drawable drawable = ContextCompat.getDrawable(this, R.drawable.plus_style1_red);
				// setCompoundDrawables draws nothing for a drawable without bounds, so they are
				// set to the drawable's minimum size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tv_concern.setCompoundDrawables(null, drawable, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_content:
		case R.id.iv_more:
			if (mShow) {
				mShow = false;
				tv_content.setSingleLine(false);
				tv_content.setEllipsize(null);
				iv_more.setImageResource(R.drawable.arrow_up_style2_black);
			} else {
				mShow = true;
				tv_content.setLines(2);
				tv_content.setEllipsize(TextUtils.TruncateAt.END);
				iv_more.setImageResource(R.drawable.arrow_down_style2_black);
			}
			
			// Expanding or collapsing the description changes the header height, which the pinning
			// threshold in onScrollY depends on, so the grid is notified and its Y tracking reset.
			mGridAdapter.notifyData(mList);
			mGridView.resetY();
			break;

		case R.id.tv_concern:
			httpRequest();
			break;
		case R.id.tv_default:
			mType = "1";
			setTextColor(v);
			break;
		case R.id.ll_price:
			// First tap on the price tab from any other sort gives "51"; each later tap alternates
			// between "51" and "52".
			if (mType.equals("51")) {
				mType = "52";
			} else {
				mType = "51";
			}
			// The click lands on the price container, but the price label is what gets
			// highlighted.
			setTextColor(tv_price);
			break;
		case R.id.tv_popularity:
			mType = "2";
			setTextColor(v);
			break;
		case R.id.tv_sales:
			mType = "3";
			setTextColor(v);
			break;
		case R.id.tv_new:
			mType = "4";
			setTextColor(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void httpParams(Map params, Map map) {
		params.put("brand_id", mBrandId);
		params.put("type", mType);
		map.put("url", "https://www.mall.example/Interfaces/Brand/showGoods");
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Parses a goods response: null input or a "code" other than 1 gives an empty list, otherwise
	 * Gson maps data.list to Goods. A JSONException is logged and the empty list is returned.
	 */
	private List<Goods> getList(Object result) {
		if (result == null) {
			return new ArrayList<Goods>();
		}
		String strResult = ((Map) result).get("json").toString();
		List<Goods> list = new ArrayList<Goods>();
		try {
			JSONObject json = new JSONObject(strResult);
			if (json.getInt("code") == 1) {
				JSONObject dataJson = json.getJSONObject("data");
				strResult = dataJson.getString("list");
				Gson gson = new Gson();
				list = gson.fromJson(strResult, new TypeToken<List<Goods>>() {
				}.getType());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onRefresh(Object result) {
		mList = getList(result);
		// An empty result shows the no-data view inside the header, so the sort bar stays usable.
		if (mList.size() == 0) {
			ll_no_data.setVisibility(View.VISIBLE);
		} else {
			ll_no_data.setVisibility(View.GONE);
		}

		mGridAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T result) {
		List<Goods> list = getList(result);
		// An empty page is passed to noMoreData as true; the items are still appended so the
		// adapter always gets the full list.
		noMoreData(list.size() == 0 ? true : false);
		mList.addAll(list);
		mGridAdapter.notifyData(mList);
	}

	/**
	 * Follow action: with no stored member id it opens LoginActivity with request code 0 and sends
	 * nothing. Otherwise it posts the member id, brand id and type "brand", and mConcernListener
	 * handles the reply.
	 */
	private void httpRequest() {
		if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
			Intent intent = new Intent(BrandActivity.this, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> map = new HashMap<String, Object>();

			params.put("mid", DataUtils.getInstance().loadPreferences("id"));
			params.put("id", mBrandId);
			params.put("type", "brand");

			map.put("listener", mConcernListener);
			map.put("context", this);
			map.put("url", "https://www.mall.example/Interfaces/Goods/addFavorite");
			MessageHandler.getInstance().submit(map, params);
		}
	}

	/**
	 * Updates the follow button from the reply: code 1 shows the followed red state, code 2 shows
	 * the unfollowed black state, and any other code or a null result leaves it as it is.
	 */
	ResponseListener mConcernListener = new ResponseListener() {
		@Override
		public void onResponse(Object result) {
			if (result != null) {
				String strResult = ((Map) result).get("json").toString();
				try {
					JSONObject json = new JSONObject(strResult);
					if (json.getInt("code") == 1) {
						tv_concern.setText("已关注");
						tv_concern.setTextColor(getResources().getColor(R.color.text_color_red));
						Drawable drawable = ContextCompat.getDrawable(BrandActivity.this, R.drawable.plus_style1_red);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						tv_concern.setCompoundDrawables(null, drawable, null, null);
					} else if (json.getInt("code") == 2) {
						tv_concern.setText("  关注  ");
						tv_concern.setTextColor(getResources().getColor(R.color.text_color_black));
						Drawable drawable = ContextCompat.getDrawable(BrandActivity.this, R.drawable.plus_style1_black);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						tv_concern.setCompoundDrawables(null, drawable, null, null);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Moves the red highlight from the previous tab to the given one. The price arrow shows up for
	 * "51" and down for "52" and is hidden for the other codes. It then issues a request with
	 * Constants.ACTION_PULL_INIT, so mType has to be set before this call.
	 */
	private void setTextColor(View view) {
		mLastView.setTextColor(getResources().getColor(R.color.text_color_black));
		mLastView = (TextView) view;
		mLastView.setTextColor(getResources().getColor(R.color.text_color_red));

		if (mType.equals("51")) {
			iv_arrow.setImageResource(R.drawable.arrow_up_style1_red);
			iv_arrow.setVisibility(View.VISIBLE);
		} else if (mType.equals("52")) {
			iv_arrow.setImageResource(R.drawable.arrow_down_style1_red);
			iv_arrow.setVisibility(View.VISIBLE);
		} else {
			iv_arrow.setVisibility(View.GONE);
		}

		httpRequest(Constants.ACTION_PULL_INIT);
	}

	@Override
	public void exit() {
		// Returns RESULT_OK with the intent this activity was started with.
		setResult(RESULT_OK, getIntent());
		finish();
	}

}
