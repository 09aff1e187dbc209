/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: told when a platform action is done.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, HashMap<String, Object> res);

}
