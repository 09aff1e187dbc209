/*
 * Lists coupons a member can claim, filtered by a class id, and lets the member claim one from its
 * row. httpParams posts mid and class_id to the list endpoint, and onRefresh and onLoadMore pass
 * their result through getList into mList. A tap on a claimable row's button records that row in
 * mLastIndex and calls httpRequest. mResponseListener then toasts the server message and, on
 * success, marks that row as taken with the new remaining count.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.CouponGet;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 优惠券列表
 */
public class CouponGetFragment extends BaseFragment {

	private final String TAG = getClass().getSimpleName();

	private final String BASE_URL = "https://www.shop.example/Interfaces/"
			+ "My/receiveCouponList";// 获取优惠券

	private final String BASE_URL2 = "https://www.shop.example/Interfaces/"
			+ "My/receiveCoupon";// 领取优惠券

	private Context mContext; // 上下文

	private View mView;

	private List<CouponGet> mList; // 容器

	private CommonAdapter mAdapter;

	private PullableListView mListView;

	private String mClassId; // 分类

	/**
	 * Only one index is kept, so if several claims are in flight every reply updates whichever row
	 * was tapped last.
	 */
	private int mLastIndex = 0; // 用于领取优惠券后更新列表，记录上一次点击优惠券的下标

	private LinearLayout ll_no_data;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mContext = getActivity();
		mView = getView();

		super.onActivityCreated(savedInstanceState); // 初始化方法

		// Only class id "0" calls init here; a null or any other class id skips it.
		if (mClassId != null && mClassId.equals("0")) {
			super.init();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_coupon, container, false);
	}

	@Override
	protected void initUI() {
		mList = new ArrayList<CouponGet>();

		// 适配器
		int resId = R.layout.item_coupon_get;
		mAdapter = new CommonAdapter<CouponGet>(mContext, mList, resId) {

			@Override
			public void convert(final ViewHolder holder, CouponGet item,
					final int position) {

				// The image URL is the CDN coupon folder plus the item's coupon_img file name.
				holder.setImageByUrl(R.id.iv_image, "https://cdn.shop.example/"
						+ "uploads/coupon/" + item.getCoupon_img());
				holder.setText(R.id.tv_value, "¥" + item.getValue());
				holder.setText(R.id.tv_quota,
						"满" + item.getQuota() + "元可用");
				holder.setText(R.id.tv_name, item.getNames());
				holder.setText(R.id.tv_description, item.getDescription());
				holder.setText(R.id.tv_left, "剩余" + item.getSurplus() + "张");

				LinearLayout ll_apply = (LinearLayout) holder.getView(R.id.ll_apply);
				// A row is claimable only when is_use is not "1" and surplus is above 0, and that
				// answer is stored as the claim button's tag for its click handler. Example:
				// is_use "0", surplus 3 shows "剩余3张" and can be claimed; is_use "1", surplus 3
				// shows the cover instead. is_use must be non-null.
				if (item.getIs_use().equals("1") || item.getSurplus() <= 0) {
					holder.setVisible(R.id.tv_left, View.GONE);
					holder.setVisible(R.id.ll_cover, View.VISIBLE);
					ll_apply.setTag(false);
				} else {
					holder.setVisible(R.id.tv_left, View.VISIBLE);
					holder.setVisible(R.id.ll_cover, View.GONE);
					ll_apply.setTag(true);
				}

				// The cover image tells sold out (surplus 0 or less, coupon_whitout) from already
				// taken (coupon_took); the cover only shows on rows that cannot be claimed.
				if (item.getSurplus() <= 0) {
					holder.setImageResource(R.id.iv_cover, R.drawable.coupon_whitout);
				} else {
					holder.setImageResource(R.id.iv_cover, R.drawable.coupon_took);
				}
				
				// 立即领取
				holder.setOnClickListener(R.id.ll_apply, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if((boolean) view.getTag()){
							// The tapped position is kept in mLastIndex so mResponseListener knows
							// which row to update.
							httpRequest(mList.get(position).getId());
							mLastIndex = position;
						} else {
							ToastUtils.getInstance().showToast(mContext, "当前优惠券无法领取", Toast.LENGTH_SHORT);
						}
						
					}
				});
			}
		};

		// 列表控件
		mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
		mListView.addLoadMoreView(R.layout.item_load_more); // 加载更多View
		mListView.setAdapter(mAdapter);

		ll_no_data = (LinearLayout) mView.findViewById(R.id.ll_no_data);
	}

	@Override
	public void httpParams(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("class_id", mClassId);

		map.put("url", BASE_URL);

		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	public void onRefresh(Object result) {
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
		List<CouponGet> list = getList(result);

		boolean isEmpty = false;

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
	 * Expects a map whose "json" entry reads like {"code":1,"data":{"data":[...]}} and returns the
	 * inner array as CouponGet objects. A null result, any other code, a data field reading "null"
	 * or a JSONException each give an empty list.
	 */
	private List<CouponGet> getList(Object result) {

		if (result == null) {
			return new ArrayList<CouponGet>();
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
					return gson.fromJson(json,
							new TypeToken<List<CouponGet>>() {
							}.getType());
				}
			} catch (JSONException e) {
				e.printStackTrace();

			}

			return new ArrayList<CouponGet>();
		}
	}

	/**
	 * Stores the class id sent as "class_id"; set it before onActivityCreated, which checks it for
	 * "0".
	 */
	public void setIndex(String classId) {
		mClassId = classId;
	}
	
	/**
	 * 领取优惠券-访问网络
	 */
	private void httpRequest(String id) {
		// With no stored member id the user is sent to LoginActivity with request code 0 and no
		// claim is sent.
		if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
			Intent intent = new Intent(mContext, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else {

			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> map = new HashMap<String, Object>();

			params.put("mid", DataUtils.getInstance().loadPreferences("id"));
			params.put("id", id);
			// UI更新
			map.put("listener", mResponseListener);
			map.put("context", mContext);
			map.put("url", BASE_URL2);
			MessageHandler.getInstance().submit(map, params);
		}
	}
	
	/**
	 * 回调监听
	 */
	ResponseListener mResponseListener = new ResponseListener() {
		@Override
		public void onResponse(Object result) {
			if (result != null) {

				Map map = (Map) result;
				String json = map.get("json").toString();
				JSONObject object;
				try {
					object = new JSONObject(json);

					// The server message is toasted for any reply that parses, success or not.
					ToastUtils.getInstance().showToast(mContext, object.getString("msg"), Toast.LENGTH_SHORT);// 吐司
					
					int code = object.getInt("code");
					if (code == 1) {
						// On code 1 the reply's data.surplus becomes the row's remaining count and
						// is_use becomes "1", so the next convert shows the cover with
						// coupon_took, or coupon_whitout when surplus is 0.
						int surplus = object.getJSONObject("data").getInt("surplus");
						mList.get(mLastIndex).setIs_use("1");
						mList.get(mLastIndex).setSurplus(surplus);
						mAdapter.notifyData(mList); // 更新列表
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}

			}
		}
	};
	
}
