/*
 * Callbacks are loosely typed: params and map are raw Maps, and responses arrive as a generic T.
 */
package com.torrelix.mall.listener;

import java.util.Map;

/**
 * 规范化网络请求（BaseActivity、BaseFragment 实现）
 */
public interface HttpListener {
	void httpRequest(int action);

	void httpParams(Map params, Map map);

	<T> void httpResponse(T t);

	<T> void onRefresh(T t);

	<T> void onLoadMore(T t);
}
