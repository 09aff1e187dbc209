/*
 * Lets the user pick one of three delivery-time options and returns its code, "0", "1" or "2",
 * through DialogListener.returnActivity when confirm is pressed. The constructor shows the dialog
 * and checks the button that matches the passed code. Each option click then updates mType and
 * sets all three buttons' checked states by hand, so the clicked one is the only one checked.
 * Closing the dialog without confirming returns nothing.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

public class DeliveryTimeDialog extends Dialog implements View.OnClickListener {

    private DialogListener mDialogListener;
    private TextView tv_sure;
    private RadioButton rb_default;
    private RadioButton rb_only_work;
    private RadioButton rb_only_holiday;
    /**
     * The current choice code is "0" for rb_default, "1" for rb_only_work and "2" for
     * rb_only_holiday. Confirm sends it unchanged.
     */
    private String mType = "0";

    public DeliveryTimeDialog(Context context, String type, DialogListener listener) {
        super(context, R.style.Transparent);
        mDialogListener = listener;
        mType = type;
        setContentView(R.layout.dialog_delivery);
        show();
        initUI();
    }

    private void initUI() {
        // 确定
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);

        rb_default = (RadioButton) findViewById(R.id.rb_default);
        rb_default.setOnClickListener(this);

        rb_only_work = (RadioButton) findViewById(R.id.rb_only_work);
        rb_only_work.setOnClickListener(this);

        rb_only_holiday = (RadioButton) findViewById(R.id.rb_only_holiday);
        rb_only_holiday.setOnClickListener(this);

        // type must be non-null because equals is called on it. "1" and "2" check their own
        // buttons. Any other value leaves the checks as the layout sets them, and mType keeps that
        // value until an option is clicked.
        if (mType.equals("1")) {
            rb_default.setChecked(false);
            rb_only_work.setChecked(true);
            rb_only_holiday.setChecked(false);
        } else if (mType.equals("2")) {
            rb_default.setChecked(false);
            rb_only_work.setChecked(false);
            rb_only_holiday.setChecked(true);
        }

        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sure:
                // Sends the code from the last option click, or the constructor's type if no
                // option was clicked.
                mDialogListener.returnActivity(mType);
                dismiss();
                break;
            case R.id.rb_default:
                // Each option click stores its code and sets all three checks, so the button shown
                // matches what confirm will send.
                mType = "0";
                rb_default.setChecked(true);
                rb_only_work.setChecked(false);
                rb_only_holiday.setChecked(false);
                break;
            case R.id.rb_only_work:
                mType = "1";
                rb_default.setChecked(false);
                rb_only_work.setChecked(true);
                rb_only_holiday.setChecked(false);
                break;
            case R.id.rb_only_holiday:
                mType = "2";
                rb_default.setChecked(false);
                rb_only_work.setChecked(false);
                rb_only_holiday.setChecked(true);
                break;
            default:
                break;
        }
    }
}
