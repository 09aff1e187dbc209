package com.torrelix.mall.wheel;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {

	int getItemsCount();

	/**
	 * The index runs from 0 to getItemsCount() - 1.
	 */
	String getItem(int index);

	/**  用来返回最大文本长度。对 WheelList 里面的文本设置统一的宽度使用
	 * @return the maximum length of item text
	 */
	int getMaximumLength();
}
