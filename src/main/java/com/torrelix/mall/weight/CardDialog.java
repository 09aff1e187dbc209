/*
 * Shows a full-width dialog with an order number and an amount, and collects an account and a
 * password for a prepaid card. Both fields must be non-empty. The pair is then handed to the
 * DialogListener as a map keyed "accounts" and "password", and the dialog closes. Close, exit and
 * an outside touch all dismiss the dialog without calling the listener.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 启用充值卡对话框
 */

public class CardDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    private DialogListener mDialogListener;
    private TextView tv_order_sn;
    private TextView tv_amount;
    private ImageView iv_close;
    private ImageView iv_exit;
    private TextView tv_apply;
    private EditText et_accounts;
    private ImageView iv_clean;
    private EditText et_password;
    private String mOrder_sn;
    private String mAmount;

    public CardDialog(Context context, String order_sn,String amount, DialogListener dialogListener) {
        super(context, R.style.Transparent);
        mContext = context;
        mDialogListener = dialogListener;
        mOrder_sn = order_sn;
        mAmount = amount;
        setContentView(R.layout.dialog_card_pay);
        // The dialog appears on construction, and initUI then sizes the window and fills in the
        // labels.
        show();
        initUI();
    }

    private void initUI() {
        Window window = getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.PopupUp);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        // Setting only the width to the display width stretches the window edge to edge. The
        // height keeps the layout's value.
        lp.width = width;
        window.setAttributes(lp);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        iv_exit = (ImageView) findViewById(R.id.iv_exit);
        iv_exit.setOnClickListener(this);
        iv_clean = (ImageView) findViewById(R.id.iv_clean);
        iv_clean.setOnClickListener(this);
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        tv_order_sn = (TextView) findViewById(R.id.tv_order_sn);
        // The order number is formatted into the text_order_sn string resource.
        String text = mContext.getString(R.string.text_order_sn, mOrder_sn);
        tv_order_sn.setText(text);
        tv_amount = (TextView) findViewById(R.id.tv_amount);
        // The amount string is shown exactly as given after the yuan sign, with no number
        // formatting.
        tv_amount.setText("¥" + mAmount);
        et_accounts = (EditText) findViewById(R.id.et_accounts);
        et_password = (EditText) findViewById(R.id.et_password);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_clean:
                // This clears only the account field and leaves the password as it is.
                et_accounts.setText("");
                break;
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_exit:
                dismiss();
                break;
            case R.id.tv_apply:
                String accounts = et_accounts.getText().toString();
                String password = et_password.getText().toString();
                // The account is checked before the password, so when both are empty only the
                // account message appears.
                if(TextUtils.isEmpty(accounts)){
                    ToastUtils.getInstance().showToast(mContext,"账号不能为空！",Toast.LENGTH_SHORT);
                }else if(TextUtils.isEmpty(password)){
                    ToastUtils.getInstance().showToast(mContext,"密码不能为空！",Toast.LENGTH_SHORT);
                }else{
                    // Both map values are the strings exactly as typed.
                    Map<String,Object> map = new HashMap<>();
                    map.put("accounts",accounts);
                    map.put("password",password);
                    mDialogListener.returnActivity(map);
                    dismiss();
                }
                break;
        }
    }
}
