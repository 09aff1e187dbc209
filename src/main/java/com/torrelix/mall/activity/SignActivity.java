/*
 * Edits a profile signature. The current value arrives in the "extra" intent extra and is
 * prefilled unless it is "未设置". A non-empty entry is returned under the same key with RESULT_OK
 * before the screen closes.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.ToastUtils;

/**
 * 修改签名
 */
public class SignActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;

    private String mSign; // 签名

    private EditText et_sign;

    private TextView tv_apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_sign,
                R.string.text_sign);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mSign = getIntent().getStringExtra("extra");
        mContext = this;
        et_sign = (EditText) this.findViewById(R.id.et_sign);
        // Requires the caller to pass "extra". The placeholder value leaves the field empty.
        if (!mSign.equals("未设置")) {
            et_sign.setText(mSign);
            // Places the cursor after the prefilled text.
            et_sign.setSelection(et_sign.length());
        }
        tv_apply = (TextView) this.findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply:
                String sign = et_sign.getText().toString();
                // An empty entry shows a toast and keeps the screen open.
                if (TextUtils.isEmpty(sign)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写签名！", Toast.LENGTH_SHORT);
                } else {
                    // Reuses the launching intent, so any other extras it carried go back to the
                    // caller too.
                    Intent intent = this.getIntent();
                    intent.putExtra("extra", sign);
                    this.setResult(RESULT_OK, intent);
                    this.exit();
                }
                break;
        }
    }

}
