/*
 * Browsing history entry with two ids (id and _id), a name, cover, price and day, all read-only
 * strings.
 */
package com.torrelix.mall.vo;

/**
 * 浏览记录
 */
public class Mark {
	private String id;
	private String _id;
	private String name;
	private String cover;
	private String price;
	private String day;

	public String getId() {
		return id;
	}

	public String get_id() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public String getCover() {
		return cover;
	}

	public String getPrice() {
		return price;
	}

	public String getDay() {
		return day;
	}
}
