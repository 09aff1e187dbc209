/*
 * Reuses the generic two-button dialog with its own message and relabeled buttons. It wraps the
 * caller's listener so the listener hears only a true result.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

/**
 * 离开收银台确认框，只有点"确定离开"才回调
 */
public class PayCancelDialog extends DialogStyle1 {

	public PayCancelDialog(Context context, final DialogListener listener) {
		super(context, "订单尚未支付，确定要离开收银台吗?", new DialogListener() {
			@Override
			public void returnActivity(Object object) {
				// The base dialog's result is unboxed as a Boolean. False is dropped here, so the
				// wrapped listener is only ever called with true.
				if ((Boolean) object) {
					listener.returnActivity(true);
				}
			}
		});
		((TextView) findViewById(R.id.tv_cancel)).setText("继续支付");
		((TextView) findViewById(R.id.tv_sure)).setText("确定离开");
	}
}
