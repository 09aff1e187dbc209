/*
 * Asks for external storage write access only when it is not yet granted. The answer arrives later
 * in the activity's onRequestPermissionsResult.
 */
package com.torrelix.mall.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 启动时申请存储权限，结果由 BaseActivity.onRequestPermissionsResult 的请求码2处理
 */
public class PermissionUtils {

	public static void getPermission(Activity activity) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{permission}, Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}
}
