/*
 * Stand-in for the JPush Android client (cn.jpush), which no registry serves: the device counts as
 * registered with the push service at once, under an id made from the app's package name, and
 * openNotification does what the client does when the user opens one of its notifications: it
 * broadcasts ACTION_NOTIFICATION_OPENED to the app, with the message's extra fields (JSON) as EXTRA_EXTRA.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

public class JPushInterface {

	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static String getRegistrationID(Context context) {
		return String.format("1a%017x", context.getPackageName().hashCode() & 0xffffffffL);
	}

	/** The user opened a pushed notification whose extra fields are the JSON {@code extras}. */
	public static void openNotification(Context context, String extras) {
		context.sendBroadcast(new Intent(ACTION_NOTIFICATION_OPENED).addCategory(context.getPackageName())
				.setPackage(context.getPackageName()).putExtra(EXTRA_EXTRA, extras));
	}

}
