/*
 * Lets the user change a cart item's quantity by typing or with minus and plus buttons, and
 * reports the final count as an Integer through the DialogListener. mNum holds the starting
 * quantity for the comparison on confirm. mTemp is the counter the buttons step and write into the
 * field.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

/**
 * 修改购物车商品数量对话框
 */

public class CartNumDialog extends Dialog implements View.OnClickListener{
    private final String TAG = getClass().getSimpleName();
    private DialogListener mDialogListener;
    private TextView tv_sure;
    private TextView tv_cancel;
    private TextView tv_minus;
    private TextView tv_add;
    private EditText et_goods_num;
    private int mNum;
    private int mTemp;

    public CartNumDialog(Context context, int num, DialogListener dialogListener) {
        super(context, R.style.Transparent);
        mDialogListener = dialogListener;
        setContentView(R.layout.dialog_cart_num);
        show();

        tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        tv_minus = (TextView) findViewById(R.id.tv_minus);
        tv_minus.setOnClickListener(this);
        tv_add = (TextView) findViewById(R.id.tv_add);
        tv_add.setOnClickListener(this);
        et_goods_num = (EditText) findViewById(R.id.et_goods_num);
        //设置默认数量
        et_goods_num.setText(num + "");
        //设光标
        et_goods_num.setSelection(et_goods_num.getText().toString().length());
        setCanceledOnTouchOutside(true);
        mNum = num;
        mTemp = mNum;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_sure:
                //如果为空
                String num = et_goods_num.getText().toString();
                // Empty or non-positive entries fall back to 1 and are reported. An entry equal to
                // the starting count closes the dialog without calling the listener. For example,
                // starting at 3, typing 0 sends 1, while typing 3 sends nothing.
                if(TextUtils.isEmpty(num)){
                    mNum = 1;
                }else if(Integer.valueOf(num) <= 0){
                    mNum = 1;
                }else if(mNum == Integer.valueOf(num)){
                    dismiss();
                    break;
                }else{
                    mNum = Integer.valueOf(num);
                }
                mDialogListener.returnActivity(mNum);
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_minus:
                // Minus stops at 1, so the buttons never show 0.
                if(mTemp > 1){
                    mTemp--;
                    et_goods_num.setText(mTemp + "");
                }
                break;
            case R.id.tv_add:
                // mTemp changes only through the buttons, not through typing. After typing 7 from
                // a start of 3, pressing plus shows 4.
                mTemp++;
                et_goods_num.setText(mTemp + "");
                break;
        }
    }
}
