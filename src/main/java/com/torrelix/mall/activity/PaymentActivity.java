/*
 * Shows the payment screen for the order number passed in the "extra" intent extra. It fetches the
 * matching orders and their expiry time, counts the expiry down once a second in the list header,
 * and lets the user pick one of three payment types there. Tapping a row's pay button sends a pay
 * request through MessageHandler with mResponseListener attached. Depending on the request type,
 * that listener hands the returned pay_info to Alipay, builds a WeChat PayReq from it, or opens
 * CompleteActivity. mType, the three checkboxes, mFlag, mDialog and the card credentials are
 * fields shared between the click handlers, httpRequest and the listener.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.alipay.Alipay;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Global;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.CardDialog;
import com.torrelix.mall.weight.PayCancelDialog;
import com.torrelix.mall.weight.WxpayWaitDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private LinearLayout ll_alipay, ll_wxpay,ll_cardpay;
	private TextView tv_time;
	private CheckBox cb_alipay, cb_wxpay,cb_cardpay;
	private String mAccounts,mPassword;
	
	private ListView mListView;
	private View mHeadView;
	private CommonAdapter mAdapter;
	private List<Order> mList;
	private WxpayWaitDialog mDialog;
	
	private String mOrder_sn;
	/**
	 * Sent as "type" and echoed in the request map; onClick switches it among "alipay", "wxpay"
	 * and "mlmgpay".
	 */
	private String mType = "alipay";// 默认为支付宝支付
	/**
	 * Cleared before a non-card pay request and set back at the start of every response, so at
	 * most one such request is pending; the card path does not check it.
	 */
	private boolean mFlag = true;
	
	private final String BASE_URL="https://www.shop.example/Interfaces/Payment/pay";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/Order/orderPay";
	ResponseListener mResponseListener=new ResponseListener() {
		
		@Override
		public void onResponse(Object object) {
			// Reset before any parsing, so a failed or empty response also re-enables the pay
			// button.
			mFlag=true;
			if(object!=null){
				JSONObject jsonObject =null;
				String json=((Map)object).get("json").toString();
				String pay_info=null;
				try {
					jsonObject = new JSONObject(json);
					Object code = jsonObject.get("code");
					// equals compares against the Integer 1, so a code parsed as the string "1"
					// goes to the error branch.
					if(code.equals(1)){
						
						pay_info= jsonObject.get("pay_info").toString();
					}else{
						// Closes the WeChat wait dialog opened in the row click, if one was
						// created.
						if(mDialog!=null){
							mDialog.dismiss();
							mDialog=null;
						}
						ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
						return ;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(mDialog!=null){
						mDialog.dismiss();
						mDialog=null;
					}
					return ;
				}
				// The branch follows the type sent with the request; order_sn is the row's number sent with it.
				String order_sn = ((Map)object).get("order_sn").toString();
				if ("alipay".equals(((Map)object).get("type"))) {
					Alipay.getInstance().pay((Activity)mContext, pay_info, order_sn, 1);

				} else if ("wxpay".equals(((Map)object).get("type"))) {
					Global.getInstance().setPayType(1, order_sn, mContext);
					IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false);
					PayReq req = new PayReq();
					
					
					
					try {
						// pay_info is itself a JSON string; a missing key throws before sendReq,
						// so no request reaches the WeChat SDK.
						JSONObject jsonObject2 =  new JSONObject(pay_info);
						req.appId = jsonObject2.getString("appid");
						req.partnerId = jsonObject2.getString("partnerid");
						req.prepayId = jsonObject2.getString("prepayid");
						req.nonceStr = jsonObject2.getString("noncestr");
						req.timeStamp = jsonObject2.getString("timestamp");
						req.packageValue = jsonObject2.getString("package");
						req.sign =  jsonObject2.getString("sign");
						req.extData	= "app data";
						api.sendReq(req);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any other type, here the card payment, is treated as finished: it opens
					// CompleteActivity with the order number and closes this screen.
					Intent intent = new Intent(mContext, CompleteActivity.class);
					intent.putExtra("extra", order_sn);
					startActivity(intent);
					finish();
				}
			}
		}
	};
	private Timer mTimer;
	private long mTime;
	/**
	 * Runs on the thread that created it, which is the UI thread, so the timer thread can update
	 * tv_time through it. msg.what carries the remaining seconds, for example 90 becomes 90000 ms
	 * for TimeUtils.getExpire.
	 */
	Handler mHandler=new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tv_time.setText(TimeUtils.getExpire(msg.what*1000));
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_payment, R.string.text_payment);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;
		mOrder_sn = getIntent().getStringExtra("extra");
		
		mList = new ArrayList<Order>();
		// Each row shows one order and owns its pay button; the click reads the header checkboxes
		// at the moment it is tapped.
		mAdapter = new CommonAdapter<Order>(this, mList, R.layout.item_payment) {

			@Override
			public void convert(ViewHolder holder, final Order item, int position) {
				holder.setText(R.id.tv_order_sn, "订单号："+item.getOrder_sn());
				holder.setText(R.id.tv_time, TimeUtils.getStrTime2(Long.valueOf(item.getAdd_time())));
				holder.setText(R.id.tv_amount, "金额：¥"+item.getOrder_amount());
				holder.setOnClickListener(R.id.tv_apply, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(cb_cardpay.isChecked()){//购物卡
							if (item.getCiq_type().equals("10")){//重庆保税仓不支持
								ToastUtils.getInstance().showToast(mContext, "重庆保税仓商品暂不支持购物卡支付,请更换支付方式", Toast.LENGTH_SHORT);
							}else{
								// The dialog returns a map with "accounts" and "password". These
								// are stored in fields because httpRequest reads them whenever
								// cb_cardpay is checked.
								new CardDialog(mContext, item.getOrder_sn(), item.getOrder_amount(), new DialogListener() {
									
									@Override
									public void returnActivity(Object object) {
										Map<String,Object> map = (Map<String, Object>) object;
										Object accounts=map.get("accounts");
										mAccounts=accounts.toString();
										Object pwd=map.get("password");
										mPassword=pwd.toString();
										httpRequest(item.getOrder_sn());
									}
								});
								
							}
						}else{
							if(cb_wxpay.isChecked()){
								// Created before the request so the listener or onNewIntent can
								// dismiss it.
								mDialog = new WxpayWaitDialog(mContext);
							}
							if(mFlag){
								mFlag=false;
								httpRequest(item.getOrder_sn());
							}
						}
						
					}
				});
			}
		};
		
		mListView = (ListView) findViewById(R.id.lv_listview);
		// Inflated against the list without attaching it, so addHeaderView gets correct layout
		// params; the header views are then looked up on mHeadView, not the activity.
		mHeadView = LayoutInflater.from(this).inflate(R.layout.layout_payment_head, mListView, false);
		mListView.addHeaderView(mHeadView);
		mListView.setAdapter(mAdapter);

		ll_alipay = (LinearLayout) mHeadView.findViewById(R.id.ll_alipay);
		ll_alipay.setOnClickListener(this);
		ll_wxpay = (LinearLayout) mHeadView.findViewById(R.id.ll_wxpay);
		ll_wxpay.setOnClickListener(this);
		ll_cardpay=(LinearLayout) mHeadView.findViewById(R.id.ll_cardpay);
		ll_cardpay.setOnClickListener(this);
		cb_alipay = (CheckBox) mHeadView.findViewById(R.id.cb_alipay);
		cb_wxpay = (CheckBox) mHeadView.findViewById(R.id.cb_wxpay);
		cb_cardpay=(CheckBox) mHeadView.findViewById(R.id.cb_cardpay);
		tv_time = (TextView) mHeadView.findViewById(R.id.tv_time);
		
		MainProxyActivity.getInstance().refreshHint();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_alipay:
			mType = "alipay";
			cb_alipay.setChecked(true);
			cb_wxpay.setChecked(false);
			cb_cardpay.setChecked(false);
			break;
		case R.id.ll_wxpay:
			mType = "wxpay";
			cb_alipay.setChecked(false);
			cb_wxpay.setChecked(true);
			cb_cardpay.setChecked(false);
			break;
		case R.id.ll_cardpay:
			mType = "mlmgpay";
			cb_alipay.setChecked(false);
			cb_wxpay.setChecked(false);
			cb_cardpay.setChecked(true);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog=null;
		}
	}

	/**
	 * 支付
	 */
	private void httpRequest(String order_sn) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("order_sn", order_sn);
		params.put("type", mType);
		// Card account and password are added only for card payment, using the values the
		// CardDialog stored.
		if(cb_cardpay.isChecked()){
			params.put("account", mAccounts);
			params.put("password", mPassword);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mResponseListener);
		map.put("type", mType);
		map.put("order_sn", order_sn);
		map.put("url", BASE_URL);
		map.put("context", this);
		MessageHandler.getInstance().submit(map, params);
	}
	
	@Override
	protected void httpParamsInit(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("order_sn", mOrder_sn);
		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);
	}
	
	@Override
	protected <T> void httpResponseInit(T t) {
		String json=((Map)t).get("json").toString();
		try {
			JSONObject object = new JSONObject(json);
			int code = object.getInt("code");
			if (code == 1) {
				JSONObject data = object.getJSONObject("data");
				// The timer fires at once and then every 1000 ms, decrementing before each send,
				// so an expire_time of 600 first shows 599. The long is cast to int for msg.what.
				mTime = data.getLong("expire_time");
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						mTime--;
						mHandler.sendEmptyMessage((int)mTime);
					}
				}, 0, 1000);
				Gson gson = new Gson();
				// The parsed list replaces mList and is handed to the adapter with notifyData.
				mList = gson.fromJson(data.getString("order"), new TypeToken<List<Order>>(){}.getType());
				mAdapter.notifyData(mList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when the order list never loaded; cancelling stops the countdown messages after the
		// screen is gone.
		if(mTimer!=null){
			mTimer.cancel();
		}
	}
	@Override
	public void exit() {
		new PayCancelDialog(mContext, new DialogListener() {
			
			@Override
			public void returnActivity(Object object) {
				Intent intent = new Intent(mContext, OrderListActivity.class);
				intent.putExtra("index", 1);
				startActivity(intent);
				finish();
			}
		});
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
