/*
 * Confirmation dialog listing goods that are short of stock, built on DialogStyle1 with the sure
 * button relabelled. The listener gets true from that button.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.vo.Goods;

import java.util.List;

/**
 * 再次购买时部分商品库存不足：列出这些商品，确定则把其余商品加入购物车（返回true）
 */
public class AgainBuyDialog extends DialogStyle1 {

	public AgainBuyDialog(Context context, List<Goods> list, DialogListener listener) {
		super(context, getText(list), listener);
		((TextView) findViewById(R.id.tv_sure)).setText("加入购物车");
	}

	private static String getText(List<Goods> list) {
		StringBuilder text = new StringBuilder("以下商品库存不足:\n");
		if (list != null) {
			for (Goods goods : list) {
				// Uses name when present, else goods_name. A null list gives just the header line
				// and the closing question.
				text.append(goods.getName() != null ? goods.getName() : goods.getGoods_name()).append('\n');
			}
		}
		return text.append("是否将其余商品加入购物车?").toString();
	}
}
