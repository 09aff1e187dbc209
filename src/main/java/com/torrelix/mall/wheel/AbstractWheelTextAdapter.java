/*
 * Base adapter for wheel views that renders every item as a single-line, centred TextView.
 * getEmptyItem builds or resets the view, and getItem fills in the text the subclass provides.
 * Observers are kept in a DataSetObservable.
 */
package com.torrelix.mall.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 文字滚轮适配器基类：每个条目是一个居中的TextView，文字由getItemText提供
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private Context context;
    private final DataSetObservable mObservable = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only called with an index from 0 to getItemsCount() - 1, because getItem screens out the
     * rest.
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = (TextView) getEmptyItem(convertView, parent);
        // An out-of-range index, such as -1 or the item count, gets empty text instead of reaching
        // getItemText.
        view.setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // The passed view is reused only when it is already a TextView; anything else, including
        // null, is replaced with a new one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Layout params are set only when missing, so params a caller already gave are kept.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.setGravity(Gravity.CENTER);
        view.setTextSize(16);
        view.setMaxLines(1);
        // Clearing the text stops a reused view from showing the previous item's label as an empty
        // item.
        view.setText("");
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable throws if the same observer is registered twice, or if an unregistered
        // observer is removed.
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
