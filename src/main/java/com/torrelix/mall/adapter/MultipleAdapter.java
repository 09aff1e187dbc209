/*
 * Generic list adapter that picks one of several layouts per row. Each item's BaseModel layout
 * type indexes the layout list given at construction. Subclasses fill each row in convert.
 */
package com.torrelix.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrelix.mall.vo.BaseModel;
import com.torrelix.mall.vo.ViewHolder;

import java.util.List;

/**
 * Description : 适配器基类，支持同个UI有多种布局
 */

public abstract class MultipleAdapter<T> extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private List<T> mList;
    private List<Integer> mLayoutList;
    private int mTypeCount;

    public MultipleAdapter(Context context, List<T> list, List<Integer> layoutList) {
        mContext = context;
        mList = list;
        mLayoutList = layoutList;
        // The type count is fixed here from the layout list size; notifyData does not change it.
        mTypeCount = layoutList.size();
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so no row methods run for it.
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
        // The item's layout type doubles as the index into mLayoutList, so it must lie in 0 to
        // size-1.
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
        // Items must extend BaseModel, or this cast throws.
        return ((BaseModel) mList.get(position)).getLayoutType();
    }

    /**
     * 刷新数据
     */
    public void notifyData(List<T> datas) {
        // Replaces the list reference rather than copying it, then asks the view to rebind.
        mList = datas;
        notifyDataSetChanged();
    }

    public abstract void convert(ViewHolder holder, T item, int position, int item_type);
}
