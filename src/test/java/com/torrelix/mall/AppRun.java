package com.torrelix.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrelix.mall.activity.WelcomeActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the back-end replacement, the start from the launcher, and waiting for replies. */
public class AppRun {

	private static MallServer sServer;
	/** The screens shown since the last server(): their timers would keep posting into later tests. */
	private static final List<ActivityController<?>> sShown = new ArrayList<>();

	/** A fresh replacement with the seed's state; {@code mall.server} points the app at it. The last test's screens are closed. */
	public static MallServer server() throws Exception {
		if (sServer != null)
			sServer.stop();
		Thread.sleep(100); // 还在路上的回复先到, 再关界面
		for (ActivityController<?> shown : sShown) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) { // 上个测试的界面出的错不算在这个测试上
			}
			try {
				shown.pause().stop().destroy();
			} catch (RuntimeException e) { // 已关闭的界面
			}
		}
		sShown.clear();
		sServer = MallServer.start();
		return sServer;
	}

	/** Logs the member in as LoginActivity does: a new token from the store, prefs "id" and "token". */
	public static void loginAs(String id) {
		String token = sServer.store.login(sServer.store.user(id));
		DataUtils.getInstance().initPreferences(RuntimeEnvironment.getApplication());
		DataUtils.getInstance().savePreferences("id", id);
		DataUtils.getInstance().savePreferences("token", token);
	}

	/** Starts the launcher as the system does and follows it to the activity it opens. */
	public static Activity launch(Intent extras) {
		Activity welcome = show(Robolectric.buildActivity(WelcomeActivity.class, extras));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		return follow(next);
	}

	/** Builds and shows the activity an intent names, as the system would on startActivity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return show(Robolectric.buildActivity(type, intent));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static <T extends Activity> T show(ActivityController<T> controller) {
		sShown.add(controller);
		return controller.setup().get();
	}

	/** Runs the main looper until the condition holds (replies arrive from the server's thread). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, e.g. past the splash. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The texts of the shown text views under the view, in order. */
	public static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
