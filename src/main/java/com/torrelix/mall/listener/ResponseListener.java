package com.torrelix.mall.listener;

/**
 * 网络请求回调：失败为 null，成功为控制Map加上 "json"（响应内容）
 */
public interface ResponseListener {
	void onResponse(Object response);
}
