/*
 * ViewPager made to page vertically. A page transformer moves each page from horizontal to
 * vertical placement, and touch coordinates are swapped so vertical drags drive the parent's
 * horizontal paging. Overscroll effects are off, and paging can be disabled with setTouch.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖直翻页的ViewPager（头条滚动）：页面按水平位置换算成竖直位移
 */
public class VerticalViewPager extends ViewPager {
	private boolean canTouch = true;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Translating X by -position cancels the normal sideways offset, and height *
				// position stacks the pages vertically. A page at position 1 sits one page height
				// below.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	/**
	 * 交换触摸事件的横竖坐标，使上下滑动翻页
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float w = getWidth(), h = getHeight();
		// Scales each axis into the other's range and changes the event in place. For example, a y
		// at half the height becomes an x at half the width.
		ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canTouch) {
			return false;
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The same event object goes on to the children, so a second swap restores its original
		// coordinates exactly.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Unlike the intercept path, the event is left swapped after touch handling.
		return canTouch && super.onTouchEvent(swapXY(ev));
	}

	public void setTouch(boolean flag) {
		canTouch = flag;
	}
}
