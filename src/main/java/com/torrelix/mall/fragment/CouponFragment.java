/*
 * Shows the signed-in member's coupons of one type in a pull-to-refresh list, and sends a tapped
 * coupon to a shop, a goods category or the home screen. setIndex must store the type before
 * initUI runs, because the type picks the row layout and is also sent with each request.
 * httpParams posts the member id and the type to the coupon endpoint. onRefresh replaces the list
 * with a parsed page and onLoadMore appends one, and both parse through getList.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.activity.ShopActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Coupon;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 优惠券列表
 */
public class CouponFragment extends BaseFragment {

	private final String TAG = getClass().getSimpleName();

	private final String BASE_URL = "https://www.shop.example/Interfaces/My/coupon";// 获取优惠券

	private Context mContext; // 上下文

	private View mView;

	private List<Coupon> mList; // 容器

	private CommonAdapter mAdapter;

	private PullableListView mListView;

	/**
	 * Coupon type sent as the "type" parameter; "1" gets the normal row layout, any other value
	 * the grey one, and "3" also gets the expired stamp.
	 */
	private String mType; // 类型

	private LinearLayout ll_no_data;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initUI finds its views through mView and builds the adapter with mContext, so both are
		// assigned here first.
		mContext = getActivity();
		mView = getView();

		super.onActivityCreated(savedInstanceState); // 初始化方法
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_coupon, container, false);
	}

	@Override
	protected void initUI() {
		mList = new ArrayList<Coupon>();

		// 适配器
		int resId = R.layout.item_coupon;

		// mType is dereferenced here, so setIndex has to be called before initUI.
		if (!mType.equals("1")) {
			resId = R.layout.item_coupon_grey;
		}
		mAdapter = new CommonAdapter<Coupon>(mContext, mList, resId) {

			@Override
			public void convert(ViewHolder holder, Coupon item, int position) {
				holder.setText(R.id.tv_value, item.getValue());
				holder.setText(R.id.tv_quota, item.getQuota());
				holder.setText(R.id.tv_name, item.getName());
				holder.setText(R.id.tv_time, item.getCoupon_end() + "到期");
				holder.setText(R.id.tv_left, "还剩" + item.getEnd_lastday() + "天");

				// A coupon with 0 or fewer days left replaces the date text set above with "已到期"
				// and hides the days-left text; e.g. end_lastday -2 shows "已到期" and never "还剩-2天".
				if (item.getEnd_lastday() <= 0) {
					holder.setText(R.id.tv_time, "已到期");
					holder.setVisible(R.id.tv_left, View.GONE);
				}

				holder.setText(R.id.tv_scope, item.getScope());

				if (mType.equals("3")) {
					holder.setImageResource(R.id.iv_state,
							R.drawable.coupon_expire);
				}
			}
		};

		// 列表控件
		mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
		mListView.addLoadMoreView(R.layout.item_load_more); // 加载更多View
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String shop_id = mList.get(position).getShop_id();
				String goods_class = mList.get(position).getGoods_class();
				
				// Shop id takes priority. A non-empty id other than "0" opens that shop; otherwise
				// a usable goods class opens its search results; otherwise the user is sent home.
				if(!TextUtils.isEmpty(shop_id) && !shop_id.equals("0")){
					Intent intent = new Intent(mContext, ShopActivity.class);
					intent.putExtra("extra", mList.get(position).getShop_id());
					startActivity(intent);
				} else if(!TextUtils.isEmpty(goods_class) && !goods_class.equals("0")){
					Intent intent = new Intent(mContext, SearchResultActivity.class);
					intent.putExtra("class_id", mList.get(position).getGoods_class());
					startActivity(intent);
				} else {
					// The fallback asks MainActivity to jump to the home page and finishes the
					// hosting activity, which mContext holds because it came from getActivity.
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.putExtra("jump", Constants.REQUEST_HOME);
					mContext.startActivity(intent);
					((Activity) mContext).finish();
				}

			}
		});

		ll_no_data = (LinearLayout) mView.findViewById(R.id.ll_no_data);
	}

	@Override
	public void httpParams(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("type", mType);

		map.put("url", BASE_URL);

		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	public void onRefresh(Object result) {
		// mList becomes a new list object, so it is handed to notifyData for the adapter to show;
		// an empty result reveals the no-data layout.
		mList = getList(result);

		if (mList.size() == 0) {
			ll_no_data.setVisibility(View.VISIBLE);
		} else {
			ll_no_data.setVisibility(View.GONE);
		}
		mAdapter.notifyData(mList);

		// 加载完成
		super.loaded(true);
	}

	@Override
	public <T> void onLoadMore(T result) {
		List<Coupon> list = getList(result);

		boolean isEmpty = false;

		// An empty page reports no more data through noMoreData(true); appending it then adds
		// nothing.
		if (list.size() == 0) {
			isEmpty = true;
		}
		super.noMoreData(isEmpty);

		// 添加数据到集合中
		mList.addAll(list);

		// 更新列表
		mAdapter.notifyData(mList);

	}

	/**
	 * Expects a map whose "json" entry is text shaped like {"code":1,"data":{"data":[...]}} and
	 * returns the inner array as Coupon objects. A null result, a code other than 1, a data field
	 * that reads "null" or a JSONException each give an empty list.
	 */
	private List<Coupon> getList(Object result) {

		if (result == null) {
			return new ArrayList<Coupon>();
		} else {

			Map map = (Map) result;
			String json = map.get("json").toString();
			JSONObject object;
			try {
				object = new JSONObject(json);

				int code = object.getInt("code");
				if (code == 1 && !object.getString("data").equals("null")) {
					json = object.getJSONObject("data").getString("data");
					Gson gson = new Gson();
					return gson.fromJson(json, new TypeToken<List<Coupon>>() {
					}.getType());
				}
			} catch (JSONException e) {
				e.printStackTrace();

			}

			return new ArrayList<Coupon>();
		}
	}

	/**
	 * Stores the coupon type used for the layout choice and the request; call it before the
	 * fragment's UI is built.
	 */
	public void setIndex(String type) {
		mType = type;
	}

}
