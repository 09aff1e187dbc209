/*
 * ViewPager whose paging can be switched off with setTouch. While canTouch is false, both
 * interception and touch handling report false, so events stay with the child pages.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 大图浏览的ViewPager，页面为可缩放的ZoomImageView
 */
public class ImageViewPager extends ViewPager {
	private boolean canTouch = true;

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// The short-circuit means the parent is never called for the event when touch is off.
			return canTouch && super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// 双指缩放时ViewPager可能取不到手指索引
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return canTouch && super.onTouchEvent(ev);
	}

	public void setTouch(boolean flag) {
		canTouch = flag;
	}
}
