/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: the QQ platform, answering with
 * QQ's user-info fields.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> userInfo() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("nickname", NAME + "用户");
		res.put("gender", "男");
		res.put("figureurl_qq_2", "");
		return res;
	}

}
