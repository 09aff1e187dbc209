/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves: opens a QQ chat with a
 * customer-service account through the mobile QQ app's chat link.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Tencent {

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** 0 when the chat was opened, -1 when no app handles the chat link. */
	public int startWPAConversation(Activity activity, String uin, String sigt) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + uin
					+ "&version=1&src_type=app&appid=" + appId)));
			return 0;
		} catch (ActivityNotFoundException e) {
			return -1;
		}
	}

}
