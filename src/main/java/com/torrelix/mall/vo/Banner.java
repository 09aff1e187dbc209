/*
 * Banner ad with an id, a name and an image path, beside whatever BaseModel adds.
 */
package com.torrelix.mall.vo;

/**
 * 广告图
 */
public class Banner extends BaseModel {
	private String id;
	private String name;
	private String pic;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}
}
