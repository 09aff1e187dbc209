/*
 * Keeps the infinite adapter's index in step with the selected page, pauses it while the user
 * drags and resumes it once scrolling is idle.
 */
package com.torrelix.mall.listener;

import android.support.v4.view.ViewPager;

import com.torrelix.mall.adapter.BannerInfiniteAdapter;

/**
 * 无限轮播的页面监听：同步自动轮播下标，拖动时暂停，并换算指示点
 */
public class BannerPageListener implements ViewPager.OnPageChangeListener {
	private BannerInfiniteAdapter mAdapter;
	private int mCount;
	private BannerIndicatorListener mListener;
	private int mLast = 0;

	public BannerPageListener(BannerInfiniteAdapter adapter, int count, BannerIndicatorListener listener) {
		mAdapter = adapter;
		mCount = count;
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mAdapter.setIndex(position);
		// A count of 0 or less skips the indicator, because the modulo below would throw; the
		// adapter index is still updated.
		if (mCount <= 0) return;
		// Maps the unbounded pager position onto a dot index; with 3 banners, position 7 gives dot
		// 1. mLast starts at 0.
		int current = position % mCount;
		mListener.setIndicator(current, mLast);
		mLast = current;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			mAdapter.setPause(true);
		} else if (state == ViewPager.SCROLL_STATE_IDLE) {
			mAdapter.setPause(false);
		}
	}
}
