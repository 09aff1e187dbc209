/*
 * Serializable order record with number, status, refund status, add time, shop and warehouse, and
 * ciq_type. Its amounts are split into goods, coupon, freight, tax and discount, plus the order
 * total, with the order's goods and proof images.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 订单
 */
public class Order implements Serializable {
	private String id;
	private String order_sn;
	private String status;
	private String refund_status;
	private String add_time;
	/**
	 * A long count of seconds, while every money value here is a string that must be parsed before
	 * any arithmetic.
	 */
	private long expire_time;// 剩余支付秒数
	private String shop_name;
	private String ware_name;
	private String ciq_type;
	private String goods_amount;
	private String coupon_value;
	private String freight;
	private String tax;
	private String order_discount;
	private String order_amount;
	private List<Goods> goods;
	private List<String> proof_image;

	public String getId() {
		return id;
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * status and proof_image are the only fields with setters, so these two can be updated in
	 * memory after parsing.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getRefund_status() {
		return refund_status;
	}

	public String getAdd_time() {
		return add_time;
	}

	public long getExpire_time() {
		return expire_time;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getWare_name() {
		return ware_name;
	}

	public String getCiq_type() {
		return ciq_type;
	}

	public String getGoods_amount() {
		return goods_amount;
	}

	public String getCoupon_value() {
		return coupon_value;
	}

	public String getFreight() {
		return freight;
	}

	public String getTax() {
		return tax;
	}

	public String getOrder_discount() {
		return order_discount;
	}

	public String getOrder_amount() {
		return order_amount;
	}

	public List<Goods> getGoods() {
		return goods;
	}

	public List<String> getProof_image() {
		return proof_image;
	}

	public void setProof_image(List<String> proof_image) {
		this.proof_image = proof_image;
	}
}
