/*
 * Serializable seckill item with event id, goods id, name, cover, event and market prices, an int
 * percentage, bought and total counts, and start time.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;

/**
 * 秒杀商品
 */
public class SecKill implements Serializable {
	/**
	 * RemindUtils copies this into SecKillRemind.id and removeRemindList matches on that id, so it
	 * is the key of a reminder.
	 */
	private String event_goods_id;
	private String goods_id;
	private String name;
	private String cover;
	private String event_price;
	private String market_price;
	private int percentage;
	private String buy_num;
	private String goods_num;
	private String start_time;// 开抢时间（秒），提醒用

	public String getEvent_goods_id() {
		return event_goods_id;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public String getName() {
		return name;
	}

	public String getCover() {
		return cover;
	}

	public String getEvent_price() {
		return event_price;
	}

	public String getMarket_price() {
		return market_price;
	}

	public int getPercentage() {
		return percentage;
	}

	public String getBuy_num() {
		return buy_num;
	}

	public String getGoods_num() {
		return goods_num;
	}

	public String getStart_time() {
		return start_time;
	}
}
