/*
 * Lets a signed-in user change their password. Three fields hold the old password, the new one and
 * its confirmation; one toggle shows or hides all three at once, and a link opens RegisterActivity
 * in "forget" mode. Local checks run before the old and new passwords are posted, with the stored
 * member id, through MessageHandler. The response listener closes the screen on code 1 and shows
 * the server's msg either way.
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

public class PasswordActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Endpoint that receives the password change.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/My/updatePsw";
    //忘记密码
    private TextView tv_forget;
    //旧密码
    private EditText et_old_password;
    //新密码
    private EditText et_new_password;
    //确认新密码
    private EditText et_password_validate;
    //显示密码
    private TextView tv_show;
    //确认修改
    private TextView tv_apply;
    private String oldPassword;
    private String newPassword;
    private String passwordValidate;
    /**
     * Whether the fields currently show plain text; starts false, matching masked fields.
     */
    private boolean showPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_password, R.string.text_password);
    }

    @Override
    protected void initUI() {
        super.initUI();

        //忘记密码
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        tv_forget.setOnClickListener(this);
        //显示密码
        tv_show = (TextView) findViewById(R.id.tv_show);
        tv_show.setOnClickListener(this);
        //确认修改
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        //旧密码
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        //新密码
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        //确认新密码
        et_password_validate = (EditText) findViewById(R.id.et_password_validate);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A new Intent is built on every click, but only the forget branch uses it.
        Intent intent = new Intent();
        switch (id) {
            case R.id.tv_forget:
                intent.setClass(this, RegisterActivity.class);
                intent.putExtra("type", "forget");
                startActivity(intent);
                break;
            case R.id.tv_show:
                // Switches all three fields between masked and plain text together, then puts each
                // cursor at the end of its text.
                if (showPassword) {
                    showPassword = false;
                    et_old_password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    et_old_password.setSelection(et_old_password.getText().toString().length());
                    et_new_password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    et_new_password.setSelection(et_new_password.getText().toString().length());
                    et_password_validate.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    et_password_validate.setSelection(et_password_validate.getText().toString()
                            .length());
                } else {
                    showPassword = true;
                    et_old_password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    et_old_password.setSelection(et_old_password.getText().toString().length());
                    et_new_password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    et_new_password.setSelection(et_new_password.getText().toString().length());
                    et_password_validate.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    et_password_validate.setSelection(et_password_validate.getText().toString()
                            .length());
                }
                break;
            case R.id.tv_apply:
                // The inputs are stored in fields because httpRequest reads them from there rather
                // than from parameters.
                oldPassword = et_old_password.getText().toString();
                newPassword = et_new_password.getText().toString();
                passwordValidate = et_password_validate.getText().toString();

                // Checks run in order, and the first failure shows a toast and stops: an empty
                // field, a length under 6, a mismatch, or a new password equal to the old one.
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

                // Only the new password and its confirmation must be at least 6 characters; for
                // example, "abc12" is rejected. The old password's length is not checked.
                if (newPassword.length() < 6 || passwordValidate.length() < 6) {
                    ToastUtils.getInstance().showToast(this, "密码至少6位！", Toast.LENGTH_SHORT);
                    return;
                }

                if (!newPassword.equals(passwordValidate)) {
                    ToastUtils.getInstance().showToast(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT);
                    return;
                }

                // Runs after the match check, so the confirmation also differs from the old
                // password whenever this passes.
                if (newPassword.equals(oldPassword)) {
                    ToastUtils.getInstance().showToast(this, "新密码与原密码不能相同！", Toast.LENGTH_SHORT);
                    return;
                }

                httpRequest();

                break;
            default:
                break;
        }
    }

    /**
     * Sends the member id from preferences with the old password, and sends the new password under
     * both newpsw and newpsw_; by now the confirmation equals it.
     */
    private void httpRequest() {
        Map<String, Object> params = new HashMap<>();
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("oldpsw", oldPassword);
        params.put("newpsw", newPassword);
        params.put("newpsw_", newPassword);

        Map<String, Object> maps = new HashMap<>();
        maps.put("listener", mResponseListener);
        maps.put("context", this);
        maps.put("url", BASE_URL);

        MessageHandler.getInstance().submit(maps, params);
    }

    /**
     * The msg toast appears for every code, including after finish() on success; with any other
     * code the screen stays open so the user can edit and retry. JSON errors are only printed.
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object o) {
            if (o != null) {
                Map<String, String> map = (Map) o;
                String json = map.get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("code") == 1) {
                        finish();
                    }
                    ToastUtils.getInstance().showToast(PasswordActivity.this, jsonObject.getString("msg"),
                            Toast.LENGTH_SHORT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
