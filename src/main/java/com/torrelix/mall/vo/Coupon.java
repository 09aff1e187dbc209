/*
 * Serializable coupon owned by the user. It holds face value, minimum spend, end date and days
 * left, and where it applies by scope, shop and goods class.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;

/**
 * 我的优惠券
 */
public class Coupon implements Serializable {
	private String log_id;
	private String name;
	private String value;// 面额，0 表示不使用
	private String quota;// 最低消费
	private String coupon_end;
	/**
	 * Days left is an int, while the money values and end date stay as strings.
	 */
	private int end_lastday;// 剩余天数
	private String scope;
	private String shop_id;
	private String goods_class;

	public String getLog_id() {
		return log_id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * value is the only field that can be changed after parsing.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getQuota() {
		return quota;
	}

	public String getCoupon_end() {
		return coupon_end;
	}

	public int getEnd_lastday() {
		return end_lastday;
	}

	public String getScope() {
		return scope;
	}

	public String getShop_id() {
		return shop_id;
	}

	public String getGoods_class() {
		return goods_class;
	}
}
