/*
 * One points history line: a type code, detail text, points changed and time, all strings.
 */
package com.torrelix.mall.vo;

/**
 * 积分明细
 */
public class Score {
	private String type;// 10:获得
	private String detail;
	private String this_points;
	private String add_time;

	public String getType() {
		return type;
	}

	public String getDetail() {
		return detail;
	}

	public String getThis_points() {
		return this_points;
	}

	public String getAdd_time() {
		return add_time;
	}
}
