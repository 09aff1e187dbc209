/*
 * Shop card with id, name, intro, type, favourite count, goods count, follow count and a goods
 * list, beside BaseModel's fields.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 店铺
 */
public class Shop extends BaseModel {
	private String id;
	private String name;
	private String intro;
	private String type;
	private String favoritenum;
	private String goods_num;
	private String foucs;
	private List<Goods> goods;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIntro() {
		return intro;
	}

	public String getType() {
		return type;
	}

	public String getFavoritenum() {
		return favoritenum;
	}

	public String getGoods_num() {
		return goods_num;
	}

	public String getFoucs() {
		return foucs;
	}

	/**
	 * Only foucs and goods can be changed after parsing; foucs stays a string even though it holds
	 * a count.
	 */
	public void setFoucs(String foucs) {
		this.foucs = foucs;
	}

	public List<Goods> getGoods() {
		return goods;
	}

	public void setGoods(List<Goods> goods) {
		this.goods = goods;
	}
}
