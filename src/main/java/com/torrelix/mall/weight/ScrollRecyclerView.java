/*
 * A RecyclerView that decides once per gesture whether a drag is horizontal. If it is, it asks its
 * parent not to intercept, so the horizontal scroll stays with this list. The touch-down point and
 * the one-shot decision flag are kept in fields between events.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollRecyclerView extends RecyclerView {

    private final String TAG = getClass().getSimpleName();
    /**
     * 记录按下时的位置
     */
    private float x;
    private float y;
    /**
     * True once the direction of the current gesture has been decided; reset on DOWN and UP so
     * each gesture is judged only once.
     */
    private boolean mFlag = false;

    public ScrollRecyclerView(Context context) {
        super(context);
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getY();
                mFlag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first MOVE that reaches a decision counts; later moves in the same
                // gesture skip this check.
                if (!mFlag) {
                    float newX = ev.getX();
                    float newY = ev.getY();
                    float disX = Math.abs(newX - x);
                    float disY = Math.abs(newY - y);
                    // Claims the gesture when the horizontal travel exceeds 4 px and is more than
                    // half the vertical travel: dx 10 with dy 15 passes (20 > 15), while dx 10
                    // with dy 25 does not.
                    if (disX > 4 && disX * 2 > disY) {
                        mFlag = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (disY > 0) {
                        mFlag = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mFlag = false;
                break;
            default:
                break;
        }
        // The super result is dropped and true is always returned, so ancestors see every event as
        // consumed by this view.
        super.dispatchTouchEvent(ev);
        return true;
    }
}
