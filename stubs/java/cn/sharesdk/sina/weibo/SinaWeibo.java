/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: the Sina Weibo platform,
 * answering with Weibo's user-info fields.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> userInfo() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("name", NAME + "用户");
		res.put("gender", "m");
		res.put("avatar_large", "");
		return res;
	}

}
