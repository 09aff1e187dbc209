/*
 * A home page floor with an id, a template name and image, an end time and its event goods. Only
 * end_time and event_goods can be replaced after parsing; the other fields stay as loaded.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 首页楼层
 */
public class Home extends BaseModel {
	private String id;
	private String tpl_name;
	private String wap_tpl_pic;
	private String end_time;
	private List<Goods> event_goods;

	public String getId() {
		return id;
	}

	public String getTpl_name() {
		return tpl_name;
	}

	public String getWap_tpl_pic() {
		return wap_tpl_pic;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public List<Goods> getEvent_goods() {
		return event_goods;
	}

	public void setEvent_goods(List<Goods> event_goods) {
		this.event_goods = event_goods;
	}
}
