/*
 * One logistics tracking step: a message and its time, both strings.
 */
package com.torrelix.mall.vo;

/**
 * 物流信息
 */
public class Logistics {
	private String message;
	private String time;

	public String getMessage() {
		return message;
	}

	public String getTime() {
		return time;
	}
}
