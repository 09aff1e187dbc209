package com.torrelix.mall.flowlayout;

import android.view.View;

/**
 * on tag click listener
 *
 */
public interface OnTagClickListener {
    /**
     * Receives the tapped tag's view and its position within parent.
     */
    void onItemClick(FlowTagLayout parent, View view, int position);
}
