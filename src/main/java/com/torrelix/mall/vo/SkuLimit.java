/*
 * One spec combination with its sku id and code, cover, price and stock.
 */
package com.torrelix.mall.vo;

import java.util.Map;

/**
 * 规格组合（库存、价格）
 */
public class SkuLimit {
	private String sku_id;
	private String sku;
	private String cover;
	private String price;
	private String storage;
	/**
	 * Values are typed Object, so a JSON number arrives from Gson as a Double; an option id 3 read
	 * that way prints as 3.0.
	 */
	private Map<String, Object> spec;// attr_id -> option id

	public String getSku_id() {
		return sku_id;
	}

	public String getSku() {
		return sku;
	}

	public String getCover() {
		return cover;
	}

	public String getPrice() {
		return price;
	}

	public String getStorage() {
		return storage;
	}

	public Map<String, Object> getSpec() {
		return spec;
	}
}
