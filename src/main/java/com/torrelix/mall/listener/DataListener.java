/*
 * Single-method callback; the receiver must cast the untyped Object itself.
 */
package com.torrelix.mall.listener;

/**
 * 数据回调
 */
public interface DataListener {
	void returnData(Object object);
}
