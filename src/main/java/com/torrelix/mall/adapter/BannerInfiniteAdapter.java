/*
 * Feeds a ViewPager an endless run of pages by reporting Integer.MAX_VALUE items and mapping each
 * position back onto the view list by modulo. A java.util.Timer ticks once a second on its own
 * thread and counts ticks while not paused. Every `time` ticks it posts the next page index
 * through a Handler, which calls setCurrentItem. setPause and setIndex change the counters the
 * timer reads, and destroyTimer cancels the ticks.
 */
package com.torrelix.mall.adapter;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BannerInfiniteAdapter extends PagerAdapter {
	private final String TAG = getClass().getSimpleName();
	private ViewPager mViewPager;
	private List<View> mList;
	private Timer mTimer;
	private View.OnClickListener mOnClickListener;
	private int mChildCount = 0;
	private Boolean isPause = false;
	private int mIndex = 0;
	private int mCount = 0;

	public BannerInfiniteAdapter(ViewPager viewPager, List<View> list,
			View.OnClickListener onClickListener) {
		this.mViewPager = viewPager;
		this.mList = list;
		this.mOnClickListener = onClickListener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Set to Integer.MAX_VALUE here, so after a refresh getItemPosition answers POSITION_NONE
		// for practically every page and the pager rebuilds them from mList.
		this.mChildCount = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		int position;
		if (mChildCount > 0) {
			mChildCount--;
			position = POSITION_NONE;
		} else {
			position = super.getItemPosition(object);
		}
		return position;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;// 无限大的循环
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
		// With 3 views, position 7 maps to 7 % 3 = 1, the second view.
		position = position % mList.size();
		View view = mList.get(position);
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		// A short list can hand the same View object to two positions; it is added only if it is
		// not already attached.
		if (viewGroup == null) {
			container.addView(view);
		}
		if (mOnClickListener != null) {
			view.setOnClickListener(mOnClickListener);
		}
		return view;
	}

	public void setPause(boolean bool) {
		this.isPause = bool;
		// Resetting the count makes a resumed banner wait a full interval before the next flip.
		mCount = 0;
	}

	public void setIndex(int num) {
		this.mIndex = num;
	}

	public int getIndex() {
		return this.mIndex;
	}

	public void notifyData(List<View> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	/** 收到计时消息后切换pager */
	Handler mHandler = new Handler() {
		// A Handler built with no looper binds to the constructing thread's looper, so
		// setCurrentItem runs there rather than on the Timer thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mViewPager.setCurrentItem(msg.what);// 跳转到某页
		}
	};

	public void startTimer(final int time) {// 参数单位为秒
		/* Timer-TimerTask，实现Runnable接口，每隔一段时间会执行 */
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				if (!isPause) {
					mCount++;
				}
				// Example with time = 3: ticks at 3, 4 and 5 s bring mCount to 3 and flip at 5 s,
				// then again every 3 s.
				if (mCount == time) {
					mCount = 0;
					mIndex++;
					Message msg = new Message();// 创建一个Message对象
					msg.what = mIndex;// 设置消息的标识码
					mHandler.sendMessage(msg);// 发送消息给Handler以便更改UI和更新ViewPager的item
				}
			}
		}, time * 1000, 1000);// 延迟time秒后开始，每秒执行一次
	}

	public void destroyTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
}
