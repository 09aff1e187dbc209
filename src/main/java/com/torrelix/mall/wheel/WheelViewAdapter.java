/*
 * Declares what a wheel view needs from its data: an item count, a view per index that may reuse
 * convertView, an empty-item view, and data-set observer registration.
 */
package com.torrelix.mall.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * convertView 没转换掉，给一次机会先;getEmptyItem它里面就应该是null
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * 返回为空时，返回的另一个空值的view
	 */
	View getEmptyItem(View convertView, ViewGroup parent);

	void registerDataSetObserver(DataSetObserver observer);

	void unregisterDataSetObserver(DataSetObserver observer);
	
}
