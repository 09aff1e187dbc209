/*
 * Reminder record that RemindUtils fills by copying from a SecKill and then stores as JSON. price
 * comes from the event price, old_price from the market price, and id is the value
 * removeRemindList compares.
 */
package com.torrelix.mall.vo;

/**
 * 秒杀提醒（由 RemindUtils 生成）
 */
public class SecKillRemind {
	private String id;// event_goods_id
	private String goods_id;
	private String name;
	private String cover;
	private String price;
	private String old_price;
	/**
	 * Copied as a string from SecKill.start_time with no conversion.
	 */
	private String time;// 开抢时间（秒）

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getOld_price() {
		return old_price;
	}

	public void setOld_price(String old_price) {
		this.old_price = old_price;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
