/*
 * Shows a fixed cross-border tax notice in the generic dialog with a single button. The cancel
 * button and its neighbouring view are hidden, and no listener is passed.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelix.mall.R;

/**
 * 跨境商品税费说明，点"知道了"或空白处关闭
 */
public class TaxDialog extends DialogStyle1 {

	public TaxDialog(Context context) {
		super(context, "根据国家跨境电商政策，跨境商品需缴纳跨境综合税（关税+增值税+消费税），"
				+ "税费以结算页为准，由平台代收代缴。", null);
		// This relies on the cancel button's parent holding the divider at child index 1.
		// Reordering that layout's children would hide the wrong view.
		View tv_cancel = findViewById(R.id.tv_cancel);
		tv_cancel.setVisibility(View.GONE);
		// 按钮间的分隔线
		((ViewGroup) tv_cancel.getParent()).getChildAt(1).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_sure)).setText("知道了");
	}
}
