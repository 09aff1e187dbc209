/*
 * Country pavilion ad holding just an image path, beside whatever BaseModel adds.
 */
package com.torrelix.mall.vo;

/**
 * 国家馆广告
 */
public class Adv extends BaseModel {
	private String pic;

	public String getPic() {
		return pic;
	}
}
