/*
 * Registers the app id string with WeChat whenever this receiver gets a broadcast.
 */
package com.torrelix.mall.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 实现broadcastReceiver
 * 把应用id注册到微信
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passing null here leaves the id to the registerApp call that follows.
		IWXAPI wxapi = WXAPIFactory.createWXAPI(context, null);

		wxapi.registerApp("YOUR_WECHAT_APP_ID");
	}

}
