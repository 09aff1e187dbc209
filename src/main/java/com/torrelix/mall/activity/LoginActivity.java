/*
 * Signs the user in by phone and password, by phone and SMS code, or through QQ, WeChat or Weibo
 * via ShareSDK. onClick checks the input and calls httpRequest, which posts through MessageHandler
 * to one of two endpoints depending on mFlag. mResponseListener then stores the returned member id
 * and token and finishes with RESULT_OK. Third-party login shows a touch-consuming overlay and
 * collects the platform profile, then posts it through httpRequestThird; for QQ it first fetches a
 * unionid with a GET request. The profile is kept in fields because the response listeners run
 * later and reuse it.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.mob.LoginApi;
import com.torrelix.mall.mob.OnLoginListener;
import com.torrelix.mall.mob.UserInfo;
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

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private final String TAG = getClass().getSimpleName();

    private TextView
            tv_forget,
            tv_register,
            tv_login,
            tv_qq,
            tv_wechat,
            tv_sina,
            tv_captcha,
            tv_switch;

    private LinearLayout
            ll_password,
            ll_captcha;

    private ImageView iv_password_show;

    /**
     * Overlay shown during third-party login. Its touch listener consumes every touch, so the
     * views under it cannot be tapped until it is hidden again.
     */
    private ImageView iv_null;

    private EditText
            et_phone,
            et_password,
            et_captcha;

    private Context mContext;

    /**
     * Passed to CaptchaUtils when a code is requested and sent as sms_type in the quick-login
     * request, so both requests use the same type.
     */
    private int SMS_TYPE = Constants.CAPTCHA_LOGIN;

    private boolean showPassword = false;

    private CaptchaUtils mUtil;

    /**
     * JPush registration id. It is read once in initUI and sent with both password and code login
     * and with the third-party login request.
     */
    private String regId;

    private boolean mFlag = false; //布尔值标志，true表示为验证码登陆，false表示为密码登陆

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_login, R.string.text_login);
    }

    @Override
    protected void initUI() {
        super.initUI();
        loaded(true);

        mContext = this;

        tv_forget = (TextView) findViewById(R.id.tv_forget);
        tv_forget.setOnClickListener(this);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);
        tv_qq = (TextView) findViewById(R.id.tv_qq);
        tv_qq.setOnClickListener(this);
        tv_wechat = (TextView) findViewById(R.id.tv_wechat);
        tv_wechat.setOnClickListener(this);
        tv_sina = (TextView) findViewById(R.id.tv_sina);
        tv_sina.setOnClickListener(this);
        tv_captcha = (TextView) findViewById(R.id.tv_captcha);
        tv_captcha.setOnClickListener(this);
        tv_captcha.setTag("0");
        tv_switch = (TextView) findViewById(R.id.tv_switch);
        tv_switch.setOnClickListener(this);

        iv_password_show = (ImageView) findViewById(R.id.iv_password_show);
        iv_password_show.setOnClickListener(this);

        iv_null = (ImageView) findViewById(R.id.iv_null);
        // iv_null is the only view given this touch listener, so onTouch only ever handles the
        // overlay.
        iv_null.setOnTouchListener(this);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_password = (EditText) findViewById(R.id.et_password);
        et_captcha = (EditText) findViewById(R.id.et_captcha);

        ll_password = (LinearLayout) findViewById(R.id.ll_password);
        ll_captcha = (LinearLayout) findViewById(R.id.ll_captcha);

        regId = JPushInterface.getRegistrationID(getApplicationContext());

        mUtil = new CaptchaUtils();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        // Read once before the switch because the captcha branch and the login branch both check
        // it.
        String phone = et_phone.getText().toString();
        switch (id) {
            case R.id.tv_register:
                intent.setClass(this, RegisterActivity.class);
                intent.putExtra("type", "register");
                startActivity(intent);
                break;
            case R.id.tv_captcha:
                // A code is requested only for a non-empty, well-formed number. Otherwise a toast
                // is shown and CaptchaUtils is not called.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入手机号码!", Toast.LENGTH_SHORT);
                    return;
                } else if (!StringUtils.isPhoneNum(phone)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入正确的手机号码!", Toast.LENGTH_SHORT);
                    return;
                }
                mUtil.sendCaptcha(mContext, tv_captcha, phone, SMS_TYPE);
                break;
            case R.id.iv_password_show: //显示或隐藏密码
                if (showPassword) {
                    showPassword = false;
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().toString().length()); //保持光标的位置
                    iv_password_show.setImageResource(R.drawable.icon_password_show_grey);
                } else {
                    showPassword = true;
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().toString().length()); //保持光标的位置
                    iv_password_show.setImageResource(R.drawable.icon_password_show_red);
                }
                break;
            case R.id.tv_switch:
                // Flips between the two modes. Only one of the password and captcha rows is
                // visible at a time, the send-code button appears only in captcha mode, and the
                // switch label names the mode it would switch to.
                if (mFlag) {
                    mFlag = false;
                    ll_password.setVisibility(View.VISIBLE);
                    ll_captcha.setVisibility(View.GONE);
                    tv_captcha.setVisibility(View.GONE);
                    tv_switch.setText("使用短信验证码登录");
                } else {
                    mFlag = true;
                    ll_password.setVisibility(View.GONE);
                    ll_captcha.setVisibility(View.VISIBLE);
                    tv_captcha.setVisibility(View.VISIBLE);
                    tv_switch.setText("使用示例商城账号登录");
                }
                break;
            case R.id.tv_login:
                String captcha = et_captcha.getText().toString();
                String password = et_password.getText().toString();
                // The checks run in order and stop at the first failure. Password rules apply only
                // when mFlag is false, and the captcha rule only when it is true, so an empty
                // password passes in captcha mode. For example, a 5-character password in password
                // mode fails the length check before the phone format is checked.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.getInstance().showToast(this, "手机号不能为空！", Toast.LENGTH_SHORT);
                } else if (!mFlag && TextUtils.isEmpty(password)) {
                    ToastUtils.getInstance().showToast(this, "密码不能为空！", Toast.LENGTH_SHORT);
                } else if (!mFlag && password.length() < 6) {
                    ToastUtils.getInstance().showToast(this, "密码至少6位字符！", Toast.LENGTH_SHORT);
                } else if (mFlag && TextUtils.isEmpty(captcha)) {
                    ToastUtils.getInstance().showToast(this, "验证码不能为空！", Toast.LENGTH_SHORT);
                } else if (!StringUtils.isPhoneNum(phone)) {
                    ToastUtils.getInstance().showToast(this, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                } else {
                    // The button stays unclickable until mResponseListener turns it back on. That
                    // happens on any response, null included, so repeated taps cannot send
                    // duplicate requests.
                    tv_login.setClickable(false);
                    httpRequest();
                }
                break;
            case R.id.tv_forget:
                intent.setClass(this, RegisterActivity.class);
                intent.putExtra("type", "forget");
                startActivity(intent);
                break;
            case R.id.tv_qq:
                thirdPartyLogin(QQ.NAME);
                break;
            case R.id.tv_wechat:
                thirdPartyLogin(Wechat.NAME);
                break;
            case R.id.tv_sina:
                thirdPartyLogin(SinaWeibo.NAME);
                break;
        }
    }

    /**
     * 登陆网络请求
     */
    private void httpRequest() {
        // Captcha mode sends the phone, code and sms_type. Password mode sends the same phone text
        // as username, together with the password. Both add registration_id and a fixed
        // agent_type.
        Map<String, Object> params = new HashMap<String, Object>();
        if (mFlag) {
            params.put("phone", et_phone.getText().toString());
            params.put("code", et_captcha.getText().toString());
            params.put("sms_type", SMS_TYPE);
        } else {
            params.put("username", et_phone.getText().toString());
            params.put("password", et_password.getText().toString());
        }
        params.put("registration_id", regId);
        params.put("agent_type", "4");

        // params holds the form fields. map carries what MessageHandler needs to route the call
        // and deliver the reply: the listener, the target URL and this activity as context.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("listener", mResponseListener);
        // Captcha login posts to BASE_URL and password login posts to BASE_URL3.
        if (mFlag) {
            map.put("url", BASE_URL);
        } else {
            map.put("url", BASE_URL3);
        }
        map.put("context", this);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * 第三方登陆
     *
     * @param platformName 第三方平台名称，取值分别是QQ，Wechat，SinaWeibo
     */
    private void thirdPartyLogin(String platformName) {
        // The overlay goes up before the platform login starts. It is hidden in onRegister, in
        // mGetUnionIdListener when no unionid comes back, and at the end of mThirdListener.
        iv_null.setVisibility(View.VISIBLE);
        LoginApi api = new LoginApi();
        api.setPlatform(platformName);
        api.setOnLoginListener(new OnLoginListener() {
            @Override
            public boolean onLogin(String platForm, HashMap<String, Object> res) {
                Platform plat = ShareSDK.getPlatform(platForm);
                // The default openId is the user id ShareSDK stored for the platform. Weibo uses
                // it, WeChat replaces it with the unionid from the profile, and QQ drops it and
                // fetches a unionid instead.
                String openId = plat.getDb().getUserId();
                // Each platform names its profile keys differently. QQ gender is passed on
                // unchanged. WeChat sex "1" and Weibo gender "m" become "男", and any other value
                // becomes "女".
                if (platForm.equals("QQ")) {
                    String accessToken = plat.getDb().getToken();
                    String headPic = res.get("figureurl_qq_2").toString();
                    String nickname = res.get("nickname").toString();
                    String sex = res.get("gender").toString();
                    // QQ needs a second request to get its unionid, so the token goes to
                    // httpRequestGetUnionId and that request's listener calls httpRequestThird.
                    httpRequestGetUnionId(accessToken, headPic, nickname, sex);
                } else if (platForm.equals("Wechat")) {
                    openId = res.get("unionid").toString();
                    String headPic = res.get("headimgurl").toString();
                    String nickname = res.get("nickname").toString();
                    String sex;
                    if (res.get("sex").toString().equals("1")) {
                        sex = "男";
                    } else {
                        sex = "女";
                    }
                    httpRequestThird(openId, "wx", headPic, nickname, sex);
                } else if (platForm.equals("SinaWeibo")) {
                    String headPic = res.get("avatar_large").toString();
                    String nickname = res.get("name").toString();
                    String sex;
                    if (res.get("gender").toString().equals("m")) {
                        sex = "男";
                    } else {
                        sex = "女";
                    }
                    httpRequestThird(openId, "wb", headPic, nickname, sex);
                }
                return false;
            }

            @Override
            public boolean onRegister(UserInfo info) {
                iv_null.setVisibility(View.GONE);
                return true;
            }
        });
        api.login(this);
    }

    /**
     * 如果为qq登陆方式，这里需要根据当前的accessToken获得当前qq帐号对应的unionId
     *
     * @param accessToken qq平台token
     */
    private void httpRequestGetUnionId(String accessToken, String headPic, String nickname, String sex) {
        // Stored because mGetUnionIdListener runs after this request returns and passes these
        // values on to httpRequestThird.
        mHeadPic = headPic;
        mNickname = nickname;
        mSex = sex;
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("unionid", "1");
        params.put("access_token", accessToken);

        map.put("listener", mGetUnionIdListener);
        map.put("url", BASE_URL4);
        map.put("context", this);
        // Sent with submitGet to the QQ endpoint in BASE_URL4, while every request to the mall
        // server uses submit.
        MessageHandler.getInstance().submitGet(map, params);
    }

    /**
     * 第三方登陆网络请求
     *
     * @param openId  平台openId
     * @param type    平台名
     * @param headPic 用户头像地址
     * @param sex     用户性别
     */
    private void httpRequestThird(String openId, String type, String headPic, String nickname, String sex) {
        // Saved so mThirdListener can pass the profile to BindActivity when the server answers
        // with code 2.
        mOpenId = openId;
        mType = type;
        mHeadPic = headPic;
        mNickname = nickname;
        mSex = sex;
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("open_id", openId);
        params.put("type", type);
        params.put("registration_id", regId);

        map.put("listener", mThirdListener);
        map.put("url", BASE_URL2);
        map.put("context", this);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true consumes every event on the overlay, so while it is visible the touches
        // do not reach the views under it.
        return true;
    }

    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object o) {
            // Runs first, before any parsing, so a null response or a parse error still leaves the
            // login button usable.
            tv_login.setClickable(true);
            if (o != null) {

                String json = ((Map) o).get("json").toString();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Calling equals(1) on the parsed value matches only when code was read as the
                    // integer 1. Any other code shows the server's msg as a toast.
                    if (jsonObject.get("code").equals(1)) {
                        JSONObject data;
                        // mid and token are read from the nested data object when there is one,
                        // otherwise from the top level of the reply.
                        if (jsonObject.has("data")) {
                            data = jsonObject.getJSONObject("data");
                        } else {
                            data = jsonObject;
                        }
                        DataUtils.getInstance().savePreferences("id", data.getString("mid"));
                        DataUtils.getInstance().savePreferences("token", data.get("token"));
                        Intent intent = getIntent();
                        // Hands the launching intent back as the result with RESULT_OK before exit
                        // closes the screen.
                        setResult(RESULT_OK, intent);
                        exit();
                    } else {
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    ResponseListener mGetUnionIdListener = new ResponseListener() {
        @Override
        public void onResponse(Object o) {
            if (o != null) {
                String json = ((Map) o).get("json").toString();
                try {
                    // 去掉返回内容外层的回调函数包装
                    if (!TextUtils.isEmpty(json)) {
                        // Keeps the characters from index 9 up to two before the end. If what
                        // remains is not a JSON object, the JSONException path is taken and the
                        // overlay is hidden below.
                        json = json.substring(9, json.length() - 2);
                    }
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("unionid")) {
                        String openId = jsonObject.getString("unionid");
                        // Returns early so the overlay stays up while the follow-up third-party
                        // request runs. Every other outcome falls through to hiding it.
                        httpRequestThird(openId, "qq", mHeadPic, mNickname, mSex);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            iv_null.setVisibility(View.GONE); // 未取得unionId，去掉遮罩
        }
    };

    ResponseListener mThirdListener = new ResponseListener() {
        @Override
        public void onResponse(Object o) {
            if (o != null) {
                String json = ((Map) o).get("json").toString();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Code 1 means logged in: it saves id and token, sets RESULT_OK, refreshes the
                    // main screen's hint and exits. Code 2 opens BindActivity with the stored
                    // profile. Any other code shows the server's msg.
                    if (jsonObject.getInt("code") == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        DataUtils.getInstance().savePreferences("id", data.getString("mid"));
                        DataUtils.getInstance().savePreferences("token", data.get("token"));
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        MainProxyActivity.getInstance().refreshHint();
                        exit();
                    } else if (jsonObject.getInt("code") == 2) {
                        Intent intent = new Intent(mContext, BindActivity.class);
                        intent.putExtra("openId", mOpenId);
                        intent.putExtra("type", mType);
                        intent.putExtra("nickname", mNickname);
                        intent.putExtra("sex", mSex);
                        intent.putExtra("headPic", mHeadPic);
                        startActivity(intent);
                    } else {
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached after every outcome, including a null response and a parse error.
            iv_null.setVisibility(View.GONE);
        }
    };

    /**
     * Password login endpoint, used when mFlag is false.
     */
    private final String BASE_URL3 = "https://www.mall.example/Interfaces/Index/login";

    /**
     * SMS-code login endpoint, used when mFlag is true.
     */
    private final String BASE_URL = "https://www.mall.example/Interfaces/Index/quickLogin";

    /**
     * Third-party login endpoint, shared by QQ, WeChat and Weibo.
     */
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/Index/ThirdPartyLoginNew";

    /**
     * QQ endpoint queried with the access token to get the account's unionid.
     */
    private final String BASE_URL4 = "https://graph.qq.com/oauth2.0/me";

    /**
     * Profile of the current third-party attempt. Each call to httpRequestGetUnionId or
     * httpRequestThird overwrites it.
     */
    private String mOpenId, mType, mHeadPic, mNickname, mSex;
}
