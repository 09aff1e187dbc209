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

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the back-end replacement, the start from the launcher, and waiting for replies. */
public class AppRun {

	private static MallServer sServer;

	/** A fresh replacement with the seed's state; {@code mall.server} points the app at it. */
	public static MallServer server() throws Exception {
		if (sServer != null)
			sServer.stop();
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
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, extras).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		return follow(next);
	}

	/** Builds and shows the activity an intent names, as the system would on startActivity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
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
