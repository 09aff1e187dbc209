/*
 * Custom-drawn vertical picker that keeps a current index plus a pixel offset. It draws nearby
 * adapter items around the centre row and turns drags, flings and taps into offset changes.
 * scrollBy applies each movement and steps the current item whenever the offset passes half a row,
 * notifying listeners. A Scroller animates flings, taps and the final snap, and computeScroll
 * feeds each step back through scrollBy. A null adapter counts as zero items: nothing is drawn and
 * touches do nothing.
 */
package com.torrelix.mall.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：中间一行为当前条目，拖动、快速滑动或点击上下条目切换，
 * 当前条目改变时通知OnWheelChangedListener
 */
public class WheelView extends View {

    private WheelViewAdapter mAdapter;
    /**
     * Must stay positive, since getItemHeight divides the view height by it.
     */
    private int mVisibleItems = 5;
    private int mCurrentItem = 0;
    /** 条目相对于停靠位置的偏移（像素），向下为正 */
    private int mOffset = 0;
    /**
     * Preferred row height of 40dp, used only for measuring. Drawing and scrolling use
     * getItemHeight, which comes from the actual height.
     */
    private final int mItemHeight;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * mDownY marks where the touch began, for tap detection. mLastY is the previous move position,
     * and mLastScrollY is the Scroller position last applied.
     */
    private int mDownY, mLastY, mLastScrollY;
    private final int mTouchSlop, mMinFlingVelocity;
    private final Paint mPaint = new Paint();
    /** 绘制时复用的条目View */
    private View mItemView;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mPaint.setColor(0xffdddddd);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        // Listeners are called in the order they were added; a listener added twice is called
        // twice.
        mChangingListeners.add(listener);
    }

    /**
     * 设置数据，当前条目回到第一项（不通知）
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        // Stops any running animation so it cannot move the new data. The reset to item 0 bypasses
        // changeCurrent, so listeners are not told.
        mScroller.forceFinished(true);
        mCurrentItem = 0;
        mOffset = 0;
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public void setCurrentItem(int index) {
        // Animation and offset are cleared first so the chosen item is drawn exactly centred.
        mScroller.forceFinished(true);
        mOffset = 0;
        // Out-of-range indexes are clamped; for example, 10 with 5 items selects 4. With no items,
        // the current index is left as it was.
        if (getCount() > 0) {
            changeCurrent(Math.max(0, Math.min(getCount() - 1, index)));
        }
        invalidate();
    }

    private int getCount() {
        return mAdapter != null ? mAdapter.getItemsCount() : 0;
    }

    private void changeCurrent(int index) {
        // Listeners hear only a real change, with the old and the new index.
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int getItemHeight() {
        // Based on the real height. max(1, ...) keeps later divisions by the row height from
        // hitting zero before layout.
        return Math.max(1, getHeight() / mVisibleItems);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for visibleItems rows of 40dp, limited by the parent's spec. For example, 5 rows of
        // 120px at density 3 give 600px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int ih = getItemHeight(), w = getWidth();
        // Top of the centre row: with a height of 600 and a row of 120, it is 240.
        int centerTop = (getHeight() - ih) / 2;
        // One extra row past each half is drawn, so rows partly scrolled in at the edges still
        // appear. With 5 visible, items current - 3 to current + 3 are drawn.
        int half = mVisibleItems / 2 + 1;
        for (int i = Math.max(0, mCurrentItem - half); i <= mCurrentItem + half && i < getCount(); i++) {
            // A single view serves every row: it is refilled, measured and laid out before each
            // draw.
            mItemView = mAdapter.getItem(i, mItemView, null);
            if (mItemView instanceof TextView) {
                ((TextView) mItemView).setTextColor(i == mCurrentItem ? 0xff333333 : 0xff999999);
            }
            mItemView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ih, MeasureSpec.EXACTLY));
            mItemView.layout(0, 0, w, ih);
            canvas.save();
            // Each row sits one row height per index step from the centre row, shifted by the live
            // offset.
            canvas.translate(0, centerTop + (i - mCurrentItem) * ih + mOffset);
            mItemView.draw(canvas);
            canvas.restore();
        }
        // 选中框
        canvas.drawRect(0, centerTop, w, centerTop + 2, mPaint);
        // Two 2px lines mark the top and bottom edges of the centre row.
        canvas.drawRect(0, centerTop + ih - 2, w, centerTop + ih, mPaint);
    }

    /**
     * 滚动dy像素，越过半个条目时切换当前条目；到达首尾时返回true
     */
    private boolean scrollBy(int dy) {
        int ih = getItemHeight();
        // A positive dy moves the rows down and brings earlier items toward the centre.
        mOffset += dy;
        // Once the offset passes half a row downward, the previous item becomes current and the
        // offset moves back a full row. With a row of 120, an offset of 70 becomes -50.
        while (mOffset > ih / 2 && mCurrentItem > 0) {
            mOffset -= ih;
            changeCurrent(mCurrentItem - 1);
        }
        // Mirror case for upward movement: an offset of -70 becomes 50, and the next item becomes
        // current.
        while (mOffset < -ih / 2 && mCurrentItem < getCount() - 1) {
            mOffset += ih;
            changeCurrent(mCurrentItem + 1);
        }
        // If the offset is still beyond half a row after both loops, the first or last item was
        // hit. The offset is then clamped to plus or minus half a row.
        boolean edge = Math.abs(mOffset) > ih / 2;
        mOffset = Math.max(-ih / 2, Math.min(ih / 2, mOffset));
        invalidate();
        return edge;
    }

    /** 滚到偏移dy处 */
    private void startScroll(int dy) {
        // Reset so computeScroll measures its deltas from the new animation's start at 0.
        mLastScrollY = 0;
        // Animates over 300 ms. computeScroll passes each step's change since the last step to
        // scrollBy.
        mScroller.startScroll(0, 0, 0, dy, 300);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            // Reaching the first or last item stops the animation at once.
            if (scrollBy(y - mLastScrollY)) {
                mScroller.forceFinished(true);
            }
            mLastScrollY = y;
            // 停下后对齐到最近的条目
            if (mScroller.isFinished() && mOffset != 0) {
                // The snap animation brings the offset back to 0. When it ends at 0 the condition
                // fails, so no further snap starts.
                startScroll(-mOffset);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items, the event is consumed without any scrolling.
        if (getCount() == 0) {
            return true;
        }
        if (mVelocityTracker == null) {
            // One tracker per gesture: obtained on first use and recycled on up or cancel.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownY = mLastY = y;
                // Stops an enclosing scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy(y - mLastY);
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // An up event within the touch slop of the down position counts as a tap.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(y - mDownY) < mTouchSlop) {
                    // 点击：滚到被点的条目
                    int items = Math.round((float) (y - getHeight() / 2) / getItemHeight());
                    // Rows from the centre to the tap. With a height of 600 and a row of 120, a
                    // tap at y 420 gives round(120 / 120) = 1, so the view scrolls -120 - offset
                    // and brings the next item to the centre.
                    startScroll(-items * getItemHeight() - mOffset);
                } else if (Math.abs(velocity) > mMinFlingVelocity) {
                    mLastScrollY = 0;
                    // The fling range spans the full list height in either direction, and scrollBy
                    // ends it early at either end.
                    mScroller.fling(0, 0, 0, velocity, 0, 0, -getCount() * getItemHeight(), getCount() * getItemHeight());
                    invalidate();
                } else {
                    // A slow release only snaps back to the nearest row.
                    startScroll(-mOffset);
                }
                break;
        }
        return true;
    }
}
