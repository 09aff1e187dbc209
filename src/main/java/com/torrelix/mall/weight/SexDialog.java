/*
 * Turns the generic two-button dialog into a gender picker. It relabels the buttons and maps the
 * Boolean result to a code string.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;

/**
 * 性别选择：男返回"1"，女返回"2"；点空白处取消不回调
 */
public class SexDialog extends DialogStyle1 {

	public SexDialog(Context context, final DialogListener listener) {
		super(context, "请选择性别", new DialogListener() {
			@Override
			public void returnActivity(Object object) {
				// The base dialog's Boolean is unboxed: false gives "1" and true gives "2", so the
				// caller always receives a String.
				listener.returnActivity((Boolean) object ? "2" : "1");
			}
		});
		((TextView) findViewById(R.id.tv_cancel)).setText("男");
		((TextView) findViewById(R.id.tv_sure)).setText("女");
	}
}
