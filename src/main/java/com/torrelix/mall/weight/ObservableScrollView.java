/*
 * Adds no behavior to ScrollView. It provides only the constructors for creating the view in code
 * and for XML inflation.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * PullableScrollView的基类，子类通过onScrollChanged监听滚动
 */
public class ObservableScrollView extends ScrollView {

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
