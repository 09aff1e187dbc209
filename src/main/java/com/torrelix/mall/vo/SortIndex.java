/*
 * Category tab with an id, a name and a selected flag, all settable. click starts false, so a tab
 * counts as selected only once its flag is set.
 */
package com.torrelix.mall.vo;

/**
 * 分类（标签）
 */
public class SortIndex {
	private String id;
	private String name;
	private boolean click;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isClick() {
		return click;
	}

	public void setClick(boolean click) {
		this.click = click;
	}
}
