/*
 * Subclass of the cube-views grid with header and footer support. It adds the three standard view
 * constructors and guards the row-height lookup until the column count is known.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可添加头部、尾部的GridView。点击回调的position已减去头部所占的格数，对应适配器里的位置
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 首次测量前列数未定(AUTO_FIT)，父类会用负的位置取行高视图而越界；此时先不取，测量后父类会重设列数与行高
	 */
	@Override
	public int getRowHeight() {
		// A column count of zero or less returns -1 without calling the parent, so callers must
		// read -1 as no row height yet.
		return getNumColumns() > 0 ? super.getRowHeight() : -1;
	}
}
