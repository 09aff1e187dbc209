/*
 * Shows a full-width popup with four fixed reason rows; tapping one sends a string code to the
 * DialogListener and closes the popup. The four rows map to the codes "2" through "5" in order. No
 * dismiss listener is set, so closing by an outside touch or back press sends nothing.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

public class PopupWindowReason extends PopupWindow implements View.OnClickListener {

    private TextView tv_reason1;
    private TextView tv_reason2;
    private TextView tv_reason3;
    private TextView tv_reason4;

    private Context mContext;
    private View mPopupView;
    private DialogListener mDialogListener;

    public PopupWindowReason(Context context, DialogListener listener) {
        mContext = context;
        mDialogListener = listener;
        initPopupWindow();
    }

    protected void initPopupWindow() {
        // The context is cast to Activity to get its inflater, so this popup can only be built
        // from an Activity.
        mPopupView = (((Activity) mContext).getLayoutInflater())
                .inflate(R.layout.dialog_refund_reason, null);
        this.setContentView(mPopupView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // A transparent background, so only the layout's own drawing is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // All four rows share this class as their click handler; onClick tells them apart by view
        // id.
        tv_reason1 = (TextView) mPopupView.findViewById(R.id.tv_reason1);
        tv_reason1.setOnClickListener(this);
        tv_reason2 = (TextView) mPopupView.findViewById(R.id.tv_reason2);
        tv_reason2.setOnClickListener(this);
        tv_reason3 = (TextView) mPopupView.findViewById(R.id.tv_reason3);
        tv_reason3.setOnClickListener(this);
        tv_reason4 = (TextView) mPopupView.findViewById(R.id.tv_reason4);
        tv_reason4.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_reason1:
                // Codes start at "2": the first row sends "2" and the fourth sends "5". The
                // listener is called before dismiss().
                mDialogListener.returnActivity("2");
                dismiss();
                break;
            case R.id.tv_reason2:
                mDialogListener.returnActivity("3");
                dismiss();
                break;
            case R.id.tv_reason3:
                mDialogListener.returnActivity("4");
                dismiss();
                break;
            case R.id.tv_reason4:
                mDialogListener.returnActivity("5");
                dismiss();
                break;
        }
    }
}
