/*
 * Posts a fixed-text notification using the application Context held by DataUtils, so DataUtils
 * must already be initialised.
 */
package com.torrelix.mall.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.torrelix.mall.R;

/**
 * 通知栏消息（Context 取自 DataUtils 的应用Context）
 */
public class NotificationUtils {
	private static NotificationUtils mInstance;

	private NotificationUtils() {
	}

	public static synchronized NotificationUtils getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationUtils();
		}
		return mInstance;
	}

	/**
	 * Reusing an id replaces the notification already shown under it instead of adding another.
	 */
	public void sendNoticeById(int id) {
		Context context = DataUtils.getInstance().getContext();
		// Auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notify_default_white).setContentTitle("示例商城")
				.setContentText("您有一条新消息").setAutoCancel(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}
}
