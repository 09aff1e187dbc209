/*
 * Discovery article with id, title, image, body content and add time, all strings and read-only.
 */
package com.torrelix.mall.vo;

/**
 * 发现
 */
public class Find extends BaseModel {
	private String id;
	private String title;
	private String pic;
	private String content;
	private String add_time;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPic() {
		return pic;
	}

	public String getContent() {
		return content;
	}

	public String getAdd_time() {
		return add_time;
	}
}
