/*
 * Runs a third-party login for the platform name given to setPlatform; both setters must be called
 * before login. login initialises ShareSDK, asks the platform to authorize and fetch the user's
 * own profile, and hands the profile to the listener on the main thread.
 */
package com.torrelix.mall.mob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * 第三方登录：通过ShareSDK授权并取得平台用户资料，在主线程交给OnLoginListener
 */
public class LoginApi {

	private String mPlatform;
	private OnLoginListener mListener;

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setOnLoginListener(OnLoginListener listener) {
		mListener = listener;
	}

	public void login(Context context) {
		ShareSDK.initSDK(context);
		Platform platform = ShareSDK.getPlatform(mPlatform);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, final HashMap<String, Object> res) {
				// SDK的回调可能不在主线程
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A true result from onLogin is followed at once by onRegister with a new,
						// empty UserInfo.
						if (mListener.onLogin(mPlatform, res))
							mListener.onRegister(new UserInfo());
					}
				});
			}
		});
		platform.showUser(null);// 授权并取得本人资料
	}

}
