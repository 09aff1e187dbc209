/*
 * Message with a type name, content and add time, beside BaseModel's fields, all read-only.
 */
package com.torrelix.mall.vo;

/**
 * 消息
 */
public class Message extends BaseModel {
	private String type_name;
	private String content;
	private String addtime;

	public String getType_name() {
		return type_name;
	}

	public String getContent() {
		return content;
	}

	public String getAddtime() {
		return addtime;
	}
}
