package com.torrelix.mall.flowlayout;

/**
 * Returns true for each position whose tag should be shown selected.
 */
public interface OnInitSelectedPosition {
    /**
     * Item是否选中回调接口
     *
     * @param position item的位置
     * @return true 表示选中，false则不选中
     */
    boolean isSelectedPosition(int position);
}
