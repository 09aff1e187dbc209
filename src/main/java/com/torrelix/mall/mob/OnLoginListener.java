package com.torrelix.mall.mob;

import java.util.HashMap;

/**
 * 第三方登录回调（在主线程调用）
 */
public interface OnLoginListener {

	/**
	 * 授权并取得用户资料后调用
	 *
	 * @param platform 平台名：QQ、Wechat、SinaWeibo
	 * @param res      平台返回的用户资料
	 * @return true表示需要注册，随后调用onRegister
	 */
	boolean onLogin(String platform, HashMap<String, Object> res);

	/**
	 * 注册完成后调用
	 */
	boolean onRegister(UserInfo info);

}
