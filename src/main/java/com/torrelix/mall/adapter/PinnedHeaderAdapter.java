/*
 * Multi-layout list adapter that also drives a pinned section header. Rows are built the same way
 * as in a per-item-type adapter, keyed by each BaseModel's layout type. Each scroll event passes
 * the first visible position to PinnedHeaderListView, which queries getPinnedHeaderState to decide
 * whether the header is hidden, shown or pushed up by the next group.
 */
package com.torrelix.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrelix.mall.vo.BaseModel;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.PinnedHeaderListView;

import java.util.List;

/**
 * Description :  Adapter基类，提供多布局、分组功能
 */

public abstract class PinnedHeaderAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderInterface {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private List<T> mList;
    private List<Integer> mLayoutList;
    private int mTypeCount;

    public PinnedHeaderAdapter(Context context, List<T> list, List<Integer> layoutList) {
        mContext = context;
        mList = list;
        mLayoutList = layoutList;
        // The view type count is set once from the layout list size, so every item's layout type
        // must stay below it.
        mTypeCount = layoutList.size();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int item_type = getItemViewType(position);
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutList.get(item_type), position);
        convert(holder, getItem(position), position, item_type);
        return holder.getConvertView();
    }

    @Override
    public int getViewTypeCount() {
        return mTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return ((BaseModel) mList.get(position)).getLayoutType();
    }

    /**
     * 刷新数据
     */
    public void notifyData(List<T> datas) {
        mList = datas;
        notifyDataSetChanged();
    }

    // 滚动回调
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Forwards the scroll only when the list is a PinnedHeaderListView; other list views get
        // no header handling.
        if (view instanceof PinnedHeaderListView)
            ((PinnedHeaderListView) view).controlPinnedHeader(firstVisibleItem);
    }

    // 滚动回调
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * 决定Header的状态：0 隐藏，1 显示，2 被推动
     */
    @Override
    public int getPinnedHeaderState(int position) {
        // An empty list or a negative position hides the header. Otherwise the header is pushed up
        // only at a group boundary and is plainly visible elsewhere.
        if (getCount() == 0 || position < 0)
            return PINNED_HEADER_GONE;
        else
            return isMove(position) ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
    }

    /**
     * 配置Header的回调，暂不用
     */
    @Override
    public void configurePinnedHeader(View headerView, int position) {
    }

    /**
     * 判断Header是否要拖动
     */
    private boolean isMove(int position) {
        // For example, with nodes 1, 1, 2: position 1 sees 1 then 2 and returns true, while
        // position 0 sees 1 then 1 and returns false.
        boolean temp = false;
        BaseModel entityNow = (BaseModel) getItem(position);
        // The last row has no next item, so it never counts as a boundary.
        BaseModel entityNext = position + 1 < getCount() ? (BaseModel) getItem(position + 1) : null;
        if (entityNow != null && entityNext != null) {
            int nowNode = entityNow.getNode();
            int nextNode = entityNext.getNode();
            // A node of 0 on either side never triggers the push, whatever the other value is.
            if (nowNode != 0 && nextNode != 0 && nowNode != nextNode) {
                temp = true;
            }
        }
        return temp;
    }

    public abstract void convert(ViewHolder holder, T item, int position, int item_type);
}
