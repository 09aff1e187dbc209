/*
 * Builds the "mine" screen: a grid of recommended goods with a header holding the member's
 * nickname, avatar, follow counts, coupon count, order-status badges and shortcut rows. Two
 * request paths share the grid: httpParamsInit/httpResponseInit fetch the member summary and feed
 * setViews, while httpParams, onRefresh and onLoadMore fetch the goods and fill mList through
 * getList. onClick sends most taps to the login screen when no member id is stored and otherwise
 * opens the matching screen. onScrollY fades in the header background and swaps the top-bar icons
 * as the grid scrolls, tracked by isFirst, blackFlag and whiteFlag.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.ConcernActivity;
import com.torrelix.mall.activity.CouponActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MarkActivity;
import com.torrelix.mall.activity.OrderListActivity;
import com.torrelix.mall.activity.OrderRefundActivity;
import com.torrelix.mall.activity.ScoreActivity;
import com.torrelix.mall.activity.ServiceActivity;
import com.torrelix.mall.activity.SettingActivity;
import com.torrelix.mall.activity.ShoppingCardActivity;
import com.torrelix.mall.activity.ShoppingForgetActivity;
import com.torrelix.mall.activity.ShoppingModifyActivity;
import com.torrelix.mall.activity.UserInfoActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Global;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends MainFragment implements OnScrollYListener, View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private Context mContext = null;
	private View mView = null;

	private TextView tv_nickname;

	private LinearLayout ll_setting;
	private LinearLayout ll_concern_goods;
	private LinearLayout ll_concern_shop;
	private LinearLayout ll_concern_brand;

	private TextView tv_concern_goods_num;
	private TextView tv_concern_shop_num;
	private TextView tv_concern_brand_num;
	private TextView tv_voucher_num;
	private TextView tv_wait_pay_num;
	private TextView tv_wait_send_num;
	private TextView tv_wait_take_num;
	private TextView tv_wait_comment_num;
	private TextView tv_after_sale_num;
	private ImageView iv_head_pic;

	private RelativeLayout rl_my_order;
	private TextView tv_wait_pay;
	private TextView tv_wait_send;
	private TextView tv_wait_take;
	private TextView tv_wait_comment;
	private TextView tv_after_sale;

	private RelativeLayout rl_my_mark;
	private RelativeLayout rl_shopping_card;
	private RelativeLayout rl_service;
	private RelativeLayout rl_voucher;
	private RelativeLayout rl_score;

	// 顶部导航栏
	private LinearLayout ll_head;
	private ImageView iv_setting;
	private ImageView iv_message;
	private ImageView iv_message_hint;
	// 我的界面背景
	private ImageView iv_head_bg;
	private ImageView iv_head_shadow;

	/**
	 * blackFlag and whiteFlag are always opposite; they record which icon set is showing so
	 * onScrollY swaps images only when the 128 threshold is crossed.
	 */
	private boolean blackFlag = false;
	private boolean whiteFlag = true;
	private TextView tv_title;
	/**
	 * Cleared on the first onScrollY call, which is the only time the header background gets its
	 * layout params.
	 */
	private boolean isFirst = true;// 是否是第一次进入我的界面

	private PullableGridView mGridView;
	private LayoutInflater mInflater;
	private CommonAdapter mGridAdapter;
	private List<Goods> mList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Context and root view are stored before the superclass call, so they are already set if
		// that call leads into initUI or the request hooks, which read both.
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mine, container, false);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mInflater = LayoutInflater.from(mContext);
		mList = new ArrayList<Goods>();
		mGridView = (PullableGridView) mView.findViewById(R.id.gv_gridview);
		// The adapter is built around the initial mList; later refreshes hand it a new list
		// through notifyData instead of relying on that first reference.
		mGridAdapter = new GuessAdapter(mContext, mGridView, mList, R.layout.item_goods_style4).getAdapter();
		// The header is inflated against the grid for its layout params but not attached;
		// addHeaderView attaches it, so the widgets below that are looked up in headView live in
		// the scrolling header, while the top-bar widgets come from mView.
		View headView = mInflater.inflate(R.layout.layout_mine_head, mGridView, false);
		mGridView.addHeaderView(headView);
		mGridView.addLoadMoreView(R.layout.item_load_more);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnScrollYListener(this);
		mGridView.setTag("mine");

		tv_title = (TextView) mView.findViewById(R.id.tv_title);
		ll_head = (LinearLayout) mView.findViewById(R.id.ll_head);
		iv_setting = (ImageView) mView.findViewById(R.id.iv_setting);
		iv_message = (ImageView) mView.findViewById(R.id.iv_message);
		iv_message_hint = (ImageView) mView.findViewById(R.id.iv_message_hint);
		iv_head_bg = (ImageView) mView.findViewById(R.id.iv_head_bg);
		// Background and shadow start fully transparent; onScrollY raises their alpha as the grid
		// scrolls.
		iv_head_bg.setImageAlpha(0);
		iv_head_shadow = (ImageView) mView.findViewById(R.id.iv_head_shadow);
		iv_head_shadow.setImageAlpha(0);

		ll_setting = (LinearLayout) mView.findViewById(R.id.ll_setting);
		ll_setting.setOnClickListener(this);

		// 订单
		tv_wait_pay = (TextView) headView.findViewById(R.id.tv_wait_pay);
		tv_wait_pay.setOnClickListener(this);
		tv_wait_send = (TextView) headView.findViewById(R.id.tv_wait_send);
		tv_wait_send.setOnClickListener(this);
		tv_wait_comment = (TextView) headView.findViewById(R.id.tv_wait_comment);
		tv_wait_comment.setOnClickListener(this);
		tv_wait_take = (TextView) headView.findViewById(R.id.tv_wait_take);
		tv_wait_take.setOnClickListener(this);
		tv_after_sale = (TextView) headView.findViewById(R.id.tv_after_sale);
		tv_after_sale.setOnClickListener(this);
		rl_my_order = (RelativeLayout) headView.findViewById(R.id.rl_my_order);
		rl_my_order.setOnClickListener(this);

		// 关注
		ll_concern_goods = (LinearLayout) headView.findViewById(R.id.ll_concern_goods);
		ll_concern_goods.setOnClickListener(this);
		ll_concern_shop = (LinearLayout) headView.findViewById(R.id.ll_concern_shop);
		ll_concern_shop.setOnClickListener(this);
		ll_concern_brand = (LinearLayout) headView.findViewById(R.id.ll_concern_brand);
		ll_concern_brand.setOnClickListener(this);

		// 我的
		rl_my_mark = (RelativeLayout) headView.findViewById(R.id.rl_my_mark);
		rl_my_mark.setOnClickListener(this);
		rl_shopping_card = (RelativeLayout) headView.findViewById(R.id.rl_shopping_card);
		rl_shopping_card.setOnClickListener(this);
		rl_service = (RelativeLayout) headView.findViewById(R.id.rl_service);
		rl_service.setOnClickListener(this);
		rl_voucher = (RelativeLayout) headView.findViewById(R.id.rl_voucher);
		rl_voucher.setOnClickListener(this);
		rl_score = (RelativeLayout) headView.findViewById(R.id.rl_score);
		rl_score.setOnClickListener(this);

		// 控件
		tv_nickname = (TextView) headView.findViewById(R.id.tv_nickname);
		tv_concern_goods_num = (TextView) headView.findViewById(R.id.tv_concern_goods_num);
		tv_concern_shop_num = (TextView) headView.findViewById(R.id.tv_concern_shop_num);
		tv_concern_brand_num = (TextView) headView.findViewById(R.id.tv_concern_brand_num);
		tv_voucher_num = (TextView) headView.findViewById(R.id.tv_voucher_num);
		tv_wait_pay_num = (TextView) headView.findViewById(R.id.tv_wait_pay_num);
		tv_wait_send_num = (TextView) headView.findViewById(R.id.tv_wait_send_num);
		tv_wait_take_num = (TextView) headView.findViewById(R.id.tv_wait_take_num);
		tv_wait_comment_num = (TextView) headView.findViewById(R.id.tv_wait_comment_num);
		tv_after_sale_num = (TextView) headView.findViewById(R.id.tv_after_sale_num);
		iv_head_pic = (ImageView) headView.findViewById(R.id.iv_head_pic);
		iv_head_pic.setOnClickListener(this);
	}

	private final String BASE_URL = "https://www.shop.example/Interfaces/My/index";

	@Override
	protected void httpParamsInit(Map params, Map message) {
		String mid = DataUtils.getInstance().loadPreferences("id");
		if (TextUtils.isEmpty(mid)) {
			setViews(null);
		} else {
			params.put("mid", mid);
			message.put("url", BASE_URL);
			MessageHandler.getInstance().submit(message, params);
		}
	}

	@Override
	protected <T> void httpResponseInit(T t) {
		// The response is a map whose "json" entry holds the raw body text.
		Map map = (Map) t;
		String json = map.get("json").toString();
		setViews(json);
	}

	/**
	 * Starts from logged-out defaults and overwrites them field by field while parsing. A
	 * JSONException stops parsing where it happens, so values read before it are shown and the
	 * rest keep their defaults; for example, with no "orderCount" object the nickname and follow
	 * counts appear but every order badge stays hidden.
	 */
	private void setViews(String json) {
		String nickname = "点击登录";
		String concernGoods = "0";
		String concernShop = "0";
		String concernBrand = "0";
		String voucher = "0张优惠券";
		String orderNum1 = "0";
		String orderNum2 = "0";
		String orderNum3 = "0";
		String orderNum4 = "0";
		String orderNum5 = "0";
		long member_cover_updatetime = 0;
		if (json != null) {
			try {
				JSONObject body = new JSONObject(json);

				JSONObject userInfo = body.getJSONObject("userInfo");
				nickname = userInfo.getString("nickname");

				JSONArray menCard = body.getJSONArray("menCard");
				// Stores in Global whether the member has any shopping card; onClick reads this to
				// choose between the card screen and the register/activate dialog.
				if (menCard.length() > 0) {
					Global.getInstance().setHasShopingCard(true);
				} else {
					Global.getInstance().setHasShopingCard(false);
				}

				JSONObject colect = body.getJSONObject("colectCount");
				concernGoods = colect.getString("goods");
				concernShop = colect.getString("shop");
				concernBrand = colect.getString("brand");
				voucher = colect.getString("coupon") + "张优惠券";

				JSONObject order = body.getJSONObject("orderCount");
				orderNum1 = order.getString("notPay");
				orderNum2 = order.getString("notSend");
				orderNum3 = order.getString("notGetGoods");
				orderNum4 = order.getString("notEvaluate");
				orderNum5 = order.getString("refund");
				member_cover_updatetime = body.getLong("member_cover_updatetime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tv_nickname.setText(nickname);
		tv_concern_goods_num.setText(concernGoods);
		tv_concern_shop_num.setText(concernShop);
		tv_concern_brand_num.setText(concernBrand);
		tv_voucher_num.setText(voucher);
		setOrderNum(tv_wait_pay_num, orderNum1);
		setOrderNum(tv_wait_send_num, orderNum2);
		setOrderNum(tv_wait_take_num, orderNum3);
		setOrderNum(tv_wait_comment_num, orderNum4);
		setOrderNum(tv_after_sale_num, orderNum5);

		String time = DataUtils.getInstance().loadPreferences("headtime");
		String mid = DataUtils.getInstance().loadPreferences("id");
		// The avatar URL is built from the stored member id, so it is the same for every response
		// and freshness depends on the timestamp check below.
		String head = "https://www.shop.example/uploads/member/" + mid + ".jpg";
		// A missing stored "headtime" or one that differs from the server value means the avatar
		// changed: the cached image is dropped and the new timestamp saved, so the display below
		// fetches it again. Example: stored "1000", server 1200, so the cache is cleared and
		// "1200" is saved. When json is null the compared value is 0.
		if (TextUtils.isEmpty(time) || member_cover_updatetime != Long.valueOf(time)) {
			// 刷新图片，清空缓存
			ImageLoaderUtils.getInstance().cleanFromCache(head);
			DataUtils.getInstance().savePreferences("headtime", "" + member_cover_updatetime);
			ImageLoaderUtils.getInstance().displayImage(head, iv_head_pic, R.drawable.default_head, true);
		} else {
			ImageLoaderUtils.getInstance().displayImage(head, iv_head_pic, R.drawable.default_head, true);
		}
	}

	private final String BASE_URL2 = "https://www.shop.example/Interfaces/Goods/getRecommondedGoods";

	@Override
	public void httpParams(Map params, Map message) {
		params.put("type", "mine");
		message.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(message, params);
	}

	/**
	 * Returns an empty list for a null response, a non-1 "code" or a JSONException; otherwise Gson
	 * turns the string under data.list into Goods objects.
	 */
	private List<Goods> getList(Object responseObject) {
		List<Goods> list;
		if (responseObject == null) {
			list = new ArrayList<Goods>();
		} else {
			Map map = (Map) responseObject;
			String json = map.get("json").toString();
			try {
				JSONObject body = new JSONObject(json);
				int code = body.getInt("code");
				if (code == 1) {
					JSONObject data = body.getJSONObject("data");
					String lists = data.getString("list");
					Gson gson = new Gson();
					return gson.fromJson(lists, new TypeToken<List<Goods>>() {
					}.getType());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list = new ArrayList<Goods>();
		}
		return list;
	}

	@Override
	public void onRefresh(Object responseObject) {
		// Refresh replaces the whole list with the first page.
		mList = getList(responseObject);
		mGridAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T t) {
		List<Goods> list = getList(t);
		// An empty page tells the base class there is no more data; the page is then appended to
		// what is already shown.
		noMoreData(list.size() == 0);
		mList.addAll(list);
		mGridAdapter.notifyData(mList);
	}

	@Override
	public void refresh() {
		// Hides the top bar; reset shows it again.
		ll_head.setVisibility(View.GONE);
	}

	@Override
	public void reset() {
		ll_head.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();

		// Every entry except settings and service needs a stored member id; without one the login
		// screen opens and the tap is dropped.
		if (id != R.id.ll_setting && id != R.id.rl_service) {
			if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
				intent.setClass(mContext, LoginActivity.class);
				((Activity) mContext).startActivityForResult(intent, 0);
				return;
			}
		}

		switch (v.getId()) {
		case R.id.iv_head_pic:
			intent.setClass(mContext, UserInfoActivity.class);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.ll_setting:
			intent.setClass(mContext, SettingActivity.class);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.ll_concern_goods:
			intent.setClass(mContext, ConcernActivity.class);
			// The "extra" value (0, 1 or 2) tells ConcernActivity which followed entry was tapped:
			// goods, shops or brands.
			intent.putExtra("extra", 0);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.ll_concern_shop:
			intent.setClass(mContext, ConcernActivity.class);
			intent.putExtra("extra", 1);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.ll_concern_brand:
			intent.setClass(mContext, ConcernActivity.class);
			intent.putExtra("extra", 2);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;

		// 我的订单
		case R.id.rl_my_order:
			intent.setClass(mContext, OrderListActivity.class);
			// The order list opens at index 0 from the "my order" row and at 1 to 4 from the four
			// status entries; after-sale uses its own screen instead.
			intent.putExtra("index", 0);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.tv_wait_pay:
			intent.setClass(mContext, OrderListActivity.class);
			intent.putExtra("index", 1);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.tv_wait_send:
			intent.setClass(mContext, OrderListActivity.class);
			intent.putExtra("index", 2);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.tv_wait_take:
			intent.setClass(mContext, OrderListActivity.class);
			intent.putExtra("index", 3);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.tv_wait_comment:
			intent.setClass(mContext, OrderListActivity.class);
			intent.putExtra("index", 4);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		case R.id.tv_after_sale:
			intent.setClass(mContext, OrderRefundActivity.class);
			((Activity) mContext).startActivityForResult(intent, 0);
			break;
		// 购物卡
		case R.id.rl_shopping_card:
			// The flag was set by setViews from "menCard"; it stays at whatever Global holds until
			// a member response has been parsed.
			if (!Global.getInstance().isHasShopingCard()) {
				DialogStyle1 mDialog = new DialogStyle1(mContext, "你还没有购物卡", new DialogListener() {
					@Override
					public void returnActivity(Object obj) {
						Intent intent = new Intent();
						// true leads to the activate screen and anything else to the register
						// screen; the labels set below put "激活" (activate) on the sure button and
						// "注册" (register) on the cancel button.
						if (obj.equals(true)) {
							intent.putExtra("type", "activate");
							intent.setClass(mContext, ShoppingModifyActivity.class);
							mContext.startActivity(intent);
						} else {
							intent.putExtra("type", "register");
							intent.setClass(mContext, ShoppingForgetActivity.class);
							mContext.startActivity(intent);
						}
					}
				});
				TextView tv_cancel = (TextView) mDialog.findViewById(R.id.tv_cancel);
				tv_cancel.setText("注册");
				TextView tv_sure = (TextView) mDialog.findViewById(R.id.tv_sure);
				tv_sure.setText("激活");
			} else {
				intent.setClass(mContext, ShoppingCardActivity.class);
				((Activity) mContext).startActivityForResult(intent, 0);
			}
			break;
		case R.id.rl_voucher:
			intent.setClass(mContext, CouponActivity.class);
			mContext.startActivity(intent);
			break;
		case R.id.rl_score:
			intent.setClass(mContext, ScoreActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_my_mark:
			intent.setClass(mContext, MarkActivity.class);
			mContext.startActivity(intent);
			break;
		case R.id.rl_service:
			intent.setClass(mContext, ServiceActivity.class);
			mContext.startActivity(intent);
			break;
		}
	}

	@Override
	public void onScrollY(View view, int y) {
		// Measured height is only known after layout, so the background is sized to the top bar on
		// the first scroll event and its minimum height is updated on every event.
		if (isFirst) {
			isFirst = false;
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					ll_head.getMeasuredHeight());
			iv_head_bg.setLayoutParams(param);
		}
		iv_head_bg.setMinimumHeight(ll_head.getMeasuredHeight());
		// Alpha follows y clamped to 0 to 255: y = -10 gives 0, y = 100 gives 100, y = 300 gives
		// 255.
		if (y < 0) {
			iv_head_bg.setImageAlpha(0);
			iv_head_shadow.setImageAlpha(0);
		} else if (y >= 0 && y < 255) {
			iv_head_bg.setImageAlpha(y);
			iv_head_shadow.setImageAlpha(y);
		} else {
			iv_head_bg.setImageAlpha(255);
			iv_head_shadow.setImageAlpha(255);
		}

		// Icons switch only when y crosses 128. For example, scrolling from 50 to 130 switches to
		// dark icons and shows the title, 200 then changes nothing, and returning to 100 restores
		// the white icons and hides the title.
		if (y < 128 && blackFlag) {
			blackFlag = false;
			whiteFlag = true;
			iv_setting.setImageResource(R.drawable.icon_setting_white);
			iv_message.setImageResource(R.drawable.message_white);
			iv_message_hint.setImageResource(R.drawable.point_white_8dp);
			tv_title.setVisibility(View.INVISIBLE);
		} else if (y >= 128 && whiteFlag) {
			blackFlag = true;
			whiteFlag = false;
			iv_setting.setImageResource(R.drawable.icon_setting);
			iv_message.setImageResource(R.drawable.message_black);
			iv_message_hint.setImageResource(R.drawable.point_red_8dp);
			tv_title.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A count of "0" hides the badge with INVISIBLE, which keeps its layout space; any other
	 * string is shown as given.
	 */
	private void setOrderNum(TextView view, String num) {
		if (num.equals("0")) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setText(num);
			view.setVisibility(View.VISIBLE);
		}
	}
}
