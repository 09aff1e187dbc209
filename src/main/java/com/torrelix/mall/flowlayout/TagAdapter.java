package com.torrelix.mall.flowlayout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrelix.mall.vo.ViewHolder;

import java.util.List;

/**
 * FlowTagLayout的标签适配器，每个标签一个条目布局
 */
public abstract class TagAdapter<T> extends BaseAdapter {
    private Context mContext;
    private List<T> mList;
    private int mItemLayoutId;

    public TagAdapter(Context context, List<T> list, int itemLayoutId) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    /**
     * 刷新数据，FlowTagLayout随之重新排列标签
     */
    public void notifyData(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public abstract void convert(ViewHolder holder, T item, int position);
}
