/*
 * Guarantee item built in code: a title, an int resource id in content, and a selected flag that
 * is given at construction and can be changed later.
 */
package com.torrelix.mall.vo;

/**
 * 保障说明项（本地生成）
 */
public class ItemEntity {
	private String title;
	private int content;// 图片资源id
	private boolean click;

	public ItemEntity(String title, int content, boolean click) {
		this.title = title;
		this.content = content;
		this.click = click;
	}

	public String getTitle() {
		return title;
	}

	public int getContent() {
		return content;
	}

	public boolean isClick() {
		return click;
	}

	public void setClick(boolean click) {
		this.click = click;
	}
}
