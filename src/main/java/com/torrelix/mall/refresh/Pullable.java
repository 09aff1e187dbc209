/*
 * Contract between PullToRefreshLayout and its scrolling child: whether a pull may start, the
 * load-more footer, scroll callbacks, and the back-to-top and cart-button hooks.
 */
package com.torrelix.mall.refresh;

import android.view.View;
import android.widget.ImageView;

import com.torrelix.mall.listener.OnScrollYListener;

public interface Pullable {
	boolean canPullDown();

	View getLoadMoreView();

	void setPullDown(boolean pullDown);

	void setAutoLoad(boolean autoLoad);

	public void setOnScrollBottomListener(OnScrollBottomListener listener);
	public void setOnScrollYListener(OnScrollYListener listener);

	public void setJoinCart(ImageView iv_join_cart);
	public void returnTop();
	public void showJoinCart(int visible);
}
