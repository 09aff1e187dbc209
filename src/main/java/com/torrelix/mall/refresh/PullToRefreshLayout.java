/*
 * Lays out a header above a scrollable child and shifts both down by pullDownY as the user drags.
 * A drag past refreshDist becomes a refresh request, and a scroll that reaches the child's bottom
 * becomes a load-more request. dispatchTouchEvent updates pullDownY and the state (INIT,
 * RELEASE_TO_REFRESH, REFRESHING, LOADING; DONE falls straight back to INIT), and onLayout
 * positions the children from pullDownY. MyTimer ticks updateHandler every 2 ms to spring the
 * offset back. Requests go out through OnRefreshListener, and the owner ends them with
 * refreshFinish or loadMoreFinish. setOnRefreshListener has to be called before the first touch,
 * since the touch path calls the listener without a null check.
 */
package com.torrelix.mall.refresh;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.CartActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout {
	public final String TAG = getClass().getSimpleName();
	// 初始状态
	public static final int INIT = 0;
	// 释放刷新
	public static final int RELEASE_TO_REFRESH = 1;
	// 正在刷新
	public static final int REFRESHING = 2;
	// 正在加载
	public static final int LOADING = 3;
	// 刷新完成
	public static final int SUCCEED = 0;
	// 加载完成
	public static final int DONE = 4;
	// 刷新失败
	public static final int FAIL = 1;
	/**
	 * Result codes share values with the states (SUCCEED = INIT, FAIL = RELEASE_TO_REFRESH,
	 * NO_MORE = REFRESHING); NO_MORE is also the type passed to onRefresh for a bottom load.
	 */
	public static final int NO_MORE = 2;
	private int state = INIT;

	// 事件监听器
	private OnRefreshListener mListener;
	// 刷新加载头部view对象
	private View rl_pull_down;
	private View rl_load_more;
	private TextView tv_pull_down;
	private TextView tv_load_more;
	private ImageView iv_join_cart;
	private ImageView iv_pull_down;
	private ImageView iv_load_more;
	private View iv_pull_icon;
	private ImageView iv_top;
	private View pullableView;
	/**
	 * True once the first move after a down has locked the gesture as horizontal or vertical.
	 */
	private boolean mFlag = false;
	// 下拉距离
	public float pullDownY = 0;

	private Context mContext;

	/**
	 * Null when the layout belongs to an activity; PullRefreshListener then routes calls through
	 * mContext instead.
	 */
	private Fragment mFragment;

	// 释放刷新距离
	private float refreshDist = 200;

	private RotateAnimation rotateAnimation;
	private RotateAnimation refreshingAnimation;
	// 回弹速度
	public float MOVE_SPEED = 8;
	private float downY;
	private float lastY;
	/**
	 * Drives the spring-back; each tick runs updateHandler on the thread that created this view.
	 */
	private MyTimer timer;
	/**
	 * Set when the finger moves during REFRESHING, so updateHandler leaves pullDownY where the
	 * finger put it instead of setting it to refreshDist.
	 */
	private boolean isTouch = false;
	/**
	 * Divisor for finger travel, recomputed on every move so the pull gets stiffer as pullDownY
	 * grows.
	 */
	private float radio = 2;

	/**
	 * Guards the one-time child lookup and wiring in onLayout.
	 */
	private boolean isLayout = false;

	/**
	 * canPullDown lets a drag move the header, and canAutoLoad lets a bottom scroll start one
	 * load; releasePull restores both on each ACTION_DOWN.
	 */
	private boolean canPullDown = true;
	private boolean canAutoLoad = true;
	/**
	 * 0 normally; -1 after a second pointer goes down or up, so the next move only updates lastY
	 * instead of adding the jump between pointers.
	 */
	private int mEvents;
	/**
	 * Down position, used only to decide the gesture direction.
	 */
	private float x;
	private float y;
	/**
	 * Overlays laid out over the list's bounds so that they move with it.
	 */
	private RelativeLayout rl_join_cart;
	private RelativeLayout rl_top;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public PullToRefreshLayout(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * 设置刷新监听器
	 * 
	 * @param listener
	 */
	public void setOnRefreshListener(Context mContext, Fragment mFragment, OnRefreshListener listener) {
		this.mContext = mContext;
		this.mListener = listener;
		this.mFragment = mFragment;
	}

	private void initView(Context context) {
		// updateHandler is a field initialiser, so it exists before this runs and is bound to the
		// constructing thread's Looper.
		timer = new MyTimer(updateHandler);
		rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.anim_reverse);
		refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.anim_rotating);
		LinearInterpolator lir = new LinearInterpolator();
		rotateAnimation.setInterpolator(lir);
		refreshingAnimation.setInterpolator(lir);
	}

	private void hide() {
		// Ticks start now and repeat every 2 ms; any running task is replaced, so repeated calls
		// do not stack.
		timer.schedule(2);
	}

	/**
	 * Sets the state without touching any view, unlike changeState.
	 */
	public void setFreshState(int state) {
		this.state = state;
	}

	/**
	 * 刷新加载结束
	 * 
	 * @param refreshResult
	 *            刷新结果：SUCCEED代表成功，FAIL代表失败
	 */
	public void refreshFinish(int refreshResult) {
		// The header views are looked up in the first onLayout, so this needs to run after layout.
		iv_pull_down.clearAnimation();
		iv_pull_down.setVisibility(GONE);
		switch (refreshResult) {
		case SUCCEED:
			// 刷新成功
			iv_pull_down.setVisibility(View.VISIBLE);
			iv_pull_down.setImageResource(R.drawable.refresh_succeed);
			tv_pull_down.setText(R.string.refresh_succeed);
			break;
		case FAIL:
		default:
			// 刷新失败
			iv_pull_down.setVisibility(View.VISIBLE);
			tv_pull_down.setText(R.string.refresh_fail);
			iv_pull_down.setImageResource(R.drawable.refresh_failed);
			break;
		}
		// The result stays visible for 1000 ms, then the header resets and springs back. The
		// Handler binds to the caller's Looper, so the caller needs to be on a Looper thread such
		// as the main thread.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				changeState(DONE);
				hide();
			}

		}.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * 加载结束
	 * 
	 * @param refreshResult
	 *            加载结果：FAIL代表失败，NO_MORE代表没有更多
	 */
	public void loadMoreFinish(int refreshResult) {
		switch (refreshResult) {
		case FAIL:
			if (iv_load_more != null) {
				iv_load_more.clearAnimation();
				iv_load_more.setImageResource(R.drawable.refresh_failed);
				tv_load_more.setText(R.string.load_fail);
			}
			break;
		case NO_MORE:
			iv_load_more.clearAnimation();
			iv_load_more.setVisibility(GONE);
			tv_load_more.setText(R.string.load_no_more);
			break;
		default:
			break;
		}
		// DONE becomes INIT at once, so another bottom scroll can start a load when canAutoLoad is
		// next restored.
		changeState(DONE);
	}

	/**
	 * Updates the header and footer views for the new state; DONE is never kept, it only restores
	 * the idle header before becoming INIT.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			iv_pull_down.setVisibility(GONE);
			tv_pull_down.setText(R.string.pull_to_refresh);

			iv_pull_icon.clearAnimation();
			iv_pull_icon.setVisibility(View.VISIBLE);
			// Re-arms the footer as a spinning loading row and hides it until the next bottom
			// load.
			if (rl_load_more != null) {
				iv_load_more.setVisibility(View.VISIBLE);
				iv_load_more.setImageResource(R.drawable.refreshing);
				iv_load_more.startAnimation(refreshingAnimation);
				tv_load_more.setText(R.string.loading);
				rl_load_more.setVisibility(GONE);
			}
			break;
		case RELEASE_TO_REFRESH:
			tv_pull_down.setText(R.string.release_to_refresh);
			iv_pull_icon.startAnimation(rotateAnimation);
			break;
		case REFRESHING:
			iv_pull_icon.clearAnimation();
			iv_pull_icon.setVisibility(View.INVISIBLE);
			iv_pull_down.setVisibility(View.VISIBLE);
			iv_pull_down.setImageResource(R.drawable.refreshing);
			iv_pull_down.startAnimation(refreshingAnimation);
			tv_pull_down.setText(R.string.refreshing);
			break;
		case LOADING:
			iv_load_more.setVisibility(View.VISIBLE);
			iv_load_more.setImageResource(R.drawable.refreshing);
			iv_load_more.startAnimation(refreshingAnimation);
			tv_load_more.setText(R.string.loading);
			break;
		case DONE:
			iv_pull_down.setVisibility(GONE);
			tv_pull_down.setText(R.string.pull_to_refresh);
			iv_pull_icon.clearAnimation();
			iv_pull_icon.setVisibility(View.VISIBLE);
			break;
		}

		if (state == DONE) {
			state = INIT;
		}
	}

	private void releasePull() {
		canPullDown = true;
		canAutoLoad = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getActionMasked strips the pointer index, so secondary-pointer events match the cases
		// below.
		int action = ev.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			// A new touch stops any spring-back, so the header stays under the finger.
			timer.cancel();
			mEvents = 0;
			releasePull();
			x = ev.getX();
			y = ev.getY();
			// Pulling in the child stays off until the first move shows a vertical gesture.
			mFlag = false;
			((Pullable) pullableView).setPullDown(false);
			break;
		case MotionEvent.ACTION_UP:
			isTouch = false;
			// 如果下拉距离没达到刷新的距离且当前状态为初始状态刷新
			if (pullDownY != 0 && pullDownY <= refreshDist && state == INIT) {
				// Pulled, but not past refreshDist, while idle: the listener is reset and the
				// header springs back without refreshing.
				mListener.reset(mContext, mFragment);
				hide();
			}

			// 如果下拉距离达到刷新的距离且当前状态是可刷新刷新
			if (state == RELEASE_TO_REFRESH) {
				// Past the threshold: the icon spins, a refresh is requested with type
				// RELEASE_TO_REFRESH (1), and the header starts springing back toward refreshDist.
				changeState(REFRESHING);
				// 刷新操作
				if (mListener != null) {
					mListener.onRefresh(mContext, mFragment, RELEASE_TO_REFRESH);
				}
				hide();
			}

			// 如果下拉刷新还在继续
			if (state == REFRESHING) {
				// Also runs right after the block above has set REFRESHING. An offset below
				// refreshDist drops to 0, and a larger one springs back.
				if (pullDownY > 0) {
					if (pullDownY < refreshDist) {
						pullDownY = 0;
					} else {
						hide();
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mEvents = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mEvents == 0) {
				// Skipped while loading more, and after this gesture has dragged the offset below
				// 0.
				if (((Pullable) pullableView).canPullDown() && canPullDown && state != LOADING) {
					// 可以下拉，正在加载中，不允许下拉
					// 对实际滑动距离做缩小，造成用力拉的感觉
					pullDownY = pullDownY + (ev.getY() - lastY) / radio;
					// Dragging back above the start hands the gesture to the list: pulling stops
					// until the next down, and auto-load is allowed again.
					if (pullDownY < 0) {
						pullDownY = 0;
						canPullDown = false;
						canAutoLoad = true;

					}
					// Clamped to the layout height, which is also the top of the range in the
					// radio and MOVE_SPEED formulas.
					if (pullDownY > getMeasuredHeight())
						pullDownY = getMeasuredHeight();
					if (state == REFRESHING) {
						// 正在刷新的时候触摸移动
						isTouch = true;
					}
				}
			} else
				mEvents = 0;
			// lastY is updated on every move, including skipped ones. With layout height H, radio
			// becomes 2 + 2·tan(π/2·pullDownY/H): 2 at rest, 4 at H/2 since tan(π/4) = 1, and
			// growing without bound near H.
			lastY = ev.getY();
			// 根据下拉距离改变比例
			radio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownY)));
			// onLayout reapplies pullDownY to the children.
			requestLayout();

			// While idle, each move past 8 px calls refresh, and any move that leaves the offset
			// at 0 calls reset.
			if (pullDownY > 8 && state == INIT) {
				// 下拉松开刷新
				mListener.refresh(mContext, mFragment);
			}

			if (pullDownY == 0) {
				mListener.reset(mContext, mFragment);
			}

			// 如果下拉距离没达到刷新的距离且当前状态是释放刷新，改变状态为下拉刷新
			if (pullDownY <= refreshDist && state == RELEASE_TO_REFRESH) {
				changeState(INIT);
			}
			// 如果下拉距离达到刷新的距离且当前状态是初始状态刷新，　改变状态为释放刷新
			if (pullDownY >= refreshDist && state == INIT) {
				changeState(RELEASE_TO_REFRESH);
			}

			if (pullDownY > 8) {
				// Beyond 8 px the children receive a cancel instead of the move, so the list stops
				// scrolling or pressing an item during the pull.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			// 因为刷新和自动加载不能同时生效，所以处理了滑动冲突
			if (!mFlag) {
				// Decided once per gesture. A move of more than 4 px sideways that also exceeds
				// the vertical move disables pulling; any other vertical motion enables it.
				float newX = ev.getX();
				float newY = ev.getY();
				float disX = Math.abs(newX - x);
				float disY = Math.abs(newY - y);
				if ((disX > 4) && disX > disY) {
					// 左右滑动
					mFlag = true;
					((Pullable) pullableView).setPullDown(false);
					// break only leaves the switch; the event is still passed on to the children
					// below.
					break;
				}
				if (disY > 0) {
					// 上下滑动
					mFlag = true;
					((Pullable) pullableView).setPullDown(true);
				}

			}
			break;
		default:
			break;
		}

		// 事件分发交给父类
		super.dispatchTouchEvent(ev);
		// Always consumed, so this layout keeps receiving the whole gesture whatever the children
		// return.
		return true;
	}

	/**
	 * Runs once from onLayout, after the header and footer are known.
	 */
	private void initView() {
		// 初始化刷新头部的各控件对象
		iv_pull_icon = rl_pull_down.findViewById(R.id.iv_pull_icon);
		tv_pull_down = (TextView) rl_pull_down.findViewById(R.id.tv_pull_down);
		iv_pull_down = (ImageView) rl_pull_down.findViewById(R.id.iv_pull_down);
		// 初始化加载更多时的各控件对象
		if (rl_load_more != null) {
			tv_load_more = (TextView) rl_load_more.findViewById(R.id.tv_load_more);
			iv_load_more = (ImageView) rl_load_more.findViewById(R.id.iv_load_more);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isLayout) {
			// Child 0 has to be the header and child 1 a Pullable; the refresh threshold is the
			// height of the header's first child.
			rl_pull_down = getChildAt(0);
			pullableView = getChildAt(1);
			rl_load_more = ((Pullable) pullableView).getLoadMoreView();
			isLayout = true;
			initView();
			refreshDist = ((ViewGroup) rl_pull_down).getChildAt(0).getMeasuredHeight();
			// iv_top has to exist in the hierarchy, while iv_join_cart and rl_join_cart are
			// optional.
			iv_top = (ImageView) findViewById(R.id.iv_top);
			rl_top = (RelativeLayout) findViewById(R.id.rl_top);
			((Pullable) pullableView).setOnScrollBottomListener(mOnScrollBottomListener);
			iv_top.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					iv_top.setVisibility(INVISIBLE);
					((Pullable) pullableView).returnTop();
				}
			});

			iv_join_cart = (ImageView) findViewById(R.id.iv_join_cart);
			if (iv_join_cart != null) {
				rl_join_cart = (RelativeLayout) findViewById(R.id.rl_join_cart);
				((Pullable) pullableView).setJoinCart(iv_join_cart);
				iv_join_cart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, CartActivity.class);
						mContext.startActivity(intent);
					}
				});
			}

			if (rl_load_more != null) {
				// The footer stays hidden until onScrollBottom starts a load.
				rl_load_more.setVisibility(GONE);
			}
		}
		// 改变子控件的布局，直接用pullDownY作为偏移量
		rl_pull_down.layout(0, (int) pullDownY - rl_pull_down.getMeasuredHeight(), rl_pull_down.getMeasuredWidth(),
				(int) pullDownY);
		// For example, a 150 px header with pullDownY 60 spans -90 to 60, and the list starts at
		// 60.
		pullableView.layout(0, (int) pullDownY, pullableView.getMeasuredWidth(),
				(int) pullDownY + pullableView.getMeasuredHeight());
		rl_top.layout(0, (int) pullDownY, pullableView.getMeasuredWidth(),
				(int) pullDownY + pullableView.getMeasuredHeight());
		if (rl_join_cart != null) {
			rl_join_cart.layout(0, (int) pullDownY, pullableView.getMeasuredWidth(),
					(int) pullDownY + pullableView.getMeasuredHeight());
		}
	}

	/**
	 * One spring-back step per timer tick. MOVE_SPEED is 8 + 5·tan(π/2·pullDownY/H), which gives 8
	 * px at rest and 13 px at H/2, so the header returns faster the further it was pulled.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 根据下拉距离改变比例
			MOVE_SPEED = (float) (8 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDownY));
			// 回弹刷新未完成，让回弹到达刷新距离并不销毁计时器
			if (state == REFRESHING && pullDownY <= refreshDist) {
				if (!isTouch) {
					pullDownY = refreshDist;
				}
				// Stopping the timer keeps the header showing during the refresh; refreshFinish
				// later calls hide to finish the return.
				timer.cancel();
			}

			if (pullDownY > 0)
				pullDownY -= MOVE_SPEED;
			if (pullDownY <= 0) {
				// 已完成回弹
				pullDownY = 0;
				iv_pull_icon.clearAnimation();
				// When a spring-back ends during a refresh or load, the state is kept and reset is
				// not called.
				if (state != REFRESHING && state != LOADING) {
					changeState(INIT);
					mListener.reset(mContext, mFragment);
				}
				// 销毁定时器
				timer.cancel();
			}
			// 刷新布局,会自动调用onLayout
			requestLayout();
		}

	};

	/**
	 * 定时器
	 */
	class MyTimer {
		private Handler handler;
		private Timer timer;
		private MyTask mTask;

		public MyTimer(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}

		/**
		 * The previous task is cancelled first, so only one task feeds the handler; ticks start at
		 * once and repeat every period ms.
		 */
		public void schedule(long period) {
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
			mTask = new MyTask(handler);
			timer.schedule(mTask, 0, period);
		}

		/**
		 * The Timer thread itself is kept, so schedule can be called again.
		 */
		public void cancel() {
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
		}

		class MyTask extends TimerTask {
			private Handler handler;

			public MyTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public void run() {

				// Runs on the Timer's background thread and only posts a message; the view work
				// happens on the handler's thread.
				handler.obtainMessage().sendToTarget();
			}

		}
	}

	/**
	 * 刷新加载回调接口
	 */
	public interface OnRefreshListener {
		/**
		 * type is RELEASE_TO_REFRESH for a pull and NO_MORE for a bottom load.
		 */
		void onRefresh(Context mContext, Fragment mFragment, int type);

		public void reset(Context mContext, Fragment mFragment);

		public void refresh(Context mContext, Fragment mFragment);
	}

	OnScrollBottomListener mOnScrollBottomListener = new OnScrollBottomListener() {

		@Override
		public void onScrollBottom() {
			// At most one load starts per touch, because canAutoLoad stays false until the next
			// ACTION_DOWN; no load starts while loading or refreshing.
			if (rl_load_more != null && state != LOADING && state != REFRESHING && canAutoLoad) {
				rl_load_more.setVisibility(View.VISIBLE);
				canPullDown = true;
				canAutoLoad = false;
				changeState(LOADING);
				// 加载操作
				if (mListener != null) {
					mListener.onRefresh(mContext, mFragment, NO_MORE);
				}
			}
		}

		@Override
		public void showButton(boolean state) {
			// Only switches between VISIBLE and INVISIBLE, so a GONE button is left alone.
			if (state && iv_top.getVisibility() == INVISIBLE) {
				iv_top.setVisibility(VISIBLE);
			} else if (!state && iv_top.getVisibility() == VISIBLE) {
				iv_top.setVisibility(INVISIBLE);
			}
		}
	};

}
