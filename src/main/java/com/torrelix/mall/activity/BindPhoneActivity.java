/*
 * Collects a phone number, an SMS captcha and, in register mode, a password, then posts them with
 * the third-party identity from the intent to the bindNew endpoint. The mode comes from the
 * "extra" intent value: "1" means register, with its own title and SMS type, and anything else
 * means bind. initUI reads the identity extras and wires the views, onClick validates input and
 * calls httpRequest, and mResponseListener stores the returned member id and token and opens
 * MainActivity on success.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CaptchaUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener{

	private final String TAG = this.getClass().getSimpleName();
	
	private Context mContext;
	
	private String mType;
	private String mPhone;
	private String mValidata;
	private String mPassword;
	private String regId;
	private String mOpenId;
	private String mThirdType;
	private String mNickname;
	private String mSex;
	private String mHeadPic;

	private EditText et_phone;
	private EditText et_validate;
	private EditText et_password;

	private TextView tv_captcha;
	private TextView tv_apply;
	private TextView tv_text;
	private LinearLayout ll_password;
	
	private CaptchaUtils mUtil;

	/**
	 * Starts as the bind SMS type and is switched to CAPTCHA_BIND_REGISTER in register mode; the
	 * same value is used both when sending the captcha and in the request, so the two always
	 * agree.
	 */
	private int SMS_TYPE = Constants.CAPTCHA_BIND;

	private ImageView iv_password_show;
	private boolean showPassword = false;
	
	private final String BASE_URL = "https://www.shop.example/Interfaces/Index/bindNew";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The mode is read before super.onCreate so the matching title resource can be passed to
		// it; a missing extra falls into the bind branch.
		mType = getIntent().getStringExtra("extra");

		if (mType != null && mType.equals("1")) {
			
			SMS_TYPE = Constants.CAPTCHA_BIND_REGISTER;
			super.onCreate(savedInstanceState, R.layout.activity_bind_phone,
					R.string.text_register);
		} else{
			super.onCreate(savedInstanceState, R.layout.activity_bind_phone, R.string.text_bind);
		}
		
	}

	@Override
	protected void initUI() {
		super.initUI();

		mContext = this;

		Intent intent = this.getIntent();
		mOpenId = intent.getStringExtra("openId");
		mThirdType = intent.getStringExtra("type");
		mNickname = intent.getStringExtra("nickname");
		mSex = intent.getStringExtra("sex");
		mHeadPic = intent.getStringExtra("headPic");

		et_phone = (EditText) this.findViewById(R.id.et_phone);
		et_validate = (EditText) this.findViewById(R.id.et_validate);
		et_password = (EditText) this.findViewById(R.id.et_password);

		tv_captcha = (TextView) this.findViewById(R.id.tv_captcha);
		tv_captcha.setOnClickListener(this);
		tv_captcha.setTag("0");

		tv_apply = (TextView) this.findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);

		tv_text = (TextView) this.findViewById(R.id.tv_text);
		ll_password = (LinearLayout) this.findViewById(R.id.ll_password);

		// In mode "2" the password prompt and field are hidden and the button reads as bind; mType
		// must be non-null here because equals is called on it.
		if (mType.equals("2")) {

			tv_apply.setText("绑定");

			tv_text.setVisibility(View.GONE);
			ll_password.setVisibility(View.GONE);
		}

		iv_password_show = (ImageView) this
				.findViewById(R.id.iv_password_show);
		iv_password_show.setOnClickListener(this);

		mUtil = new CaptchaUtils();

		regId = JPushInterface.getRegistrationID(getApplicationContext());
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.tv_captcha:
			// A captcha is sent only for a non-empty number that StringUtils.isPhoneNum accepts;
			// otherwise a toast names the failed check.
			mPhone = et_phone.getText().toString();

			if (TextUtils.isEmpty(mPhone)) {

				ToastUtils.getInstance().showToast(mContext, "请输入手机号码!",
						Toast.LENGTH_SHORT);

			} else {

				if (StringUtils.isPhoneNum(mPhone)) {
					// 发送验证码
					mUtil.sendCaptcha(mContext, tv_captcha, mPhone, SMS_TYPE);
				} else {
					ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!",
							Toast.LENGTH_SHORT);
					return;
				}
			}
			break;

		case R.id.tv_apply:
			mPhone = et_phone.getText().toString();
			mValidata = et_validate.getText().toString();
			mPassword = et_password.getText().toString();

			// Checks run in order and stop at the first failure: phone, captcha, then, in mode "1"
			// only, password presence and a 6-character minimum, and finally phone format.
			// Example: register mode with password "abc12" gets the 6-character toast and no
			// request.
			if (TextUtils.isEmpty(mPhone)) {

				ToastUtils.getInstance().showToast(mContext, "请输入手机号码!",
						Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(mValidata)) {

				ToastUtils.getInstance().showToast(mContext, "请输入验证码!",
						Toast.LENGTH_SHORT);

			} else if (mType.equals("1") && TextUtils.isEmpty(mPassword)) {

				ToastUtils.getInstance().showToast(mContext, "请输入密码!",
						Toast.LENGTH_SHORT);
			} else if (mType.equals("1") && mPassword.length() < 6) {

				ToastUtils
						.getInstance()
						.showToast(mContext, "密码至少6位!",
								Toast.LENGTH_SHORT);

			} else {
				if (StringUtils.isPhoneNum(mPhone)) {

					// 网络请求
					httpRequest();

				} else {
					ToastUtils.getInstance()
							.showToast(mContext, "请输入正确的手机号码!",
									Toast.LENGTH_SHORT);
					return;
				}

			}
			break;
		case R.id.iv_password_show:
			// Toggles between masked and plain text; setSelection puts the cursor back at the end
			// after the transformation changes, and the icon is red while the password is visible.
			if (showPassword) {
				showPassword = false;
				et_password.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				et_password.setSelection(et_password.getText().toString()
						.length());
				iv_password_show
						.setImageResource(R.drawable.icon_password_show_grey);

			} else {
				showPassword = true;
				et_password
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				et_password.setSelection(et_password.getText().toString()
						.length());
				iv_password_show
						.setImageResource(R.drawable.icon_password_show_red);
			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * 网络请求
	 */
	private void httpRequest() {
		
		// The single password input is sent as both password and password_re; in mode "2" it
		// carries the hidden field's text.
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("phone", mPhone);
		params.put("captcha", mValidata);
		params.put("password", mPassword);
		params.put("password_re", mPassword);
		params.put("type", mType);
		params.put("registration_id", regId);
		params.put("sms_type", SMS_TYPE);
		params.put("open_id", mOpenId);
		params.put("third_type", mThirdType);
		params.put("headpic", mHeadPic);
		params.put("nickname", mNickname);
		params.put("sex", mSex);
		params.put("agent_type", "4");
		
		// MessageHandler gets the listener, context and url in a map separate from the form
		// fields; the listener passed is mResponseListener, whose onResponse handles the reply.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mResponseListener);
		map.put("context", this);
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}
	ResponseListener mResponseListener = new ResponseListener() {

		@Override
		public void onResponse(Object response) {
			
			if(response!=null){
				
				// The response is expected to be a Map whose "json" entry holds the reply text; a
				// null response is ignored and shows no toast.
				String json = ((Map<String,Object>)response).get("json").toString();
				
				try {
					JSONObject obj = new JSONObject(json);
					
					// Only code 1 counts as success. mid and token are saved in both modes, while
					// "headtime" is cleared only in bind mode.
					if(obj.getInt("code")==1){
						
						JSONObject dataObj = obj.getJSONObject("data");
						
						String mid = dataObj.getString("mid");
						String token = dataObj.getString("token");
						
						//保存mid
						DataUtils.getInstance().savePreferences("id", mid);
						//保存token
						DataUtils.getInstance().savePreferences("token", token);
						
						if(mType.equals("2")){
							
							DataUtils.getInstance().savePreferences("headtime", "");
						}
						
						// On success MainActivity opens with jump set to REQUEST_MINE, and this
						// screen finishes.
						Intent intent = new Intent(mContext,MainActivity.class);
						intent.putExtra("jump", Constants.REQUEST_MINE);
						mContext.startActivity(intent);
						BindPhoneActivity.this.finish();
					}
					
					// The server's msg is shown on success and failure alike. A reply lacking code
					// or msg, or on success lacking data.mid or data.token, throws JSONException,
					// which is only printed, so no toast appears.
					ToastUtils.getInstance()
					.showToast(mContext, obj.getString("msg"), Toast.LENGTH_SHORT);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
}
