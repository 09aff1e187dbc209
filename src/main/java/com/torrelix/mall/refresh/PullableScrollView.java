/*
 * A ScrollView variant of the same pull contract, built on ObservableScrollView. onScrollChanged
 * fires onScrollBottom once the scroll position is within 200 px of the end of its single child.
 * It also shows and hides a button with a gap between the show and hide points. canPullDown allows
 * a pull only at scroll position 0. The cart icon's visibility is kept in a field so a view
 * attached later takes the same state.
 */
package com.torrelix.mall.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.weight.ObservableScrollView;

public class PullableScrollView extends ObservableScrollView implements Pullable {

	private final String TAG = getClass().getSimpleName();
	private OnScrollBottomListener mOnScrollBottomListener;
	private OnScrollYListener mOnScrollYListener;
	/**
	 * Distance in pixels before the end of the content at which auto-load fires.
	 */
	private final int DEFAULT_LOAD_DIS = 200;
	private float mDistanceX;
	private float mDistanceY;
	private float mLastX;
	private float mLastY;
	private int mFlag = 0;
	private boolean canPullDown = true;
	private boolean canAutoLoad = true;
	private int showJoinCart = View.GONE;
	private ImageView iv_join_cart;

	public PullableScrollView(Context context) {
		super(context);
	}

	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		this.scrollTo(0, 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Needs a child at index 0. With a 3000 px child and a 1000 px view, this fires for every
		// t of 1800 or more, so it can repeat while the user stays near the end.
		if(canAutoLoad && mOnScrollBottomListener != null && t >= this.getChildAt(0).getHeight() - this.getMeasuredHeight() - DEFAULT_LOAD_DIS) {
			mOnScrollBottomListener.onScrollBottom();
		}
		if (mOnScrollBottomListener != null) {
			// With a 1000 px view the button shows at t ≥ 2000 and hides below 1000; between those
			// the last state is kept.
			if(t >= this.getMeasuredHeight()*2){
				mOnScrollBottomListener.showButton(true);
			} else if(t<this.getMeasuredHeight()){
				mOnScrollBottomListener.showButton(false);
			}
		}
	}

	@Override
	public boolean canPullDown() {
		if(!canPullDown){
			return canPullDown;
		} else {
			// A pull is allowed only at the very top and while mFlag is not 1.
			if (getScrollY() == 0 && mFlag != 1)
				return true;
			else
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
	public View getLoadMoreView() {
		// There is no footer here, so callers get null.
		return null;
	}

	@Override
	public void setJoinCart(ImageView view) {
		iv_join_cart = view;
		// view must be non-null; it takes the visibility last passed to showJoinCart, GONE by
		// default.
		iv_join_cart.setVisibility(showJoinCart);
	}

	@Override
	public void showJoinCart(int visible) {
		// Stored even when no view is attached yet, so setJoinCart can apply it later.
		showJoinCart = visible;
		if (iv_join_cart != null) {
			iv_join_cart.setVisibility(visible);
		}
	}
}
