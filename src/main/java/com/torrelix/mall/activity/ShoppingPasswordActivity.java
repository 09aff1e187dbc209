/*
 * Changes a shopping card's password from the old one to a new one, with a "show" toggle that
 * unmasks all three password fields at once and a "forget" link to ShoppingForgetActivity. The
 * card account comes from the "extra" intent value and is passed both to the forget screen and to
 * the update request. The apply button validates the three fields in a fixed order before
 * httpRequest submits the old and new passwords through MessageHandler. mResponseListener closes
 * the screen when the reply's code is 1 and toasts the server message.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private final String TAG = getClass().getSimpleName();
	
	private EditText et_old_password, et_new_password, et_password_validate;
	private TextView tv_forget, tv_show, tv_apply;
	/**
	 * Card account from the "extra" intent value, forwarded to the forget screen and sent as
	 * "account".
	 */
	private String mAccount;
	private String oldPassword, newPassword, passwordValidate;
	
	private boolean showPassword = false;
	
	private final String BASE_URL = "https://www.shop.example/Interfaces/My/updatepwdMycard";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_shopping_password, R.string.text_password);
	}

	@Override
	protected void initUI() {
		super.initUI();
		
		mAccount = getIntent().getStringExtra("extra");
		
		tv_forget = (TextView) findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(this);
		
		tv_show = (TextView) findViewById(R.id.tv_show);
		tv_show.setOnClickListener(this);
		
		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
		
		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		et_password_validate = (EditText) findViewById(R.id.et_password_validate);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.tv_forget:// 忘记密码
        	// No "type" extra is added, so ShoppingForgetActivity takes its forget branch: forget
        	// title, forget SMS type and the find-password URL.
        	Intent intent = new Intent();
			intent.setClass(this, ShoppingForgetActivity.class);
			intent.putExtra("extra", mAccount);
			startActivity(intent);
        	break;
        case R.id.tv_show:// 密码显示
        	// One flag drives all three fields together, so they are always masked or all shown at
        	// once.
        	if (showPassword) {
				showPassword = false;
				et_old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// Keeps each cursor at the end of its text after the transformation method
				// changes.
				et_old_password.setSelection(et_old_password.getText().toString().length());
				et_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				et_new_password.setSelection(et_new_password.getText().toString().length());
				et_password_validate.setTransformationMethod(PasswordTransformationMethod.getInstance());
				et_password_validate.setSelection(et_password_validate.getText().toString().length());
			} else {
				showPassword = true;
				et_old_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				et_old_password.setSelection(et_old_password.getText().toString().length());
				et_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				et_new_password.setSelection(et_new_password.getText().toString().length());
				et_password_validate.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				et_password_validate.setSelection(et_password_validate.getText().toString().length());
			}
        	break;
        case R.id.tv_apply:// 应用
        	oldPassword = et_old_password.getText().toString();
        	newPassword = et_new_password.getText().toString();
        	passwordValidate = et_password_validate.getText().toString();
        	// Each check shows a toast and returns at the first failure: old empty, new empty,
        	// repeat empty, length, mismatch, same as old.
        	if (TextUtils.isEmpty(oldPassword)) {
        		ToastUtils.getInstance().showToast(this, "请输入原密码！", Toast.LENGTH_SHORT);
        		return;
        	}
        	if (TextUtils.isEmpty(newPassword)) {
        		ToastUtils.getInstance().showToast(this, "请输入新密码！", Toast.LENGTH_SHORT);
        		return;
        	}
        	if (TextUtils.isEmpty(passwordValidate)) {
        		ToastUtils.getInstance().showToast(this, "请再次输入密码！", Toast.LENGTH_SHORT);
        		return;
        	}
        	// Only a minimum length of 6 is checked here: "abcdef" passes and "12345" fails.
        	if (newPassword.length() < 6 || passwordValidate.length() < 6) {
        		ToastUtils.getInstance().showToast(this, "密码必须是6位数字！", Toast.LENGTH_SHORT);
        		return;
        	}
        	if (!newPassword.equals(passwordValidate)) {
        		ToastUtils.getInstance().showToast(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT);
        		return;
        	}
        	// Runs only after the two new entries match, so it compares the confirmed new password
        	// with the old one.
        	if (newPassword.equals(oldPassword)) {
        		ToastUtils.getInstance().showToast(this, "新密码与原密码不能相同！", Toast.LENGTH_SHORT);
        		return;
        	}
        	httpRequest();
        	break;
        }
	}
	
	/**
	 * Only the old and new passwords are sent; the repeat entry is used solely for the local match
	 * check.
	 */
	private void httpRequest() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("account", mAccount);
		params.put("oldpassword", oldPassword);
		params.put("newpassword", newPassword);
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mResponseListener);
		map.put("context", this);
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
					// Unlike the other card screens, success sets no global card flag and no
					// result; the "msg" toast is shown after finish whatever the code.
					if (code == 1) {
						finish();
					}
					ToastUtils.getInstance().showToast(ShoppingPasswordActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
