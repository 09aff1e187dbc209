/*
 * Adds only the XML-inflation constructor to FlowTagLayout. All wrapping and child placement come
 * from that parent.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.util.AttributeSet;

import com.torrelix.mall.flowlayout.FlowTagLayout;

/**
 * 自动换行的流式布局，子View带外边距（MarginLayoutParams）
 */
public class XCFlowLayout extends FlowTagLayout {

	public XCFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
