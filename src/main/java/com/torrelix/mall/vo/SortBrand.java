/*
 * A brand under a category, with its id and name, read-only.
 */
package com.torrelix.mall.vo;

/**
 * 分类下的品牌
 */
public class SortBrand {
	private String brand_id;
	private String brand_name;

	public String getBrand_id() {
		return brand_id;
	}

	public String getBrand_name() {
		return brand_name;
	}
}
