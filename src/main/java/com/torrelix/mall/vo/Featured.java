/*
 * Featured block with an image, two price strings and a list of goods, beside whatever BaseModel
 * holds.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 精选（图片和商品）
 */
public class Featured extends BaseModel {
	private String pic;
	private String goods_price;
	private String lowest_price;
	private List<Goods> goods;

	public String getPic() {
		return pic;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public String getLowest_price() {
		return lowest_price;
	}

	public List<Goods> getGoods() {
		return goods;
	}
}
