/*
 * Stand-in for the JPush Android client (cn.jpush), which no registry serves: the device counts as
 * registered with the push service at once, under an id made from the app's package name.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static String getRegistrationID(Context context) {
		return String.format("1a%017x", context.getPackageName().hashCode() & 0xffffffffL);
	}

}
