package com.torrelix.mall.listener;

/**
 * 轮播指示点回调：current、last 为 [0, count) 内的下标
 */
public interface BannerIndicatorListener {
	void setIndicator(int current, int last);
}
