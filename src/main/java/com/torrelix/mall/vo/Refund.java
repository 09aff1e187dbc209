/*
 * One refund progress step: a message and the time it was added.
 */
package com.torrelix.mall.vo;

/**
 * 退款进度
 */
public class Refund {
	private String message;
	private String add_time;

	public String getMessage() {
		return message;
	}

	public String getAdd_time() {
		return add_time;
	}
}
