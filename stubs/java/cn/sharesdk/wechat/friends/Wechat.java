/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: the WeChat platform, answering
 * with WeChat's user-info fields.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> userInfo() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("unionid", "unionid_wechat");
		res.put("nickname", NAME + "用户");
		res.put("sex", 1);
		res.put("headimgurl", "");
		return res;
	}

}
