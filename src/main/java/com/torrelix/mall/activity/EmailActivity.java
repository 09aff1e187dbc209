/*
 * Binds an email address to the signed-in member, or changes one already bound. initUI chooses the
 * mode: a non-empty "extra" email shows the change panel with the current address, and tv_modify
 * then swaps to the bind form. tv_captcha asks EmailCaptchaUtils to send a code to the typed
 * address; tv_apply checks the form and posts member id, email, code and type to BASE_URL.
 * mResponseListener re-enables the button, returns RESULT_OK and finishes on code 1, and shows the
 * server message.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.EmailCaptchaUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定,修改Email界面
 */
public class EmailActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The same type goes with the captcha request and the bind request, so the code being checked
     * matches the kind that was sent.
     */
    private int SMS_TYPE = Constants.CAPTCHA_BIND_EMAIL;

    private final String BASE_URL = "https://www.mall.example/Interfaces/My/bindEmail";

    private EditText et_email;
    private EditText et_validate;
    private TextView tv_email;
    private TextView tv_captcha;
    private TextView tv_apply;
    private TextView tv_title;
    private TextView tv_modify;

    private LinearLayout ll_email_bind;
    private LinearLayout ll_email_modify;

    private Context mContext;

    private String mEmail;
    private String mCaptcha;
    private EmailCaptchaUtils mUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_email, R.string.text_email);
    }

    @Override
    protected void initUI() {
        super.initUI();

        // Holds the currently bound address; null or empty means bind mode.
        mEmail = getIntent().getStringExtra("extra");
        mContext = this;
        et_email = (EditText) findViewById(R.id.et_email);
        et_validate = (EditText) findViewById(R.id.et_validate);
        tv_captcha = (TextView) findViewById(R.id.tv_captcha);
        tv_captcha.setOnClickListener(this);
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        tv_modify = (TextView) findViewById(R.id.tv_modify);
        tv_modify.setOnClickListener(this);
        tv_email = (TextView) findViewById(R.id.tv_email);
        ll_email_modify = (LinearLayout) findViewById(R.id.ll_email_modify);
        ll_email_bind = (LinearLayout) findViewById(R.id.ll_email_bind);

        if (!TextUtils.isEmpty(mEmail)) {
            tv_title = (TextView) findViewById(R.id.tv_title);
            tv_title.setText("修改邮箱");
            ll_email_bind.setVisibility(View.GONE);
            ll_email_modify.setVisibility(View.VISIBLE);
            tv_email.setText(mEmail);
        }

        mUtil = new EmailCaptchaUtils();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Overwritten from the input on every click, so after any click the address from the
        // intent remains only in tv_email.
        mEmail = et_email.getText().toString();
        switch (id) {
            case R.id.tv_apply:
                mCaptcha = et_validate.getText().toString();
                // Checks run in order: empty email, empty code, then format, e.g. "user@host" with
                // code "1234" passes the first two and reaches StringUtils.isEmail.
                if (TextUtils.isEmpty(mEmail)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写email地址", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(mCaptcha)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写邮箱验证码", Toast.LENGTH_SHORT);
                } else if (!StringUtils.isEmail(mEmail)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写正确的email地址", Toast.LENGTH_SHORT);
                } else {
                    // Blocks repeated submits until mResponseListener makes the button clickable
                    // again.
                    tv_apply.setClickable(false);
                    httpRequest();
                }
                break;
            case R.id.tv_captcha:
                if (TextUtils.isEmpty(mEmail)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写email地址", Toast.LENGTH_SHORT);
                } else if (!StringUtils.isEmail(mEmail)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写正确的email地址", Toast.LENGTH_SHORT);
                } else {
                    mUtil.sendCaptcha(mContext, tv_captcha, mEmail, SMS_TYPE);
                }
                break;
            case R.id.tv_modify:
                tv_title.setText("设置邮箱");
                ll_email_bind.setVisibility(View.VISIBLE);
                ll_email_modify.setVisibility(View.GONE);
                break;
        }
    }


    private void httpRequest() {
        Map<String, Object> param = new HashMap<>();
        // The member id comes from stored preferences under the key "id".
        param.put("mid", DataUtils.getInstance().loadPreferences("id"));
        param.put("email", mEmail);
        param.put("code", mCaptcha);
        param.put("type", SMS_TYPE);
        Map<String, Object> map = new HashMap<>();
        // The request map carries listener, url and context, while param carries the form fields
        // sent to the server.
        map.put("listener", mResponseListener);
        map.put("url", BASE_URL);
        map.put("context", this);
        MessageHandler.getInstance().submit(map, param);

    }




    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            // Re-enabled before the null check, so a failed request still lets the user try again.
            tv_apply.setClickable(true);
            if(response == null){
                return;
            }
            @SuppressWarnings("unchecked")
            String json = ((Map) response).get("json").toString();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Matches only a numeric 1: org.json returns an Integer for a number, and a string
                // "1" does not equal it.
                if (jsonObject.get("code").equals(1)) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                // Runs on success as well, so the server's message is shown even as the screen
                // closes.
                ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


}
