/*
 * Read-only brand entry with two ids, a name and a follower count that is kept as a string.
 */
package com.torrelix.mall.vo;

/**
 * 品牌
 */
public class Brand {
	private String id;
	private String brand_id;
	private String name;
	private String foucs;// 关注人数

	public String getId() {
		return id;
	}

	public String getBrand_id() {
		return brand_id;
	}

	public String getName() {
		return name;
	}

	public String getFoucs() {
		return foucs;
	}
}
