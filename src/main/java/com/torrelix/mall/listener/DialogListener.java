/*
 * The receiver gets an untyped Object and must cast it to the type it expects.
 */
package com.torrelix.mall.listener;

/**
 * 对话框结果回调
 */
public interface DialogListener {
	void returnActivity(Object object);
}
