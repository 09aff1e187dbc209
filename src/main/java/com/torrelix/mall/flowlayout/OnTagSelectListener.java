package com.torrelix.mall.flowlayout;

import java.util.List;

/**
 * tag select change listener
 *
 */
public interface OnTagSelectListener {
    /**
     * Receives the positions of all selected tags after each change.
     */
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
