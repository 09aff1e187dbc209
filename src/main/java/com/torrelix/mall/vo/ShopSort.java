/*
 * A shop category with an id, a name and its ShopSortItem children in data, which can be replaced.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 店铺分类
 */
public class ShopSort {
	private String id;
	private String name;
	private List<ShopSortItem> data;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<ShopSortItem> getData() {
		return data;
	}

	public void setData(List<ShopSortItem> data) {
		this.data = data;
	}
}
