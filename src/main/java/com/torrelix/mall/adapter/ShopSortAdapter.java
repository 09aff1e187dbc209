/*
 * Feeds an expandable list with ShopSort groups and, as children, the entries of each group's
 * getData(). Both kinds of row are plain TextViews built in code rather than inflated layouts.
 * Group rows change text colour while expanded, and all rows share getRow for sizing and padding.
 */
package com.torrelix.mall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torrelix.mall.vo.ShopSort;

import java.util.List;

/**
 * 店铺分类：一级分类为分组，二级分类为子项
 */
public class ShopSortAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<ShopSort> mList;

    public ShopSortAdapter(Context context, List<ShopSort> list) {
        mContext = context;
        mList = list;
    }

    /**
     * 刷新数据
     */
    public void notifyData(List<ShopSort> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose getData() is null counts as having no children, so getChild and
        // getChildView are never asked for its items.
        List<?> data = mList.get(groupPosition).getData();
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mList.get(groupPosition).getData().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView tv = getRow(convertView, 15, 16);
        tv.setText(mList.get(groupPosition).getName());
        tv.setTextColor(isExpanded ? 0xffe4393c : 0xff333333);
        return tv;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView tv = getRow(convertView, 30, 14);
        tv.setText(mList.get(groupPosition).getData().get(childPosition).getName());
        tv.setTextColor(0xff666666);
        return tv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 条目视图：左缩进paddingLeft（dp），字号textSize（sp）
     */
    private TextView getRow(View convertView, int paddingLeft, int textSize) {
        // Any recycled TextView is accepted, whether it came from a group row or a child row, so
        // every property is reset below and not only the ones that differ.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        float d = mContext.getResources().getDisplayMetrics().density;
        // Sizes are scaled from dp by density. At density 2.0 a row is 96 px tall, group text
        // starts 30 px in, child text 60 px in, with 30 px on the right.
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (48 * d)));
        tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
        tv.setPadding((int) (paddingLeft * d), 0, (int) (15 * d), 0);
        // setTextSize(int) takes sp, its default unit.
        tv.setTextSize(textSize);
        tv.setBackgroundColor(Color.WHITE);
        return tv;
    }
}
