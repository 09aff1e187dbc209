/*
 * Reports the scrolled View together with its vertical scroll distance y.
 */
package com.torrelix.mall.listener;

import android.view.View;

/**
 * 滚动距离回调
 */
public interface OnScrollYListener {
	void onScrollY(View view, int y);
}
