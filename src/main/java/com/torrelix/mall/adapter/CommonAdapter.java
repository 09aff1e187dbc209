/*
 * Base adapter for list items built from one layout: getView obtains a ViewHolder for the
 * position, lets the subclass fill it through convert, and returns the holder's root view.
 */
package com.torrelix.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrelix.mall.vo.ViewHolder;

import java.util.List;

/**
 * Description : 通用适配器基类，单一布局
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private Context mContext;
    protected List<T> mList;
    private int mItemLayoutId;
    /**
     * 为true时不复用convertView（条目里有EditText等需要保持状态的控件）
     */
    private boolean mRefresh = false;

    public CommonAdapter(Context context, List<T> list, int itemLayoutId) {
        mContext = context;
        mList = list;
        mItemLayoutId = itemLayoutId;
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
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With mRefresh set, null is passed in place of convertView, so recycled rows are never
        // handed on.
        ViewHolder holder = ViewHolder.get(mContext, mRefresh ? null : convertView, parent, mItemLayoutId, position);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    public void setRefresh(boolean refresh) {
        mRefresh = refresh;
    }

    /**
     * 刷新数据
     */
    public void notifyData(List<T> list) {
        // The list is swapped by reference, so later edits to the caller's list show after the
        // next notify.
        mList = list;
        notifyDataSetChanged();
    }

    public abstract void convert(ViewHolder holder, T item, int position);
}
