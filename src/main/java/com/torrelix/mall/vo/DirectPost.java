/*
 * A direct-mail floor: title and subtitle, logo and ad image, and the goods list shown under it,
 * all read-only.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 直邮楼层
 */
public class DirectPost {
	private String class_show_name;
	private String class_sub_name;
	private String floor_logo;
	private String floor_adv;
	private List<Goods> goods;

	public String getClass_show_name() {
		return class_show_name;
	}

	public String getClass_sub_name() {
		return class_sub_name;
	}

	public String getFloor_logo() {
		return floor_logo;
	}

	public String getFloor_adv() {
		return floor_adv;
	}

	public List<Goods> getGoods() {
		return goods;
	}
}
