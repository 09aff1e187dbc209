/*
 * Small static helpers for storage state, the phone dialer and screen size.
 */
package com.torrelix.mall.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

/**
 * 常用工具
 */
public class CommonUtils {

	/** 外部存储是否可用 */
	public static boolean getSDCardPath() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 打开拨号界面 */
	public static void phone(Context context, String number) {
		// ACTION_DIAL only fills in the number; the user still has to place the call.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/** 屏幕宽度（像素） */
	public static int getScreenWidth(Context context) {
		// Width of the display in its current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
