/*
 * Process-wide singleton that forwards badge updates to the MainActivity registered in onCreate.
 * Each forwarding call does nothing until an activity has been registered, and the reference stays
 * until the next setProxyActivity replaces it.
 */
package com.torrelix.mall.activity;

public class MainProxyActivity {
	
	private final String TAG = getClass().getSimpleName();
	private MainActivity mActivity;
	private static MainProxyActivity mInstance;
	
	private MainProxyActivity() {
		
	}
	
	public static MainProxyActivity getInstance() {
		if (mInstance == null) {
			mInstance = new MainProxyActivity();
		}
		return mInstance;
	}
	
	public void setProxyActivity(MainActivity activity) {
		mActivity = activity;
	}
	
	public void refreshHint() {
		if (mActivity != null) {
			mActivity.refreshHint();
		}
	}
	
	public void setCartNum(int num) {
		if (mActivity != null) {
			mActivity.setCartNum(num);
		}
	}
	
	public void setMessageNum() {
		if (mActivity != null) {
			mActivity.setMessageNum();
		}
	}
	
	public void setMineNum() {
		if (mActivity != null) {
			mActivity.setMineNum();
		}
	}

}
