/*
 * A grid used as the child of PullToRefreshLayout. It reports whether a pull may start, holds the
 * optional load-more footer, and on each scroll passes an estimated vertical offset to the scroll
 * listener. getScrollDisY builds that offset from row heights it caches as rows reach the top.
 * onScrollChanged uses the offset to show the back-to-top button past 1000 px, and calls
 * onScrollBottom when auto-load is on and isBottom holds.
 */
package com.torrelix.mall.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.weight.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

public class PullableGridView extends GridViewWithHeaderAndFooter implements Pullable{
	private final String TAG = getClass().getSimpleName();
	private View mLoadMore;
	private boolean canPullDown = true;
	private boolean canAutoLoad = true;
	private OnScrollBottomListener mOnScrollBottomListener;
	private OnScrollYListener mOnScrollYListener;
	private ImageView iv_join_cart;

	public PullableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public PullableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public PullableGridView(Context context) {
		super(context);
		this.mContext = context;
	}

	private Context mContext;

	/**
	 * Needs to run before the layout's first onLayout, which reads getLoadMoreView only once.
	 */
	public void addLoadMoreView(int layout) {
		mLoadMore = LayoutInflater.from(mContext).inflate(layout, this, false);
		// The footer consumes every touch it receives.
		mLoadMore.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		addFooterView(mLoadMore);
	}

	@Override
	public View getLoadMoreView() {
		return mLoadMore;
	}
	@Override
	public void setOnScrollYListener(OnScrollYListener listener) {
		mOnScrollYListener = listener;
	}
	@Override
	public void setOnScrollBottomListener(OnScrollBottomListener listener) {
		mOnScrollBottomListener = listener;
	}

	public void returnTop(){
		setSelection(0);
	}

	@Override
	public boolean canPullDown() {
		// False whenever the layout has switched pulling off; otherwise true if the grid is empty
		// or its first item sits at or below the top edge.
		if (!canPullDown) {
			return canPullDown;
		} else if (getCount() == 0) {
			return true;
		} else if (getFirstVisiblePosition() == 0 && getChildAt(0) != null
				&& getChildAt(0).getTop() >= 0) {
			return true;
		} else
			return false;
	}

	@Override
	public void setPullDown(boolean pullDown) {
		this.canPullDown = pullDown;
	}

	@Override
	public void setAutoLoad(boolean autoLoad) {
		this.canAutoLoad = autoLoad;
	}

	@Override
	public void setJoinCart(ImageView iv) {
		iv_join_cart = iv;
	}

	@Override
	public void showJoinCart(int visible) {
		if (iv_join_cart!=null) {
			iv_join_cart.setVisibility(visible);
		}
	}

	private List<Integer> mHeight=new ArrayList<Integer>();
	private int mLastIndex = 0;
	private boolean isFirst = true;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int y = getScrollDisY();
		if (mOnScrollYListener != null) {
			mOnScrollYListener.onScrollY(this, y);
		}
		if (mOnScrollBottomListener != null) {
			if (canAutoLoad && isBottom()) {
				mOnScrollBottomListener.onScrollBottom();
			}
			// 1000 px of estimated scroll is the threshold for showing the back-to-top button.
			if (y >= 1000 ) {
				mOnScrollBottomListener.showButton(true);
			} else if (y < 1000 ) {
				mOnScrollBottomListener.showButton(false);
			}
		}
	}




	/**
	 * Heights are appended once for each new row index, in the order rows reach the top; indexes
	 * with no cached height add nothing. Example: with 3 columns and 300 px rows cached, first
	 * visible position 6 gives index 2, so y = 300 + 300 − top; a top of −50 gives 650.
	 */
	public int getScrollDisY() {
		int y = 0;
		View c = getChildAt(0);
		if (c != null) {
			if (isFirst) {
				isFirst = false;
				mHeight.add(c.getHeight());
			}
			int top = c.getTop();
			int index = getFirstVisiblePosition()/getNumColumns();
			if (index>mLastIndex) {
				mLastIndex = index;
				mHeight.add(c.getHeight());
			}
			for(int i = 0;i<index;i++){
				if (i<mHeight.size()) {
					y+=mHeight.get(i);
				}

			}
			// top is 0 or negative when the first row is partly scrolled off, so subtracting it
			// adds the hidden part.
			y -=top;
		}
		return y;
	}
	/**
	 * Drops the cached heights, so the next call records the first row again.
	 */
	public void resetY(){
		mHeight = new ArrayList<Integer>();
		isFirst = true;
		mLastIndex = 0;
	}
	public boolean isBottom() {
		boolean f;
		// True only when the last adapter item is shown and its bottom equals the grid's measured
		// height exactly.
		if ((this.getLastVisiblePosition() == this.getCount() - 1 &&
				getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()) != null &&
				getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom() == this.getMeasuredHeight())) {
			f = true;
		} else {
			f = false;
		}
		return f;
	}

}
