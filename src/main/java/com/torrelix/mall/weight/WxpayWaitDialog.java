/*
 * Shows the dialog_wxpay_wait layout in a dialog with the transparent style, showing it as soon as
 * it is constructed.
 */
package com.torrelix.mall.weight;

import android.app.Dialog;
import android.content.Context;

import com.torrelix.mall.R;

public class WxpayWaitDialog extends Dialog{
	
	public WxpayWaitDialog(Context context) {
		super(context, R.style.Transparent);
		
		setContentView(R.layout.dialog_wxpay_wait);
		show();
	}

}
