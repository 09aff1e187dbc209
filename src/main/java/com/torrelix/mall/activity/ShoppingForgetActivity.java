/*
 * Registers a shopping card or resets its password, depending on the "type" extra: "register"
 * picks the register title, SMS type and endpoint, and any other value, or none, picks the forget
 * versions. initUI wires the phone, code and password fields; the captcha button and apply button
 * validate input in onClick. httpRequest packs the fields with the chosen SMS type and URL and
 * submits them through MessageHandler. mResponseListener reads the JSON reply, marks the user as
 * holding a card and closes the screen when code is 1.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingForgetActivity extends BaseActivity implements View.OnClickListener{
	
	private Context mContext;
	private final String TAG = getClass().getSimpleName();
	
	private String mType;
	private String mAccount;
	/**
	 * Starts as the register type; onCreate replaces it with the forget type for every type other
	 * than "register", so both the captcha request and the submit use the same value.
	 */
	private int SMS_TYPE = Constants.CAPTCHA_CARD_REGISTER;
	private EditText et_phone, et_validate, et_password;
	private TextView tv_captcha, tv_apply;
	private CaptchaUtils mUtil;
	private String mPhone, mValidata, mPassword;
	
	private ImageView iv_password_show;
	private boolean showPassword = false;
	
	private final String BASE_URL = "https://www.shop.example/Interfaces/My/findCardpwd";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/My/registerMycard";
	
	/**
	 * The type must be read before super.onCreate because it decides which title resource is
	 * passed; a null type falls into the forget branch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mType = getIntent().getStringExtra("type");
		if (mType != null && mType.equals("register")) {
			super.onCreate(savedInstanceState, R.layout.activity_shopping_forget, R.string.text_shopping_register);
		} else {
			SMS_TYPE = Constants.CAPTCHA_CARD_FORGET;
			super.onCreate(savedInstanceState, R.layout.activity_shopping_forget, R.string.text_forget);
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;
		// Card account passed by the opener (ShoppingPasswordActivity sends its own account here);
		// sent as "account" and may be null when the extra is absent.
		mAccount = getIntent().getStringExtra("extra");
		
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_validate = (EditText) findViewById(R.id.et_validate);
		et_password = (EditText) findViewById(R.id.et_password);
		
		tv_captcha = (TextView) findViewById(R.id.tv_captcha);
		tv_captcha.setOnClickListener(this);
		// The captcha view carries a string tag of "0" from the start and is handed to
		// CaptchaUtils.sendCaptcha with the phone number.
		tv_captcha.setTag("0");
		
		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
		
		iv_password_show = (ImageView) findViewById(R.id.iv_password_show);
		iv_password_show.setOnClickListener(this);
		
		mUtil = new CaptchaUtils();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_captcha:// 获取验证码
			mPhone = et_phone.getText().toString();
			if(TextUtils.isEmpty(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			// Empty input is caught first so the empty-field toast wins; only a non-empty number
			// reaches the format check.
			if(!StringUtils.isPhoneNum(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			mUtil.sendCaptcha(mContext, tv_captcha, mPhone, SMS_TYPE);
			break;
		case R.id.iv_password_show:// 密码可见
			// The flag flips on each tap; grey icon means masked and red means plain text.
			if (showPassword) {
				showPassword = false;
				et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// Puts the cursor back at the end of the text once the transformation method has
				// been swapped.
				et_password.setSelection(et_password.getText().toString().length());
				iv_password_show.setImageResource(R.drawable.icon_password_show_grey);
			} else {
				showPassword = true;
				et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				et_password.setSelection(et_password.getText().toString().length());
				iv_password_show.setImageResource(R.drawable.icon_password_show_red);
			}
			break;
		case R.id.tv_apply:
			mPhone = et_phone.getText().toString();
			mValidata = et_validate.getText().toString();
			mPassword = et_password.getText().toString();
			// Checks run in order and stop at the first failure: phone empty, code empty, password
			// empty, password shorter than 6, phone format; e.g. password "12345" is rejected
			// before the phone format is looked at.
			if(TextUtils.isEmpty(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			if(TextUtils.isEmpty(mValidata)) {
				ToastUtils.getInstance().showToast(mContext, "请输入验证码!", Toast.LENGTH_SHORT);
				return;
			}
			if (TextUtils.isEmpty(mPassword)) {
				ToastUtils.getInstance().showToast(mContext, "请输入密码!", Toast.LENGTH_SHORT);
				return;
			}
			if (mPassword.length() < 6) {
				ToastUtils.getInstance().showToast(mContext, "密码至少6位!", Toast.LENGTH_SHORT);
				return;
			}
			if(!StringUtils.isPhoneNum(mPhone)) {
				ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
				return;
			}
			httpRequest();
			break;
		}
	}
	
	private void httpRequest() {
		Map<String, Object> params = new HashMap<String, Object>();
		// "mid" comes from the stored preference "id", not from any field on this screen.
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("phone", mPhone);
		params.put("code", mValidata);
		params.put("account", mAccount);
		params.put("password", mPassword);
		params.put("sms_type", SMS_TYPE);
		
		// Request metadata kept apart from the form params: the listener to call back, the
		// context, and the URL, chosen by the same "register" test used in onCreate.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mResponseListener);
		map.put("context", this);
		if (mType != null &&  mType.equals("register"))
			map.put("url", BASE_URL2);
		else
			map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}
	
	ResponseListener mResponseListener = new ResponseListener() {
		
		@Override
		public void onResponse(Object result) {
			if (result != null) {
				// Expects the result to be a map holding the reply text under "json".
				String json = ((Map<String, Object>) result).get("json").toString();
				try {
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.getInt("code");
					// On code 1 the global card flag is set and finish is called, yet the server's
					// "msg" is still toasted after it; any other code only shows the toast and
					// keeps the form open.
					if (code == 1) {
						Global.getInstance().setHasShopingCard(true);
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
