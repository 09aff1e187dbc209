/*
 * Stand-in for the ShareSDK (cn.sharesdk), which no registry serves: a sign-in platform. showUser
 * authorises at once with an account made from the platform's name and reports the platform's own
 * user-info fields, later, on the main thread.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public abstract String getName();

	/** The user-info fields this platform's API answers with, for the signed-in account. */
	protected abstract HashMap<String, Object> userInfo();

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** account null: the signed-in user himself. */
	public void showUser(String account) {
		String name = getName().toLowerCase();
		db.userId = "openid_" + name;
		db.token = "token_" + name;
		final HashMap<String, Object> res = userInfo();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onComplete(Platform.this, res);
			}
		});
	}

}
