/*
 * A subcategory under a category, holding only an id and a name.
 */
package com.torrelix.mall.vo;

/**
 * 分类下的子分类
 */
public class SortGoods {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
