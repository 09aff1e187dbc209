/*
 * Reacts to every broadcast delivered to it, without checking the action. A receiver's Context is
 * not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start one; a missing extra is passed on
 * as null.
 */
package com.torrelix.mall.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrelix.mall.activity.WelcomeActivity;

import cn.jpush.android.api.JPushInterface;

/**
 * 用户点开推送通知时，从启动页打开应用，通知的附加字段(BaseModel的JSON)作为"jPush"交给MainActivity
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startActivity(new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("jPush", intent.getStringExtra(JPushInterface.EXTRA_EXTRA)));
	}

}
