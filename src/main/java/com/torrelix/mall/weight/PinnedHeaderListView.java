/*
 * A PullableListView subclass that keeps a separate header view pinned above the rows and slides
 * it upward as the next section arrives. The caller supplies the header through setPinnedHeader
 * and sets an adapter that must be a PinnedHeaderAdapter, then calls controlPinnedHeader with a
 * list position. The adapter decides the state for that position and fills in the header's
 * content. This class only adjusts the header's top margin through its RelativeLayout parameters.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.torrelix.mall.adapter.PinnedHeaderAdapter;
import com.torrelix.mall.refresh.PullableListView;

/**
 * PinnedHeaderAdapter的ListView
 *
 */
public class PinnedHeaderListView extends PullableListView {

    private final String TAG = this.getClass().getSimpleName();

    // 头部布局
    private View mHeaderView;
    // PinnedHeaderAdapter adapter
    private PinnedHeaderAdapter mPinnedHeaderAdapter;

    /**
     * 构造函数
     * @param context
     */
    public PinnedHeaderListView(Context context) {
        super(context);
    }

    /**
     * 构造函数
     * @param context
     * @param attrs 加载xml的属性值
     */
    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造函数
     * @param context
     * @param attrs 加载xml的属性值
     * @param defStyle
     */
    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * 头部
     *
     */
    public interface PinnedHeaderInterface {
        /**
         * These are the state codes returned by getPinnedHeaderState. controlPinnedHeader acts
         * only on VISIBLE (1) and PUSHED_UP (2); GONE or any other value leaves the header as it
         * is.
         */
        int PINNED_HEADER_GONE = 0; // 所有的头部都没有，不显示头部
        int PINNED_HEADER_VISIBLE = 1; // 这是头部
        int PINNED_HEADER_PUSHED_UP = PINNED_HEADER_VISIBLE + 1; // 头部往上挤
        void configurePinnedHeader(View headerView, int position); // 根据头部数据设置头部
        int getPinnedHeaderState(int position); // 根据头部数据设置头部state
    }

    /**
     * 设置头部
     * @param pHeader
     */
    public void setPinnedHeader(View pHeader) {
        mHeaderView = pHeader;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast runs after super.setAdapter, so an adapter that is not a PinnedHeaderAdapter is
        // already installed when ClassCastException is thrown.
        mPinnedHeaderAdapter = (PinnedHeaderAdapter) adapter;
    }

    /**
     * 根据数据，设置头部view属性
     * @param position 列表位置
     */
    public void controlPinnedHeader(int position) {
        // Without a header this method does nothing. With one, the adapter must already be set,
        // because mPinnedHeaderAdapter is dereferenced directly.
        if (mHeaderView != null) {
            // 得到state
            int state = mPinnedHeaderAdapter.getPinnedHeaderState(position);
            switch (state) {
                case PinnedHeaderInterface.PINNED_HEADER_VISIBLE: // 1
                    // 根据数据设置头部view属性，配置头部
                    mPinnedHeaderAdapter.configurePinnedHeader(mHeaderView, position);
                    // The header's parent must give it RelativeLayout.LayoutParams. Zero margins
                    // place the header at its normal top position.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHeaderView.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, 0);
                    break;
                case PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP: // 2
                    // 根据上个position，配置头部
                    mPinnedHeaderAdapter.configurePinnedHeader(mHeaderView, position - 1);
                    // 屏幕的第一个view
                    View topItem = getChildAt(0);
                    if (topItem != null) {
                        int bottom = topItem.getBottom(); // 当前view底部位置
                        int height = mHeaderView.getHeight(); // 头部高度
                        int next;
                        // Example: the top row's bottom at 30 px with a 50 px header gives next =
                        // -20, raising the header 20 px so its bottom lines up with the row's
                        // bottom. A bottom of 60 px is not less than 50, so next stays 0.
                        if (bottom < height) { // 第一个view高度即将被头部view完全遮挡
                            next = bottom - height; // 得到差值，负值
                        } else {
                            next = 0; // 第一个view高度被头部view不完全遮挡
                        }

                        // The margin is rewritten only when the header's current top differs from
                        // the target, which skips repeated identical updates.
                        if (mHeaderView.getTop() != next) {
                            RelativeLayout.LayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) mHeaderView.getLayoutParams();
                            marginLayoutParams.setMargins(0, next, 0, 0);
                        }
                    }
                    break;
            }
        }
    }
}
