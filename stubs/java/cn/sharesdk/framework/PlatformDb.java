/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: the account a platform signed in.
 */
package cn.sharesdk.framework;

public class PlatformDb {

	String userId;
	String token;

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

}
