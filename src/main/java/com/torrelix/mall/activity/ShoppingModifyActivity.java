/*
 * Activates a shopping card or replaces an existing card number, chosen by the "type" extra:
 * "activate" gives the activation title, SMS type and endpoint, and anything else gives the modify
 * versions. While the screen lives, a Timer checks the card-number field every 100 ms and sends a
 * visibility value through mHandler so the activation-code row shows only for numbers starting
 * with "66". onClick validates the form, and httpRequest submits it through MessageHandler. A
 * reply with code 1 marks the user as holding a card, returns RESULT_OK to the caller and closes
 * the screen.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CaptchaUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Global;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingModifyActivity extends BaseActivity implements View.OnClickListener{
	
	private Context mContext;
	private final String TAG = getClass().getSimpleName();

	private String mType;
	private String mOldCardNum;
	/**
	 * Activation type by default; onCreate switches it to the reset type for any type other than
	 * "activate", including a missing one.
	 */
	private int SMS_TYPE = Constants.CAPTCHA_CARD_ACTIVITY;
	private EditText et_card_num, et_phone, et_validate, et_nonce_str;
	private TextView tv_captcha, tv_apply;
	private CaptchaUtils mUtil;
	private LinearLayout ll_nonce_str;
	private String mCardNum, mPhone, mValidata, mNonceStr;

	/**
	 * Written by the timer thread on every tick and again by onClick; httpRequest reads it to
	 * decide whether "nonce_str" is sent.
	 */
	private boolean isShow = false;
	
	private final String BASE_URL = "https://www.shop.example/Interfaces/My/modifyMycard";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/My/activeMycard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mType = getIntent().getStringExtra("type");
		if (mType != null && mType.equals("activate")) {
			super.onCreate(savedInstanceState, R.layout.activity_shopping_modify, R.string.text_shopping_activate);
		} else {
			SMS_TYPE = Constants.CAPTCHA_CARD_RESET;
			super.onCreate(savedInstanceState, R.layout.activity_shopping_modify, R.string.text_shopping_modify);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the polling task; the null check covers a destroy that happens before initUI
		// created the timer.
		super.onDestroy();
		if(mTimer != null){
			mTimer.cancel();
		}
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		// The card number being replaced, sent as "oldaccount" next to the new number.
		mOldCardNum = getIntent().getStringExtra("extra");
		mContext = this;
		
		et_card_num = (EditText) findViewById(R.id.et_card_num);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_validate = (EditText) findViewById(R.id.et_validate);
		et_nonce_str = (EditText) findViewById(R.id.et_nonce_str);
		
		tv_captcha = (TextView) findViewById(R.id.tv_captcha);
		tv_captcha.setOnClickListener(this);
		tv_captcha.setTag("0");
		
		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
		
		ll_nonce_str = (LinearLayout) findViewById(R.id.ll_nonce_str);
		
		// The button text is replaced only when a type other than "activate" is given; with no
		// type, the layout's own text stays.
		if (mType != null && !mType.equals("activate")) {
			tv_apply.setText("提交");
		}
		
		mUtil = new CaptchaUtils();
		
		// Cards starting with "66" need an activation code
		mTimer = new Timer();  
	    // The first check runs after 100 ms and then every 100 ms on the Timer's own thread, so
	    // the row is changed through mHandler and not directly; e.g. "6612" sends VISIBLE, while
	    // "6" sends GONE because it is shorter than two characters.
	    mTimer.schedule(new TimerTask() {  
	          
	        @Override  
	        public void run() {
	        	String cardNum = et_card_num.getText().toString();
	        	if (TextUtils.isEmpty(cardNum) || cardNum.length() < 2 || !"66".equals(cardNum.substring(0, 2))) {
	        		isShow = false;
	        		mHandler.sendEmptyMessage(View.GONE);
	        	} else {
	        		isShow = true;
	        		mHandler.sendEmptyMessage(View.VISIBLE);
	        	}
	        }  
	          
	    }, 100, 100);
	}

	private Timer mTimer;
	/**
	 * Created while the activity is being constructed on the main thread, so messages from the
	 * timer are handled there.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The message's what field carries View.GONE or View.VISIBLE itself, so it can be
			// passed straight to setVisibility.
			int visible = msg.what;
			// Skips the call when the row already has that visibility, since the timer sends the
			// same value every 100 ms.
			if (ll_nonce_str.getVisibility() !=  visible)
				ll_nonce_str.setVisibility(visible);
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_captcha:// 获取验证码
			mPhone = et_phone.getText().toString();
			if(TextUtils.isEmpty(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			if(!StringUtils.isPhoneNum(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			mUtil.sendCaptcha(mContext, tv_captcha, mPhone, SMS_TYPE);
			break;
		case R.id.tv_apply:
			mCardNum = et_card_num.getText().toString();
			mPhone = et_phone.getText().toString();
			mValidata = et_validate.getText().toString();
			mNonceStr = et_nonce_str.getText().toString();
			isShow = mCardNum.startsWith("66");// 按当前卡号判断，不等计时器
			
			// Checks stop at the first failure: card empty, phone empty, code empty, phone format,
			// then the activation code.
			if(TextUtils.isEmpty(mCardNum)) {
				ToastUtils.getInstance().showToast(mContext, "请输入卡号!", Toast.LENGTH_SHORT);
				return;
			}
			if(TextUtils.isEmpty(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			if(TextUtils.isEmpty(mValidata)) {
				ToastUtils.getInstance().showToast(mContext, "请输入验证码!", Toast.LENGTH_SHORT);
				return;
			}
			if(!StringUtils.isPhoneNum(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			// The activation code is checked only for "66" cards: it must be non-empty, numeric
			// and exactly 8 characters, so "1234567" or "1234abcd" is refused.
			if (isShow && (StringUtils.isEmpty(mNonceStr) || !StringUtils.isNumeric(mNonceStr) || mNonceStr.length() != 8)) {
				ToastUtils.getInstance().showToast(mContext, "请输入正确的激活码!", Toast.LENGTH_SHORT);
				return;
			}
			httpRequest();
			break;
		}
	}
	
	/**
	 * "account" is the new number from the form; "nonce_str" is added only when isShow is true, so
	 * other cards never send the code field even if it holds text.
	 */
	private void httpRequest() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("phone", mPhone);
		params.put("code", mValidata);
		params.put("account", mCardNum);
		params.put("oldaccount", mOldCardNum);
		params.put("sms_type", SMS_TYPE);
		if (isShow)
			params.put("nonce_str", mNonceStr);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mResponseListener);
		map.put("context", this);
		// Picks the URL by the same "activate" test used in onCreate.
		if (mType != null && mType.equals("activate"))
			map.put("url", BASE_URL2);
		else 
			map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	ResponseListener mResponseListener = new ResponseListener() {
		
		@Override
		public void onResponse(Object result) {
			if (result != null) {
				String json = ((Map<String, Object>) result).get("json").toString();
				try {
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.getInt("code");
					// On code 1 the global card flag is set and RESULT_OK is set before finish so
					// the caller's result callback sees success; the "msg" toast appears whatever
					// the code.
					if (code == 1) {
						Global.getInstance().setHasShopingCard(true);
						setResult(RESULT_OK);
						finish();
					}
					ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
