/*
 * A ListView for a pull-to-refresh container: it reports whether it may be pulled down, fires a
 * bottom callback for auto-loading and estimates how far it has scrolled. onScrollChanged drives
 * the callbacks. It gets an offset from getScrollDisY and passes it to the scroll-Y listener. It
 * then fires onScrollBottom when auto-load is on and the last row sits flush with the bottom, and
 * toggles a button at 1000 px. The offset comes from a cache of row heights filled as new
 * first-visible positions are reached, and resetY empties that cache.
 */
package com.torrelix.mall.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrelix.mall.listener.OnScrollYListener;

import java.util.ArrayList;
import java.util.List;

public class PullableListView extends ListView implements Pullable {

	private final String TAG = getClass().getSimpleName();
	private OnScrollBottomListener mOnScrollBottomListener;
	private OnScrollYListener mOnScrollYListener;
	private Context mContext;
	private View mLoadMore;
	private boolean canPullDown = true;
	private boolean canAutoLoad = true;
	/**
	 * Row heights appended as new first-visible positions are reached; getScrollDisY sums them by
	 * index.
	 */
	private List<Integer> mHeight = new ArrayList<Integer>();
	/**
	 * Highest first-visible position recorded so far; it only grows until resetY sets it back to
	 * 0.
	 */
	private int mLastIndex = 0;
	/**
	 * Makes the first getScrollDisY call that finds a child record that child's height.
	 */
	private boolean isFirst = true;
	private ImageView iv_join_cart;

	public PullableListView(Context context) {
		super(context);
		this.mContext = context ;
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context ;
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context ;
	}

	public void addLoadMoreView(int layoutId) {
		// Inflated with this list as parent for its layout params but not attached, because
		// AdapterView rejects addView and footers must go through addFooterView.
		mLoadMore = LayoutInflater.from(mContext).inflate(layoutId, this, false);
		mLoadMore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				//加载项的触摸事件直接消费掉
				return true;
			}
		});
		this.addFooterView(mLoadMore);
	}

	/**
	 * Needs addLoadMoreView to have run first, since mLoadMore is only assigned there.
	 */
	public void setLoadMoreVisibility(int visiable) {
		mLoadMore.setVisibility(visiable);
	}

	@Override
	public View getLoadMoreView() {//加载项
		return mLoadMore;
	}

	@Override
	public void setOnScrollYListener(OnScrollYListener scrollYListener) {
		this.mOnScrollYListener = scrollYListener;
	}

	@Override
	public void setOnScrollBottomListener(OnScrollBottomListener scrollBottomListener) {
		this.mOnScrollBottomListener = scrollBottomListener;
	}

	@Override
	public void returnTop() {
		this.setSelection(0);
	}

	@Override
	public boolean canPullDown() {
			// When disabled this returns false no matter where the list sits.
			if(!canPullDown) {
				return canPullDown;
			} else {
				if (getCount() == 0) {
					// 没有item的时候也可以下拉刷新
					return true;
				} else if (getFirstVisiblePosition() == 0
						&& getChildAt(0) != null
						&& getChildAt(0).getTop() >= 0) {
					// 滑到ListView的顶部了
					return true;
				} else
					return false;
			}

	}

	/**
	 * getCount includes header and footer rows, so the last position may be the load-more footer.
	 * getChildAt takes an index among visible children, hence last minus first. The bottom must
	 * equal the measured height exactly: a bottom of 1198 in a 1200 px list is not the bottom.
	 */
	public boolean isBottom(){
		if(getLastVisiblePosition() == (getCount() - 1)){
			if((getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) != null) && getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() == getMeasuredHeight()){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	@Override
	public void setPullDown(boolean flag) {
		canPullDown = flag;
	}

	@Override
	public void setAutoLoad(boolean flag) {
		canAutoLoad = flag;
	}

	@Override
	public void setJoinCart(ImageView view) {
		iv_join_cart = view;
	}

	@Override
	public void showJoinCart(int visible) {
		if(iv_join_cart != null){
			iv_join_cart.setVisibility(visible);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int tr = getScrollDisY();
		if (mOnScrollYListener != null) {
			mOnScrollYListener.onScrollY(this, tr);
		}
		if (mOnScrollBottomListener != null) {
			// Fires on every scroll change while the list stays at the bottom, so the listener may
			// be called several times for one load.
			if(canAutoLoad && isBottom()){
				mOnScrollBottomListener.onScrollBottom();
			}
			// Threshold in pixels of the estimated offset; the two branches cover every value, so
			// the button state is refreshed on each scroll.
			if (tr >= 1000) {
				mOnScrollBottomListener.showButton(true);
			} else if (tr < 1000) {
				mOnScrollBottomListener.showButton(false);
			}
		}
	}

	/**
	 * Adds the recorded heights of the rows above the first visible one and subtracts that row's
	 * top. With heights [200, 200], first visible 2 and top -50, the result is 400 - (-50) = 450.
	 * Positions with no recorded height add nothing, because of the size guard.
	 */
	public int getScrollDisY(){

		//第一个可见的Item
		View c = this.getChildAt(0);
		int scrollY = 0;
		if(c == null) {
			return 0;
		}
		if(isFirst) {
			isFirst = false;
			mHeight.add(c.getHeight());
		}
		// 获取该Item顶部距离ListView顶部的高度(矫正后的高度)
		int top = c.getTop();
		//Item位置
		int firstVisiblePosition = this.getFirstVisiblePosition();
		// Records a height only when scrolling past the previous maximum, so scrolling back up
		// adds no duplicates.
		if(firstVisiblePosition > mLastIndex) {
			mLastIndex = firstVisiblePosition;
			mHeight.add(c.getHeight());
		}
		//计算listview的项目总高度scrollY
		for (int i = 0; i < firstVisiblePosition; i++) {
			if (i < mHeight.size()) {
				scrollY += mHeight.get(i);
			}
		}
		scrollY = scrollY - top;
		return scrollY;
	}

	/**
	 * Clears the cached heights so the next getScrollDisY starts measuring from scratch.
	 */
	public void resetY() {
		mHeight = new ArrayList<Integer>();
		isFirst = true;
		mLastIndex = 0;
	}
}
