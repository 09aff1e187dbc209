/*
 * A transparent notice dialog that shows itself on construction and closes on a tap on its
 * content, an outside touch, or after five seconds.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.torrelix.mall.R;

public class TaxOrderDialog extends Dialog {

    private LinearLayout ll_dialog;

    public TaxOrderDialog(Context context) {
        super(context, R.style.Transparent);
        setContentView(R.layout.dialog_tax_order);
        show();
        setCanceledOnTouchOutside(true);
        // mHandler is a field initializer, so it already exists when the constructor body runs;
        // the empty message just triggers dismiss() 5000 ms later.
        mHandler.sendMessageDelayed(new Message(), 5000);
        ll_dialog = (LinearLayout) findViewById(R.id.ll_dialog);
        ll_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so the
     * dialog must be created on a thread with a looper, such as the main thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismiss();
        }
    };
}
