/*
 * Callbacks from a pullable list: bottom reached, and whether to show the back-to-top button.
 */
package com.torrelix.mall.refresh;

public interface OnScrollBottomListener {
	public void onScrollBottom();
    public void showButton(boolean state);
}
