/*
 * Shows a dialog that asks for an amount under the caller's title and passes the typed text back
 * through the DialogListener once it passes two checks. The constructor sets the layout, shows the
 * dialog and then wires the views. onClick checks the input on confirm and closes the dialog on
 * cancel.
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
 * 输入金额对话框
 */

public class AmountDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    private DialogListener mDialogListener;
    private TextView tv_dialog_title;
    private TextView tv_sure;
    private TextView tv_cancel;
    private EditText et_money;

    public AmountDialog(Context context, String text, DialogListener dialogListener) {
        super(context, R.style.Transparent);
        mContext = context;
        mDialogListener = dialogListener;
        setContentView(R.layout.dialog_amount);

        // The dialog is visible as soon as it is constructed, so callers do not call show()
        // themselves.
        show();
        initUI(text);
    }


    private void initUI(String text) {
        tv_dialog_title = (TextView) findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText(text);
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        et_money = (EditText) findViewById(R.id.et_money);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_sure:
                //如果为空
                String money = et_money.getText().toString();
                // The empty check runs first, so Integer.valueOf below never receives an empty
                // string. An entry of 49 is refused with a toast, while 50 is accepted.
                if(TextUtils.isEmpty(money)){
                    ToastUtils.getInstance().showToast(mContext,"请先输入金额!", Toast.LENGTH_SHORT);
                }else if(Integer.valueOf(money) < 50){
                    ToastUtils.getInstance().showToast(mContext,"最少充值金额为50元!", Toast.LENGTH_SHORT);
                }else {
                    // The listener gets the raw string, for example "50", and the dialog then
                    // closes itself.
                    mDialogListener.returnActivity(money);
                    dismiss();
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }
}
