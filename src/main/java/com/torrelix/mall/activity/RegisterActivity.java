/*
 * Serves both registration and password reset, chosen by the "type" extra: "register" selects
 * registration, and any other value, including none, selects reset. onCreate picks the captcha
 * type and title before the base setup, and initUI adjusts labels and reads the JPush registration
 * ID. Clicks validate the input and then either send a captcha through CaptchaUtils or call
 * httpRequest, which posts the phone, captcha, password, sms type and registration ID to registNew
 * or modifyPwd. On success, mResponseListener stores the returned mid and token in preferences and
 * opens MainActivity.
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private String mType;
    private EditText et_phone;
    private EditText et_captcha;
    private EditText et_password;
    private TextView tv_captcha;
    private TextView tv_apply;

    private CaptchaUtils mUtil;
    private TextView tv_text;
    private Context mContext;
    private String mPhone;
    private String mValidata;
    private String mPassword;
    private ImageView iv_password_show;
    private String regId;

    private final String BASE_URL = "https://www.mall.example/Interfaces/Index/registNew";

    /**
     * Starts as the register type and is switched only in onCreate; both the captcha request and
     * httpRequest send it, so it must be settled before either runs.
     */
    private int  SMS_TYPE = Constants.CAPTCHA_REGISTER;
    private boolean showPassword = false;
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/Index/modifyPwd";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the title resource depends on it; the null check
        // sends a missing extra down the reset path.
        mType = getIntent().getStringExtra("type");
        if (mType != null && mType.equals("register")) {
            super.onCreate(savedInstanceState, R.layout.activity_register, R.string.text_register);
        } else {
            SMS_TYPE = Constants.CAPTCHA_FORGET;
            super.onCreate(savedInstanceState, R.layout.activity_register, R.string.text_forget);
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        mContext = this;
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_captcha = (EditText) findViewById(R.id.et_captcha);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_captcha = (TextView) findViewById(R.id.tv_captcha);
        tv_captcha.setOnClickListener(this);
        tv_captcha.setTag("0");
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        tv_text = (TextView) findViewById(R.id.tv_text);
        // Comparing from the literal keeps a null mType safe and, like onCreate, treats it as
        // reset.
        if (!"register".equals(mType)) {
            tv_text.setVisibility(View.GONE);
            tv_apply.setText("修改密码");
        }

        iv_password_show = (ImageView) findViewById(R.id.iv_password_show);
        iv_password_show.setOnClickListener(this);

        mUtil = new CaptchaUtils();
        // Read once here and sent as registration_id with every register or reset request.
        regId = JPushInterface.getRegistrationID(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_captcha:
                mPhone = et_phone.getText().toString();
                // A captcha is requested only for a non-empty phone number that passes
                // StringUtils.isPhoneNum.
                if (TextUtils.isEmpty(mPhone)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
                } else if (!StringUtils.isPhoneNum(mPhone)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
                } else {
                    mUtil.sendCaptcha(mContext, tv_captcha, mPhone, SMS_TYPE);
                }
                break;
            case R.id.tv_apply:
                mPhone = et_phone.getText().toString();
                mValidata = et_captcha.getText().toString();
                mPassword = et_password.getText().toString();
                // Checks run in order and only the first failure is shown. With phone and captcha
                // filled and password "abc", the user sees the six-character warning even if the
                // phone number is malformed, because the format check comes last.
                if (TextUtils.isEmpty(mPhone)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(mValidata)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入验证码!", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(mPassword)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入密码!", Toast.LENGTH_SHORT);
                } else if (mPassword.length() < 6) {
                    ToastUtils.getInstance().showToast(mContext, "密码至少6位!", Toast.LENGTH_SHORT);
                } else if (!StringUtils.isPhoneNum(mPhone)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
                } else {
                    httpRequest();
                }
                break;
            case R.id.iv_password_show:
                // Switches between masked and plain text. setSelection puts the cursor back at the
                // end of the text after the transformation changes.
                if (showPassword) {
                    showPassword = false;
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().toString().length());
                    iv_password_show.setImageResource(R.drawable.icon_password_show_grey);
                } else {
                    showPassword = true;
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().toString().length());
                    iv_password_show.setImageResource(R.drawable.icon_password_show_red);
                }

                break;
            default:
                break;
        }
    }

    private void httpRequest() {

        Map<String, Object> params = new HashMap<>();
        params.put("phone", mPhone);
        params.put("captcha", mValidata);
        params.put("password", mPassword);
        params.put("sms_type", SMS_TYPE);
        params.put("agent_type", "4");
        params.put("registration_id", regId);
        Map<String, Object> map = new HashMap<>();

        map.put("listener", mResponseListener);
        // Both endpoints receive the same parameters; only the URL depends on mType.
        if ("register".equals(mType)){
            map.put("url", BASE_URL);
        }else {
            map.put("url", BASE_URL2);
        }
        map.put("context", this);

        MessageHandler.getInstance().submit(map, params);
    }

    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object ret) {

            if (ret != null) {
                String json = ((Map) ret).get("json").toString();

                try {
                    JSONObject jsonObject = new JSONObject(json);

                    if (jsonObject.getInt("code") == 1) {
                        // mid and token are read from "data" when the reply has it, otherwise from
                        // the top-level object.
                        JSONObject dataObject = jsonObject;
                        if (jsonObject.has("data")) {
                            dataObject = jsonObject.getJSONObject("data");
                        }
                        // The saved "id" is the member id that other requests read back, such as
                        // the refund queries in RefundResultActivity.
                        DataUtils.getInstance().savePreferences("id", dataObject.getString("mid"));
                        // get rather than getString stores the token value as whatever JSON type
                        // the server sent.
                        DataUtils.getInstance().savePreferences("token", dataObject.get("token"));

                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }

                    // The msg toast is shown for both success and failure codes; a missing msg
                    // throws JSONException, which is caught, so no toast appears.
                    ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
