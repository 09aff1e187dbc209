/*
 * Read-only record of one shopping-card bill: amount, payment time, type code and its text, order
 * number, source, merchant, description and the goods bought.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 购物卡账单
 */
public class CardBill {
	private String id;
	/**
	 * Declared as a plain Object, so Gson fills it with whatever JSON shape arrives, such as a
	 * map, list, string or number.
	 */
	private Object detail;
	private String payment_time;
	private String order_amount;
	private String type;// 10/20/30
	private String typecn;
	private String order_sn;
	private String from;
	private String mer_name;
	private String descr;
	private List<Goods> goods;

	public String getId() {
		return id;
	}

	public Object getDetail() {
		return detail;
	}

	public String getPayment_time() {
		return payment_time;
	}

	public String getOrder_amount() {
		return order_amount;
	}

	public String getType() {
		return type;
	}

	public String getTypecn() {
		return typecn;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public String getFrom() {
		return from;
	}

	public String getMer_name() {
		return mer_name;
	}

	public String getDescr() {
		return descr;
	}

	public List<Goods> getGoods() {
		return goods;
	}

	// 账单商品
	public static class Goods {
		private String goods_name;

		public String getGoods_name() {
			return goods_name;
		}
	}
}
