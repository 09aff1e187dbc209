/*
 * Pages a fixed list of prebuilt Views. Each View is its own page key, so isViewFromObject
 * compares identity, and one shared click listener is attached to every page shown.
 */
package com.torrelix.mall.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 有限页数的幻灯片适配器（引导页）
 */
public class BannerAdapter extends PagerAdapter {
	private List<View> mList;
	private View.OnClickListener mOnClickListener;

	public BannerAdapter(List<View> list, View.OnClickListener onClickListener) {
		this.mList = list;
		this.mOnClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mList.get(position);
		// The same View instance is added again after being destroyed; adding it while it still
		// has a parent would throw, so it is attached only when detached.
		if (view.getParent() == null) {
			container.addView(view);
		}
		if (mOnClickListener != null) {
			view.setOnClickListener(mOnClickListener);
		}
		return view;
	}
}
