/*
 * Shows a nickname entry dialog whose constructor inflates the layout, displays it and wires the
 * buttons, so creating the object is enough to put it on screen. Confirming checks the text and
 * hands it to the DialogListener before closing. Cancelling or touching outside closes it without
 * any callback.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.ToastUtils;

/**
 * 昵称dialog
 *
 */
public class NicknameDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    /**
     * dialog返回数据接口
     */
    private DialogListener mDialogListener;

    // 昵称
    private EditText et_nickname;
    // 取消
    private TextView tv_cancel;
    // 确定
    private TextView tv_sure;

    /**
     * 构造函数
     * @param context
     * @param mDialogListener
     */
    public NicknameDialog(Context context, DialogListener mDialogListener) {
        super(context, R.style.Transparent);
        mContext = context;
        this.mDialogListener = mDialogListener;
        setContentView(R.layout.dialog_nickname);
        // show() runs before initUI(), so the click listeners are attached while the dialog is
        // already visible. findViewById works only because setContentView came first.
        show();
        initUI();
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        // 昵称
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        // 确定
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);
        // 取消
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        // 点击空白处消失
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sure:
                String nickname = et_nickname.getText().toString();
                // Empty input shows a toast and returns with the dialog still open. A
                // one-character entry such as "a" has length 1, fails the check below and also
                // returns; "ab" passes.
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtils.getInstance().showToast(mContext, "请输入昵称!", Toast.LENGTH_SHORT);
                    return ;
                } else if (nickname.length() < 2) {
                    ToastUtils.getInstance().showToast(mContext, "至少输入2位字符!", Toast.LENGTH_SHORT);
                    return ;
                }
                // The listener receives the text exactly as typed, including any leading or
                // trailing spaces, because nothing trims it. The dialog closes only after the
                // callback returns.
                mDialogListener.returnActivity(nickname);
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }
}
