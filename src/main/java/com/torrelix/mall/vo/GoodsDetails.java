/*
 * One item of the goods detail page, wrapping a list of Goods that can be replaced.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 商品详情页的一项
 */
public class GoodsDetails extends BaseModel {
	private List<Goods> goods;

	public List<Goods> getGoods() {
		return goods;
	}

	public void setGoods(List<Goods> goods) {
		this.goods = goods;
	}
}
