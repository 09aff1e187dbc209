/*
 * Shows search results for a keyword, class or country taken from intent extras, in either a grid
 * or a list fragment. httpParamsInit sends a first request to the search info URL.
 * httpResponseInit parses the returned class ids and the brand, subclass and country lists, builds
 * three filter popups and shows the grid fragment. Sort tabs, the self checkbox and popup
 * confirmations update mOrder, mSelf, mBrand, mSort and mCountry. httpParams then gathers these
 * into a map for whichever fragment mMode marks as visible. The popups, and the click listeners on
 * their rows, exist only once the response has been handled.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;
import com.torrelix.mall.fragment.SearchResultGridFragment;
import com.torrelix.mall.fragment.SearchResultListFragment;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.weight.PopupWindowIndexStyle2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	private TextView tv_default, tv_popularity, tv_new, tv_sales, tv_price,
			tv_search;
	private LinearLayout ll_price, ll_index, ll_country, ll_sort, ll_brand;
	private ImageView iv_arrow, iv_mode;
	/**
	 * 1 means the grid fragment is showing and 2 the list fragment; httpParams uses this to choose
	 * which fragment gets the parameter map.
	 */
	private int mMode = 1;
	private Fragment mGridFragment, mListFragment;
	/**
	 * isDestroy is set in onDestroy so that a response arriving after the activity is gone skips
	 * the fragment transaction in httpResponseInit.
	 */
	private boolean isDestroy = false, isCreate = false;
	private CheckBox cb_brand, cb_country, cb_self, cb_sort;
	private PopupWindowIndexStyle2 mBrandPopup, mSortPopup, mCountryPopup;
	private List<SortIndex> mBrandList, mSortList, mCountryList;
	/**
	 * mOrder is "0" to "3" for the default, popularity, sales and newest tabs, and "4" or "5" for
	 * the two price directions; "0" adds no order parameter. mClassIds is filled from the response
	 * and is what httpParams sends for the class.
	 */
	private String mCountry, mKey, mClassId, mClassIds, mSort, mBrand, mSelf,
			mOrder = "0";
	/**
	 * The sort tab currently drawn in red; setTextColor turns it back to black before highlighting
	 * the next one.
	 */
	private TextView mLastView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_search_result,
				R.string.text_search_hint);
		isCreate = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroy = true;
	}

	@Override
	protected void initUI() {
		// A missing extra leaves the field null, and the TextUtils.isEmpty checks in httpParams
		// and httpParamsInit treat that as no filter.
		mKey = this.getIntent().getStringExtra("key");
		mClassId = this.getIntent().getStringExtra("class_id");
		mCountry = this.getIntent().getStringExtra("country_id");
		super.initUI();
		mGridFragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_search_result_grid);
		mListFragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_search_result_list);
		// Both fragments start hidden: the grid is shown once httpResponseInit has the filter
		// data, and the list only through the mode button.
		getSupportFragmentManager().beginTransaction()
				.hide(mGridFragment).hide(mListFragment).commit();
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		if (!TextUtils.isEmpty(mKey))
			tv_search.setText(mKey);
		tv_default = (TextView) findViewById(R.id.tv_default);
		tv_default.setOnClickListener(this);
		mLastView = tv_default;
		tv_popularity = (TextView) findViewById(R.id.tv_popularity);
		tv_popularity.setOnClickListener(this);
		tv_sales = (TextView) findViewById(R.id.tv_sales);
		tv_sales.setOnClickListener(this);
		tv_new = (TextView) findViewById(R.id.tv_new);
		tv_new.setOnClickListener(this);
		// tv_price gets no listener of its own; clicks arrive through ll_price, whose case passes
		// tv_price to setTextColor.
		tv_price = (TextView) findViewById(R.id.tv_price);
		ll_price = (LinearLayout) findViewById(R.id.ll_price);
		ll_price.setOnClickListener(this);
		ll_index = (LinearLayout) findViewById(R.id.ll_index);
		ll_brand = (LinearLayout) findViewById(R.id.ll_brand);
		ll_sort = (LinearLayout) findViewById(R.id.ll_sort);
		ll_country = (LinearLayout) findViewById(R.id.ll_country);
		cb_brand = (CheckBox) findViewById(R.id.cb_brand);
		cb_sort = (CheckBox) findViewById(R.id.cb_sort);
		cb_country = (CheckBox) findViewById(R.id.cb_country);
		cb_self = (CheckBox) findViewById(R.id.cb_self);
		cb_self.setOnClickListener(this);
		iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
		iv_mode = (ImageView) findViewById(R.id.iv_mode);
		iv_mode.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.tv_search:
			intent.setClass(SearchResultActivity.this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_default:
			mOrder = "0";
			setTextColor(v);
			break;
		case R.id.tv_popularity:
			mOrder = "1";
			setTextColor(v);
			break;
		case R.id.tv_sales:
			mOrder = "2";
			setTextColor(v);
			break;
		case R.id.tv_new:
			mOrder = "3";
			setTextColor(v);
			break;
		case R.id.iv_mode:
			// Going to list mode hands the current filters to the list fragment without running
			// them and then calls its init(); going back to grid only hands over the filters.
			if (mMode == 1) {
				iv_mode.setImageResource(R.drawable.grid_mode);
				getSupportFragmentManager()
						.beginTransaction().show(mListFragment)
						.hide(mGridFragment).commit();
				mMode = 2;
				httpParams(false);
				((BaseFragment) mListFragment).init();
			} else {
				iv_mode.setImageResource(R.drawable.list_mode);
				getSupportFragmentManager()
						.beginTransaction().show(mGridFragment)
						.hide(mListFragment).commit();
				mMode = 1;
				httpParams(false);
			}
			break;
		case R.id.ll_price:
			// Each press flips between "4" and "5"; from any other order the first press gives
			// "4". Example: "0" becomes "4" with the up arrow, then "5" with the down arrow, then
			// "4" again.
			if (mOrder.equals("4"))
				mOrder = "5";
			else
				mOrder = "4";
			setTextColor(tv_price);
			break;
		case R.id.cb_self:
			if (cb_self.isChecked()) {
				mSelf = "isSelf";
			} else
				mSelf = null;
			httpParams(true);
			break;
		case R.id.ll_brand:
			// The three popups are created in setPopupWindow, which is also where these rows get
			// this listener, so these cases run only after the response.
			mBrandPopup.showAsDropDown(ll_index);
			break;
		case R.id.ll_sort:
			mSortPopup.showAsDropDown(ll_index);
			break;
		case R.id.ll_country:
			mCountryPopup.showAsDropDown(ll_index);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the query from every non-empty filter field and passes run through to the visible
	 * fragment's setParams. Example: mKey "shoes" and mOrder "2" give {keyWord=shoes,
	 * quick_order2=2}.
	 */
	private void httpParams(boolean run) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(mKey))
			params.put("keyWord", mKey);
		// The test is on mClassId from the intent, but the value sent is mClassIds from the
		// response, which is null if that key was missing.
		if (!TextUtils.isEmpty(mClassId))
			params.put("class_id", mClassIds);
		if (!TextUtils.isEmpty(mSort))
			params.put("lower", mSort);
		if (!TextUtils.isEmpty(mBrand))
			params.put("brand", mBrand);
		if (!TextUtils.isEmpty(mCountry))
			params.put("countries", mCountry);
		if (!TextUtils.isEmpty(mSelf))
			params.put("isSelf", mSelf);
		// the order value is also part of the parameter name
		if (!TextUtils.isEmpty(mOrder) && !mOrder.equals("0"))
			params.put("quick_order" + mOrder, mOrder);

		if (mMode == 2)
			((SearchResultListFragment) mListFragment).setParams(params, run);
		else
			((SearchResultGridFragment) mGridFragment).setParams(params, run);
	}

	private final String BASE_URL = "https://www.shop.example/Interfaces/Theme/searchInfo";

	@Override
	protected void httpParamsInit(Map params, Map map) {
		if (!TextUtils.isEmpty(mKey))
			params.put("keyWord", mKey);
		if (!TextUtils.isEmpty(mClassId))
			params.put("id", mClassId);
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T t) {
		Map map = (Map) t;
		String json = map.get("json").toString();
		// class_ids is read from the unaltered text because the replaceAll below would also rename
		// that key to "ids". A failure here only prints the error and parsing goes on.
		try {
			JSONObject jsonObject = new JSONObject(json);
			mClassIds = jsonObject.getString("class_ids");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// rename keys so they map onto SortIndex's id and name
		json = json.replaceAll("class_id", "id");
		// replaceAll works on the whole JSON text, so every occurrence of these substrings, keys
		// or values, is rewritten.
		json = json.replaceAll("class_name", "name");
		try {
			JSONObject jsonObject = new JSONObject(json);
			Gson gson = new Gson();
			mBrandList = gson.fromJson(jsonObject.getString("brand_info"),
					new TypeToken<List<SortIndex>>() {
					}.getType());
			mSortList = gson.fromJson(jsonObject.getString("lower_class"),
					new TypeToken<List<SortIndex>>() {
					}.getType());
			mCountryList = gson.fromJson(jsonObject.getString("countries"),
					new TypeToken<List<SortIndex>>() {
					}.getType());
			// If any of the three list keys is missing, the JSONException jumps past this, so no
			// popups are built and the grid stays hidden.
			setPopupWindow();
			httpParams(false);
			if (!isDestroy) {
				getSupportFragmentManager().beginTransaction()
						.show(mGridFragment).commit();
				((BaseFragment) mGridFragment).init();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shared by the three popups. On each callback it rebuilds all three filters from every item's
	 * isClick flag and joins the ids with commas. Example: clicked brand ids 3 and 7 give "3,7,"
	 * and then "3,7" after the trailing comma is cut. A non-empty filter marks its row with a red
	 * border and a checked box.
	 */
	DialogListener mDialogListener = new DialogListener() {

		@Override
		public void returnActivity(Object obj) {
			mBrand = "";
			mSort = "";
			mCountry = "";
			for (SortIndex index : mBrandList) {
				if (index.isClick())
					mBrand += index.getId() + ",";
			}
			if (!TextUtils.isEmpty(mBrand)) {
				mBrand = mBrand.substring(0, mBrand.length() - 1);
				ll_brand.setBackgroundResource(R.drawable.sharp_4dp_radius_red_stroke);
				cb_brand.setChecked(true);
			} else {
				ll_brand.setBackgroundResource(R.drawable.selector_4dp_radius_grey_red);
				cb_brand.setChecked(false);
			}
			for (SortIndex index : mSortList) {
				if (index.isClick())
					mSort += index.getId() + ",";
			}
			if (!TextUtils.isEmpty(mSort)) {
				mSort = mSort.substring(0, mSort.length() - 1);
				ll_sort.setBackgroundResource(R.drawable.sharp_4dp_radius_red_stroke);
				cb_sort.setChecked(true);
			} else {
				ll_sort.setBackgroundResource(R.drawable.selector_4dp_radius_grey_red);
				cb_sort.setChecked(false);
			}

			for (SortIndex index : mCountryList) {
				if (index.isClick())
					mCountry += index.getId() + ",";
			}
			if (!TextUtils.isEmpty(mCountry)) {
				mCountry = mCountry.substring(0, mCountry.length() - 1);
				ll_country.setBackgroundResource(R.drawable.sharp_4dp_radius_red_stroke);
				cb_country.setChecked(true);
			} else {
				ll_country.setBackgroundResource(R.drawable.selector_4dp_radius_grey_red);
				cb_country.setChecked(false);
			}
			// obj must be a Boolean, or the cast throws; true reruns the search with the new
			// filters.
			if ((Boolean) obj)
				httpParams(true);
		}

	};

	private void setPopupWindow() {
		mBrandPopup = new PopupWindowIndexStyle2(SearchResultActivity.this,
				mBrandList, mDialogListener);
		mSortPopup = new PopupWindowIndexStyle2(SearchResultActivity.this,
				mSortList, mDialogListener);
		mCountryPopup = new PopupWindowIndexStyle2(SearchResultActivity.this,
				mCountryList, mDialogListener);
		ll_brand.setOnClickListener(this);
		ll_sort.setOnClickListener(this);
		ll_country.setOnClickListener(this);
	}

	/**
	 * Moves the red highlight to v, shows the up or down arrow only for the price orders, then
	 * runs the search with the new order.
	 */
	private void setTextColor(View v) {
		mLastView.setTextColor(getResources().getColor(R.color.text_color_black));
		mLastView = (TextView) v;
		mLastView.setTextColor(getResources().getColor(R.color.text_color_red));
		if (mOrder.equals("4")) {
			iv_arrow.setImageResource(R.drawable.arrow_up_style1_red);
			iv_arrow.setVisibility(View.VISIBLE);
		} else if (mOrder.equals("5")) {
			iv_arrow.setImageResource(R.drawable.arrow_down_style1_red);
			iv_arrow.setVisibility(View.VISIBLE);
		} else {
			iv_arrow.setVisibility(View.GONE);
		}
		httpParams(true);
	}

}
