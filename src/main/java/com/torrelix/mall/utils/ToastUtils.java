/*
 * Shows one toast at a time through a shared singleton: showToast first cancels and clears the
 * previous toast, then builds the new one on the application context rather than the caller's
 * context.
 */
package com.torrelix.mall.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示：新的提示替换当前提示
 */
public class ToastUtils {
	private static ToastUtils mInstance;
	private Toast mToast;

	private ToastUtils() {
	}

	public static synchronized ToastUtils getInstance() {
		if (mInstance == null) {
			mInstance = new ToastUtils();
		}
		return mInstance;
	}

	public void showToast(Context context, String text, int duration) {
		cancelToast();
		mToast = Toast.makeText(context.getApplicationContext(), text, duration);
		mToast.show();
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}
}
