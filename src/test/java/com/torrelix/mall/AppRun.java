package com.torrelix.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torrelix.mall.activity.CaptureActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.WelcomeActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.RemindUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the back-end replacement, the start from the launcher, waiting for replies, and finding, tapping and following what is shown. */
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
		ReflectionHelpers.setStaticField(RemindUtils.class, "mInstance", null); // 新装的应用: 提醒列表从新的偏好读
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // 手指点的屏幕: 列表不留键盘选中项, 不随之滚动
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

	/** Picks a picture in the screen's open PhotoDialog from the album, as the album and the crop screen answer. */
	public static void pickPhoto(Activity screen) throws IOException {
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_photoalbum).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(screen).getNextStartedActivity();
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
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

	/** From the launcher past the splash (the version check has answered by then, as on a phone); the start's permission request dropped. */
	public static MainActivity home() {
		MainActivity main = (MainActivity) launch(new Intent());
		waitFor(() -> ReflectionHelpers.getField(main, "mJson") != null);
		idleFor(3500);
		waitFor(() -> true);
		shadowOf(main).clearNextStartedActivities(); // 权限申请
		return main;
	}

	/** Builds and shows the activity on the intent, outside the screens server() closes. */
	public static <T extends Activity> T screen(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next screen the activity started, system screens (permission requests) skipped, handed on through a Parcel as the system does. */
	public static Intent started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent.getComponent() == null) // 权限请求等系统界面
			intent = shadowOf(from).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Follows the next screen the activity started. */
	public static <T extends Activity> T next(Activity from) {
		return follow(started(from));
	}

	/** Taps the view (by id or shown text) and follows the screen it starts. */
	public static <T extends Activity> T open(Activity from, View view) {
		view.performClick();
		return next(from);
	}

	public static <T extends Activity> T open(Activity from, int id) {
		return open(from, from.findViewById(id));
	}

	public static <T extends Activity> T open(Activity from, String text) {
		tap(from, text);
		return next(from);
	}

	public static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Taps the shown view with exactly the text, as tapView does. */
	public static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("not shown: " + text + " in " + texts(a));
		tapView(v);
	}

	/** Taps the view: the list item it lies in, or the first view up from it that takes clicks. */
	public static void tapView(View v) {
		for (; v != null; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to tap");
	}

	/** Taps the button; the toast it shows at once must be the text. */
	public static void refused(Activity screen, int button, String toast) {
		tap(screen, button);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Taps the button and waits for the toast. */
	public static void submit(Activity screen, int button, String toast) {
		tap(screen, button);
		waitToast(toast);
	}

	/** Waits for the toast, then clears it so that the next wait needs a new one. */
	public static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	public static String text(View root, int id) {
		return text(root.findViewById(id));
	}

	public static String text(Activity screen, int id) {
		return text(screen.findViewById(id));
	}

	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		texts(view, out);
		return out;
	}

	public static List<String> texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/** The shown view with exactly the text, or null. */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The shown row of the list with a text view showing exactly the text. */
	public static View row(View list, String text) {
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++)
			if (texts(((ViewGroup) list).getChildAt(i)).contains(text))
				return ((ViewGroup) list).getChildAt(i);
		throw new AssertionError(text + " not in " + texts(list));
	}

	/** The row, in whichever list of the screen, that holds the view showing exactly the text. */
	public static View row(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		return v;
	}

	/** The camera of the open scanner sees a QR code holding the text; returns the scanner's result. */
	public static Intent scan(Intent capture, String text) throws Exception {
		CaptureActivity activity = follow(capture);
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: 亮度为二维码, 色度为灰
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}
}
