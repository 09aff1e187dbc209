/*
 * Shows one order's details and lets the user act on it. The order number comes in as the "extra"
 * intent string, and httpParamsInit sends it with the stored member id to the order-detail
 * endpoint. httpResponseInit parses the reply: it fills the header, stores mOrder and mList, and
 * then calls setView. setView fills the footer totals, starts a one-second countdown for unpaid
 * orders and shows the buttons for the order's numeric status. onClick either opens other screens
 * or calls httpRequest and httpRequestAgain, whose replies go to mResponseListener and
 * mAgainListener. mOrder is set only by the detail reply, so every handler that reads it needs
 * that reply first.
 */
package com.torrelix.mall.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.AgainBuyDialog;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.OrderCancelDialog;
import com.torrelix.mall.weight.TaxDetailsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves the header, footer and bottom buttons by switching on the view id.
 */
public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener{

	private final String TAG = getClass().getSimpleName();
	/**
	 * BASE_URL loads the details, and BASE_URL2 performs the cancel, delivery and delete
	 * operations chosen by the "type" parameter. BASE_URL3 checks a re-buy of the whole order, and
	 * BASE_URL4 is requested only after the user confirms the dialog shown for code 400.
	 */
	private final String BASE_URL = "https://www.shop.example/Interfaces/Order/orderDetail";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/Order/orderOperate";
	private final String BASE_URL3 = "https://www.shop.example/Interfaces/Order/checkBuyAgain";
	private final String BASE_URL4 = "https://www.shop.example/Interfaces/Order/orderTbCart";

	private Context mContext;
	private ListView mListView;
	private CommonAdapter mAdapter;

	private View mHeadView;
	private TextView tv_shop;
	private TextView tv_warehouse;
	private LinearLayout ll_logistics;
	private TextView tv_logistics;
	private TextView tv_time;
	private View mFootView;
	private TextView tv_order_cancel;
	private TextView tv_pay;
	private TextView tv_order_delivery;
	private TextView tv_order_comment;
	private TextView tv_order_refund;
	private TextView tv_order_delete;
	private TextView tv_order_refund_result;
	private TextView tv_again;
	private TextView tv_order_sn;
	private TextView tv_copy;

	private List<Goods> mList;
	private Order mOrder;
	private String mOrderSn;
	private LayoutInflater mInflater;
	/**
	 * These are filled only when the order tax is above zero; otherwise they keep their initial 0
	 * and the tax dialog receives zeros.
	 */
	private float mGoodsTax;
	private float mFreightTax;

	private ImageView iv_tax_hint;
	/**
	 * mTime holds the seconds left before an unpaid order closes. The timer thread lowers it and
	 * mHandler displays it.
	 */
	private Timer mTimer;
	private long mTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_order_details , R.string.text_order_details);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread from posting to mHandler after the screen is destroyed. mTimer is
		// null when no countdown was started.
		if (mTimer != null)
			mTimer.cancel();
	}

	@Override
	protected void initUI() {
		super.initUI();

		// 初始化变量
		mContext = this;
		// This order number is read only by httpParamsInit for the detail request.
		mOrderSn = getIntent().getStringExtra("extra");
		mInflater = LayoutInflater.from(this);

		// 实例化商品适配器
		mList = new ArrayList<Goods>();
		mListView = (ListView) findViewById(R.id.lv_listview);
		// Binds each Goods item to a row. The list it shows is replaced through notifyData once
		// the detail reply arrives.
		mAdapter = new CommonAdapter<Goods>(this, mList, R.layout.item_order_goods){

			@Override
			public void convert(ViewHolder holder, Goods g, int position) {

				// 设置商品图片
				String imageUrl = "https://cdn.shop.example/uploads/goods/s/" + g.getCover();
				holder.setImageByUrl(R.id.iv_image, imageUrl);

				// 设置商品名称
				String name = g.getGoods_name();
				// buy_zeng is expected to hold two comma-separated counts. For example, "3,1"
				// shows the name followed by a red "(买3赠1)".
				if(!TextUtils.isEmpty(g.getBuy_zeng())){
					String[] num = g.getBuy_zeng().split(",");
					holder.setText(R.id.tv_name, Html.fromHtml(name + "&nbsp;"
							+ "&nbsp;<font color=\"#ca1626\">(买" + num[0] + "赠" + num[1] +")</font>"));
				}else{
					holder.setText(R.id.tv_name, name);
				}

				// 设置商品价格
				holder.setTextObsolete(R.id.tv_old_price);
				// The discount price applies only when it parses above zero. For example,
				// goods_price "100" with discount_price "89.5" shows ￥100 as the old price and
				// float45(89.5) as the price. "0" or empty hides the old price.
				if(!TextUtils.isEmpty(g.getDiscount_price())&&Float.valueOf(g.getDiscount_price()) > 0){
					holder.setVisible(R.id.tv_old_price, View.VISIBLE);
					holder.setText(R.id.tv_old_price,
							"￥" + g.getGoods_price());
					holder.setText(R.id.tv_price,
							"￥" + StringUtils.float45(Float.valueOf(g.getDiscount_price())));
				}else{
					holder.setVisible(R.id.tv_old_price, View.GONE);
					holder.setText(R.id.tv_price,
							"￥" + g.getGoods_price());
				}

				// 设置商品数量
				holder.setText(R.id.tv_num, "x" + g.getGoods_num());

				// 设置评价按钮
				if(g.getIs_to_pursue() == 1){
					holder.setVisible(R.id.tv_comment, View.VISIBLE);
				}else{
					holder.setVisible(R.id.tv_comment, View.INVISIBLE);
				}

				// The goods id is captured per row, so the click opens the review for this item
				// even when the holder is reused.
				final String id = g.getGoods_id();
				holder.setOnClickListener(R.id.tv_comment, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, CommentAfterActivity.class);
						intent.putExtra("order_sn", mOrder.getOrder_sn());
						intent.putExtra("goods_id", id);
						startActivityForResult(intent, 0);
					}
				});
			}
		};

		// The views are inflated against mListView without attaching them, so they get list layout
		// params but are added only by addHeaderView and addFooterView. Both are added before
		// setAdapter, which older platform versions require.
		mHeadView = mInflater.inflate(R.layout.layout_order_details_head, mListView, false);
		mListView.addHeaderView(mHeadView);
		mFootView = mInflater.inflate(R.layout.layout_order_details_foot, mListView, false);
		mListView.addFooterView(mFootView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header sits at position 0, goods at 1 to mList.size(), and the footer after
				// them. With 3 goods, positions 1–3 open a goods page, while 0 and 4 do nothing.
				// The minus 1 maps a position to its mList index.
				if(position >= 1 && position < mList.size() + 1){
					Intent intent = new Intent(mContext, GoodsActivity.class);
					intent.putExtra("id", mList.get(position - 1).getGoods_id());
					mContext.startActivity(intent);
				}
			}

		});
	}

	/**
	 * Requires mOrder and mList from the detail reply, and getGoodsTax reads mList. It looks up
	 * every view again on each call.
	 */
	private void setView() {

		// 设置店铺和仓库
		tv_shop = (TextView) mHeadView.findViewById(R.id.tv_shop);
		tv_shop.setText(mOrder.getShop_name());
		tv_warehouse = (TextView) mHeadView.findViewById(R.id.tv_warehouse);
		tv_warehouse.setText(mOrder.getWare_name());

		// 设置自动关闭
		tv_time = (TextView) findViewById(R.id.tv_time);
		// Only status "1" (unpaid) starts the countdown. With expire_time 1800, the first tick
		// runs at once and posts 1799, then one less each second. The remaining time travels to
		// mHandler as the message's what value.
		if(mOrder.getStatus().equals("1")){
			tv_time.setVisibility(View.VISIBLE);
			mTime = mOrder.getExpire_time();
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// This runs on the Timer thread, so the text change is handed to mHandler
					// rather than made here.
					mTime--;
					mHandler.sendEmptyMessage((int)mTime);
				}

			}, 0, 1000);
		}

		// 设置订单状态
		TextView tv_order_stata = (TextView) findViewById(R.id.tv_order_stata);
		// The string status is parsed to an int. Codes that getStatus does not list show the
		// closed label.
		tv_order_stata.setText(getStatus(Integer.valueOf(mOrder.getStatus())));

		// 设置订单金额
		TextView tv_price = (TextView) mFootView.findViewById(R.id.tv_price);
		tv_price.setText("¥" + StringUtils.float45(Float.valueOf(mOrder.getGoods_amount())));
		TextView tv_coupon = (TextView) mFootView.findViewById(R.id.tv_coupon);
		tv_coupon.setText("-¥" + mOrder.getCoupon_value());
		TextView tv_freight = (TextView) mFootView.findViewById(R.id.tv_freight);
		tv_freight.setText("¥" + mOrder.getFreight());
		TextView tv_tax = (TextView) mFootView.findViewById(R.id.tv_tax);
		tv_tax.setText("¥" + StringUtils.float45(Float.valueOf(mOrder.getTax())));
		TextView tv_amount = (TextView) mFootView.findViewById(R.id.tv_amount);
		tv_amount.setText("¥" + mOrder.getOrder_amount());
		LinearLayout ll_activity = (LinearLayout) mFootView.findViewById(R.id.ll_activity);
		TextView tv_activity = (TextView) mFootView.findViewById(R.id.tv_activity);
		// The activity row appears only when order_discount is above zero. For example, "5" shows
		// "-¥" followed by float45(5).
		float discount = Float.valueOf(mOrder.getOrder_discount());
		if(discount  > 0 ){
			ll_activity.setVisibility(View.VISIBLE);
			tv_activity.setText("-¥" + StringUtils.float45(discount));
		}

		// 设置订单编号
		tv_order_sn = (TextView) mFootView.findViewById(R.id.tv_order_sn);
		tv_order_sn.setText(mOrder.getOrder_sn());
		tv_copy = (TextView) mFootView.findViewById(R.id.tv_copy);
		tv_copy.setOnClickListener(this);

		// 设置税费提示
		iv_tax_hint = (ImageView) mFootView.findViewById(R.id.iv_tax_hint);
		iv_tax_hint.setOnClickListener(this);
		// Goods tax is summed from the items, and freight tax is the absolute remainder. For
		// example, tax 12 with goods tax 10 gives freight tax 2.
		float tax = Float.valueOf(mOrder.getTax());
		if(tax > 0){
			iv_tax_hint.setVisibility(View.VISIBLE);
			mGoodsTax = getGoodsTax();
			mFreightTax = Math.abs(tax - mGoodsTax);
		}

		// 设置物流
		ll_logistics = (LinearLayout) findViewById(R.id.ll_logistics);
		ll_logistics.setOnClickListener(this);
		tv_logistics = (TextView) findViewById(R.id.tv_logistics);
		tv_logistics.setOnClickListener(this);

		// 设置按钮
		tv_order_cancel = (TextView) findViewById(R.id.tv_order_cancel);
		tv_order_cancel.setOnClickListener(this);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
		tv_pay.setOnClickListener(this);
		tv_order_delivery = (TextView) findViewById(R.id.tv_order_delivery);
		tv_order_delivery.setOnClickListener(this);
		tv_order_comment = (TextView) findViewById(R.id.tv_order_comment);
		tv_order_comment.setOnClickListener(this);
		tv_order_refund = (TextView) findViewById(R.id.tv_order_refund);
		tv_order_refund.setOnClickListener(this);
		tv_order_delete = (TextView) findViewById(R.id.tv_order_delete);
		tv_order_delete.setOnClickListener(this);
		tv_order_refund_result = (TextView) findViewById(R.id.tv_order_refund_result);
		tv_order_refund_result.setOnClickListener(this);
		tv_again = (TextView) findViewById(R.id.tv_again);
		tv_again.setOnClickListener(this);

		// setButton only makes buttons visible; the others keep the visibility the layouts give
		// them.
		setButton(Integer.valueOf(mOrder.getStatus()));
	}

	/**
	 * Maps a status code to its label. Code 60 marks an amount mismatch, and any unlisted code
	 * gets the same label as 0.
	 */
	private String getStatus(int status) {
		String result;
		switch (status) {
		case 0:
			result = "订单已关闭";
			break;
		case 1:
			result = "等待买家付款";
			break;
		case 2:
			result = "待发货";
			break;
		case 3:
			result = "待收货";
			break;
		case 4:
			result = "待评价";
			break;
		case 5:
			result = "已完成";
			break;
		case 6:
			result = "待售后";
			break;
		case 60:
			result = "金额不一致";
			break;
		default:
			result = "订单已关闭";
			break;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void httpParamsInit(Map params, Map map) {
		params.put("order_sn", mOrderSn);
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> void httpResponseInit(T response) {
		String json;
		Map<String, Object> tempMap = (Map<String, Object>) response;
		json = tempMap.get("json").toString();
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.getInt("code") == 1) {
				JSONObject temp = obj.getJSONObject("data");
				JSONObject logistics = temp.getJSONObject("order_log");
				// 设置物流信息
				TextView tv_logistics = (TextView) mHeadView.findViewById(R.id.tv_logistics);
				tv_logistics.setText(logistics.getString("message"));
				TextView tv_time = (TextView) mHeadView.findViewById(R.id.tv_time);
				// The time arrives as a numeric string; it is parsed to a long before
				// TimeUtils.getStrTime2 formats it.
				tv_time.setText(TimeUtils.getStrTime2(
						Long.valueOf(logistics.getString("time"))));
				// 设置地址信息
				JSONObject address = temp.getJSONObject("order_address");
				TextView tv_name = (TextView) mHeadView.findViewById(R.id.tv_name);
				tv_name.setText(address.getString("truename"));
				TextView tv_phone = (TextView) mHeadView.findViewById(R.id.tv_phone);
				tv_phone.setText(address.getString("phone"));
				TextView tv_address = (TextView) mHeadView.findViewById(R.id.tv_address);
				tv_address.setText(address.getString("area_info") + " "
						+ address.getString("address"));
				LinearLayout ll_logistics = (LinearLayout) mHeadView.findViewById(R.id.ll_logistics);
				// The header's logistics row shares the onClick case that opens LogisticsActivity.
				ll_logistics.setOnClickListener(this);
				Gson gson = new Gson();
				// 设置订单信息
				mOrder = gson.fromJson(temp.getString("order"), Order.class);
				// 设置商品信息
				mList = gson.fromJson(temp.getString("order_goods"), new TypeToken<List<Goods>>() {
				}.getType());
				// The field now points to the new list. onItemClick and getGoodsTax read mList, so
				// it must be the same list the adapter is given.
				mAdapter.notifyData(mList);
				// 设置视图
				setView();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		// This one Intent is used only by the cases that open another screen.
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.tv_order_cancel:
			new OrderCancelDialog(mContext, new DialogListener() {

				@Override
				public void returnActivity(Object object) {
					// The cancel dialog returns the reason, and its toString is sent as the
					// "reason" parameter.
					httpRequest(mOrder, "cancel", object.toString());
				}
			});
			break;
		case R.id.tv_pay:
			intent.setClass(mContext, PaymentActivity.class);
			intent.putExtra("extra", mOrder.getOrder_sn());
			startActivity(intent);
			break;
		case R.id.tv_order_delivery:
			new DialogStyle1(mContext, "是否确认收货？", new DialogListener() {

				@Override
				public void returnActivity(Object object) {
					// DialogStyle1 returns a Boolean, and only true (confirmed) sends the request.
					if((Boolean)object){
						httpRequest(mOrder, "delivery", null);
					}
				}
			});
			break;
		case R.id.tv_order_comment:
			intent.setClass(mContext, CommentActivity.class);
			intent.putExtra("extra", mOrder);
			startActivity(intent);
			break;
		case R.id.tv_order_refund:
			intent.setClass(mContext, RefundActivity.class);
			intent.putExtra("extra", mOrder);
			startActivity(intent);
			break;
		case R.id.tv_order_delete:
			new DialogStyle1(mContext, "确定删除该订单？", new DialogListener() {

				@Override
				public void returnActivity(Object object) {
					if((Boolean)object){
						httpRequest(mOrder, "delete", null);
					}
				}
			});
			break;
		case R.id.tv_order_refund_result:
			intent.setClass(mContext, RefundResultActivity.class);
			intent.putExtra("extra", mOrder);
			startActivity(intent);
			break;
		case R.id.tv_again:
			// true sends the first check to BASE_URL3 for the whole order.
			httpRequestAgain(mOrder, true);
			break;
		case R.id.iv_tax_hint:
			// Shows the split stored by setView; both values are 0 when the order tax was not
			// above zero.
			new TaxDetailsDialog(mContext, mGoodsTax, mFreightTax);
			break;
		case R.id.tv_copy:
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies the order number text shown in the footer.
			ClipData mClipData = ClipData.newPlainText("Label",tv_order_sn.getText().toString());
			cm.setPrimaryClip(mClipData);
			Toast.makeText(this, "订单号已复制到剪贴板", Toast.LENGTH_LONG).show();
			break;
		case R.id.ll_logistics:
		case R.id.tv_logistics:
			intent.setClass(this, LogisticsActivity.class);
			intent.putExtra("extra", mOrder.getOrder_sn());
			startActivity(intent);
			break;
		}
	}

	/**
	 * Each case matches a getStatus code, and the comments list the buttons shown for it. Code 60
	 * and unknown codes show no buttons.
	 */
	private void setButton(int index) {

		switch (index) {
		case 0:
			// 订单已关闭按钮：删除
			tv_order_delete.setVisibility(View.VISIBLE);
			break;
		case 1:
			// 等待买家付款按钮：立即支付、取消订单
			tv_pay.setVisibility(View.VISIBLE);
			tv_order_cancel.setVisibility(View.VISIBLE);
			break;
		case 2:
			// 待发货按钮：退款、再次购买
			tv_order_refund.setVisibility(View.VISIBLE);
			tv_again.setVisibility(View.VISIBLE);
			break;
		case 3:
			// 待收货按钮：查看物流、退款、确认收货、再次购买
			tv_logistics.setVisibility(View.VISIBLE);
			tv_order_refund.setVisibility(View.VISIBLE);
			tv_order_delivery.setVisibility(View.VISIBLE);
			tv_again.setVisibility(View.VISIBLE);
			break;
		case 4:
			// 待评价按钮：查看物流、评价、再次购买
			tv_logistics.setVisibility(View.VISIBLE);
			tv_order_comment.setVisibility(View.VISIBLE);
			tv_again.setVisibility(View.VISIBLE);
			break;
		case 5:
			// 已完成按钮：查看物流、删除、再次购买
			tv_logistics.setVisibility(View.VISIBLE);
			tv_order_delete.setVisibility(View.VISIBLE);
			tv_again.setVisibility(View.VISIBLE);
			break;
		case 6:
			// 待售后按钮：退款详情
			tv_order_refund_result.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * type is "cancel", "delivery" or "delete", and reason is sent only when non-empty. type also
	 * goes into map, and mResponseListener reads a "type" entry from the response map to recognise
	 * delivery.
	 */
	private void httpRequest(Order order, String type, String reason) {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();

		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("order_id", order.getId());
		params.put("order_sn", order.getOrder_sn());
		params.put("type", type);

		if (!TextUtils.isEmpty(reason)) {
			params.put("reason", reason);
		}

		map.put("listener", mResponseListener);
		map.put("context", mContext);
		map.put("url", BASE_URL2);
		map.put("type", type);

		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * all picks the endpoint: true checks the whole order, and false follows a confirmed
	 * AgainBuyDialog.
	 */
	private void httpRequestAgain(Order order, boolean all) {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();

		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("order_sn", order.getOrder_sn());

		map.put("listener", mAgainListener);
		map.put("context", mContext);
		if (all) {
			map.put("url", BASE_URL3);
		} else {
			map.put("url", BASE_URL4);
		}

		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * On code 1 the screen closes with RESULT_OK and the launching intent. After a delivery,
	 * "index" 4 is added, the same code getStatus labels as awaiting review. Other codes leave the
	 * screen open.
	 */
	ResponseListener mResponseListener = new ResponseListener() {

		@Override
		public void onResponse(Object response) {
			String json;
			if (response != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> tempMap = (Map<String, Object>) response;
				json = tempMap.get("json").toString();
				try {
					JSONObject obj = new JSONObject(json);
					if (obj.getInt("code") == 1) {
						Intent intent = getIntent();
						if(tempMap.get("type").toString().equals("delivery")){
							intent.putExtra("index", 4);
						}
						setResult(RESULT_OK, intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Code 200 opens the cart with the returned type and goods_ids, and code 1 opens it with no
	 * extras. Code 400 lists the returned goods in AgainBuyDialog, and confirming sends
	 * httpRequestAgain with all false. Any other code shows an out-of-stock toast.
	 */
	ResponseListener mAgainListener = new ResponseListener() {

		@Override
		public void onResponse(Object response) {
			String json;
			if (response != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> tempMap = (Map<String, Object>) response;
				json = tempMap.get("json").toString();
				try {
					JSONObject obj = new JSONObject(json);
					Intent intent = new Intent(mContext, CartActivity.class);
					if (obj.getInt("code") == 200) {
						JSONObject jsonObj = obj.getJSONObject("data");
						intent.putExtra("type", jsonObj.getString("type"));
						intent.putExtra("goods_ids", jsonObj.getString("goods_ids"));
						mContext.startActivity(intent);
					}else if(obj.getInt("code") == 1){
						mContext.startActivity(intent);
					}else if(obj.getInt("code") == 400){
						JSONObject jsonObj = obj.getJSONObject("data");
						intent.putExtra("type", jsonObj.getString("type"));
						intent.putExtra("goods_ids", jsonObj.getString("goods_ids"));

						Gson gson = new Gson();
						List<Goods> list = gson.fromJson(jsonObj.getString("goods"), new TypeToken<List<Goods>>() {}.getType());
						new AgainBuyDialog(mContext, list, new DialogListener() {

							@Override
							public void returnActivity(Object object) {
								if((Boolean)object){
									httpRequestAgain(mOrder, false);
								}
							}

						});
					}else{
						ToastUtils.getInstance().showToast(mContext, "库存不足，加入商品失败", Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Sums price × quantity × taxs / 100 over mList. For example, price "50", quantity "2" and
	 * taxs 10 give 50 × 2 × 10 / 100 = 10.
	 */
	private float getGoodsTax(){
		float goods_tax = 0.0f;
		float goods_price;
		for(Goods g : mList){
			goods_price = Float.valueOf(g.getGoods_price()) * Integer.valueOf(g.getGoods_num());
			goods_tax += g.getTaxs() * goods_price / 100;
		}
		return goods_tax;
	}

	@Override
	public void exit() {
		String type = getIntent().getStringExtra("type");
		if (!TextUtils.isEmpty(type)) {
			setResult(RESULT_OK, getIntent());
		} else {
			Intent intent = getIntent();
			intent.setClass(mContext, OrderListActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Declared as a field, this handler is built on the main thread and runs handleMessage there.
	 * The what value holds seconds, and multiplying by 1000 gives getExpire milliseconds: 1799
	 * becomes 1799000.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tv_time.setText("剩 " + TimeUtils.getExpire(msg.what * 1000) + " 自动关闭");
		}

	};
}
