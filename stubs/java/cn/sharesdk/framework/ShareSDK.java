/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: sign-in needs no network and
 * completes with a user made from the platform's name (see Platform.showUser).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

	/** Nothing to set up: the stand-in reads no configuration. */
	public static void initSDK(Context context) {
	}

	/** The same instance each time, so its PlatformDb keeps the sign-in; null for an unknown name. */
	public static synchronized Platform getPlatform(String name) {
		if (!platforms.containsKey(name))
			platforms.put(name, QQ.NAME.equals(name) ? new QQ() : Wechat.NAME.equals(name) ? new Wechat()
					: SinaWeibo.NAME.equals(name) ? new SinaWeibo() : null);
		return platforms.get(name);
	}

}
