/*
 * Runs device jobs of the app under Robolectric: the overflow menu on several screens, scanning
 * after a camera permission request, opening screens from push notifications, and downloading and
 * installing an update. It also covers the settings, about, brief and service screens. Tests reach
 * screens from AppRun.home() and follow started intents with next or AppRun.follow, changing the
 * server's seed first where the version matters. until() advances the looper clock 100 ms per
 * check so delayed work can run, and shows() matches a text fragment anywhere under a view.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.home;
import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.scan;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.MessageActivity;
import com.torrelix.mall.activity.SearchActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.weight.UpdateDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Device jobs: overflow menu (J3), settings (J56), scanning (J57), push (J58), update download (J59). */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class DeviceTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/** Runs the main looper, its clock too, until the condition holds. */
	static void until(BooleanSupplier condition) {
		// Each check first idles the looper for 100 ms of clock, so delayed tasks come due between
		// checks.
		AppRun.waitFor(() -> {
			AppRun.idleFor(100);
			return condition.getAsBoolean();
		});
	}

	/** True when a shown text under the screen or view contains the text. */
	static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	static boolean shows(View view, String text) {
		// Matches a fragment of any single shown text, unlike texts(...).contains, which needs a
		// whole equal text.
		return texts(view).stream().anyMatch(t -> t.contains(text));
	}

	/** Taps the screen's overflow button and the menu entry; returns the intent the entry started. */
	static Intent menu(Activity screen, int entry) {
		screen.findViewById(R.id.tv_extend).performClick();
		// The menu is a PopupWindow, taken as the latest one the application shadow has seen; it
		// must be showing before the tap and dismissed after it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(entry).performClick();
		assertFalse(popup.isShowing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void overflowMenuOpensItsScreens() {
		AppRun.loginAs("1");
		MainActivity main = home();
		ListView list = main.findViewById(R.id.lv_listview);
		// Waits for more than two rows, then scrolls to row 1 so the goods block is laid out and
		// ll_goods1 can be tapped.
		until(() -> list.getAdapter().getCount() > 2);
		list.setSelection(1);// 滑到首页的商品
		AppRun.idleFor(100);
		main.findViewById(R.id.ll_goods1).performClick();
		Activity goods = next(main);
		// From a goods page, the menu opens messages and search.
		assertTrue(AppRun.follow(menu(goods, R.id.tv_message)) instanceof MessageActivity);
		assertTrue(AppRun.follow(menu(goods, R.id.tv_search)) instanceof SearchActivity);
		main.findViewById(R.id.tv_compare).performClick();
		Activity seckill = next(main);
		assertEquals("秒杀提醒", text(AppRun.follow(menu(seckill, R.id.tv_seckill_remind)), R.id.tv_title));
		assertEquals("购物车", text(AppRun.follow(menu(seckill, R.id.tv_cart)), R.id.tv_title));

		// 首页: 关闭当前页, 已有的 MainActivity 回到首页
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.idleFor(100);
		main.findViewById(R.id.ll_setting).performClick();
		Activity setting = next(main);
		// The home entry finishes the settings screen and returns an intent for MainActivity.
		Intent jump = menu(setting, R.id.tv_home);
		assertTrue(setting.isFinishing());
		assertEquals(MainActivity.class.getName(), jump.getComponent().getClassName());
		FragmentManager fragments = main.getSupportFragmentManager();
		// Main still shows the Mine tab, so home stays hidden until the intent arrives.
		assertTrue(fragments.findFragmentById(R.id.fragment_home).isHidden());
		// Robolectric does not route the intent to the running main, so onNewIntent is called
		// through the instrumentation; main then shows home and hides Mine.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, jump);
		AppRun.idleFor(100);
		assertFalse(fragments.findFragmentById(R.id.fragment_home).isHidden());
		assertTrue(fragments.findFragmentById(R.id.fragment_mine).isHidden());
	}

	@Test
	public void scanGoodsCode() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.tv_scan).performClick();
		// Without the permission, tapping scan only requests CAMERA.
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Grants the permission and answers the request with code 1; main then starts the capture
		// screen, whose intent scan() turns into a result carrying the code.
		main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent capture = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, scan(capture, "4901301000001"));
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// A known barcode opens the goods page of the matching goods.
		Activity goods = next(main);
		until(() -> shows(goods, "花王纸尿裤 L号"));

		// 不认识的码
		main.findViewById(R.id.tv_scan).performClick();
		capture = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, scan(capture, "6900000000000"));
		// An unknown barcode shows a toast and starts nothing.
		AppRun.waitFor(() -> "暂未相关信息".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void pushOpensItsScreen() {
		JPushInterface.openNotification(RuntimeEnvironment.getApplication(), "{\"url_type\":\"brand\",\"url_param\":{\"id\":\"2\"}}");
		// The push starts a welcome screen from the application, and the welcome screen in turn
		// starts main.
		AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity welcome = AppRun.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		MainActivity main = next(welcome);
		shadowOf(main).clearNextStartedActivities();
		// Main starts the brand screen named by the push only after the clock is advanced 3500 ms
		// here.
		AppRun.idleFor(3500);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BrandActivity.class.getName(), next.getComponent().getClassName());
		Activity brand = AppRun.follow(next);
		until(() -> shows(brand, "爱他美"));
		// 应用开着时再点一条推送: 送到已开的首页, 同样打开
		JPushInterface.openNotification(RuntimeEnvironment.getApplication(), "{\"url_type\":\"goods\",\"url_param\":{\"id\":\"1\"}}");
		AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity again = AppRun.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// With the app open, the second push's screen starts another intent, which is handed to
		// the open main through CheckoutRulesTest.newIntent.
		CheckoutRulesTest.newIntent(main, shadowOf(again).getNextStartedActivity());
		Intent goods = shadowOf(main).getNextStartedActivity();
		// Main then starts the goods screen with id 1, taken from the push parameters.
		assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("1", goods.getStringExtra("id"));
	}

	@Test
	public void updateDownloadsAndInstalls() {
		Map<String, Object> version = (Map<String, Object>) server.store.seed.get("version");
		// Version 2 with a log makes home offer the update at start; the apk is deleted so that
		// confirming has to download it.
		version.put("version_code", "2");
		version.put("version_name", "2.0");
		version.put("update_log", "修复扫码");
		new File(Constants.APP_BASE_PATH, "mlmg.apk").delete();
		MainActivity main = home();
		UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), "【更新】修复扫码"));
		shadowOf(main).clearNextStartedActivities();
		dialog.findViewById(R.id.tv_sure).performClick();
		ShadowNotificationManager shade = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		// Confirming posts a single notification.
		assertEquals(1, shade.size());
		// Waits until both the install intent and a kill of the current process are seen.
		until(() -> shadowOf(main).peekNextStartedActivity() != null && ShadowProcess.wasKilled(Process.myPid()));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(2048, apk.length());
		// Notification 100's custom view is applied to read its title, which reaches 100%.
		View progress = shade.getNotification(100).contentView.apply(main, null);
		assertEquals("正在下载示例商城100%", ((TextView) progress.findViewById(R.id.tv_updata_title)).getText().toString());
	}

	@Test
	public void settingsAboutBriefAndService() throws Exception {
		((Map<String, Object>) server.store.seed.get("version")).put("version_code", "2");
		MainActivity main = home();
		File base = new File(Constants.APP_BASE_PATH);
		// Cache and base directory are emptied first so the shown size counts only the two files
		// written here: 2048 + 1024 = 3072 bytes, shown as 3.00K.
		wipe(main.getCacheDir());
		wipe(base);
		new File(main.getCacheDir(), "img").mkdirs();
		Files.write(new File(main.getCacheDir(), "img/a.jpg").toPath(), new byte[2048]);
		base.mkdirs();
		Files.write(new File(base, "b.jpg").toPath(), new byte[1024]);
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.idleFor(100);
		main.findViewById(R.id.ll_setting).performClick();
		Activity setting = next(main);
		TextView size = setting.findViewById(R.id.tv_size);
		assertEquals("3.00K", size.getText().toString());
		// Clearing the cache through the confirm dialog deletes both files and shows 0K.
		setting.findViewById(R.id.rl_clean_cache).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertEquals("0K", size.getText().toString());
		assertFalse(new File(main.getCacheDir(), "img").exists() || new File(base, "b.jpg").exists());

		// 关于: 有新版本
		setting.findViewById(R.id.rl_about).performClick();
		Activity about = next(setting);
		TextView update = about.findViewById(R.id.tv_update);
		// With version 2 seeded, the about screen marks an update as available once it has loaded.
		AppRun.waitFor(() -> update.getText().toString().equals("有可更新版本"));
		about.findViewById(R.id.rl_update).performClick();
		UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), "当前为最新版本"));
		// Cancelling an unforced dialog closes it and leaves the about screen open.
		dialog.findViewById(R.id.tv_cancel).performClick();
		assertFalse(dialog.isShowing() || about.isFinishing());

		// 保障: 六节; 滑过顶图后标签条固定在顶部, 点标签跳到该节
		about.findViewById(R.id.rl_brief).performClick();
		Activity brief = next(about);
		AppRun.idleFor(100);
		RecyclerView tabs = brief.findViewById(R.id.rv_recyclerview);
		ListView list = brief.findViewById(R.id.lv_listview);
		View head = brief.findViewById(R.id.ll_index_head);
		// The brief screen has one tab per section, six in all, and the tab bar starts outside the
		// header.
		assertEquals(6, tabs.getAdapter().getItemCount());
		assertTrue(tabs.getParent() != head && shows(list, "正品保障"));
		// Scrolling the list 400 px moves the tab bar into the header ll_index_head, which then
		// has a height.
		list.scrollListBy(400);
		AppRun.idleFor(100);
		assertTrue(tabs.getParent() == head && head.getHeight() > 0);
		// Tapping the fourth tab scrolls the list to its section, so the first section's text is
		// no longer shown, and that tab's title takes the asserted colour.
		tabs.getChildAt(3).performClick();
		AppRun.idleFor(100);
		assertTrue(shows(list, "低价保障") && !shows(list, "正品保障"));
		assertEquals(0xFFE4393C, ((TextView) tabs.getChildAt(3).findViewById(R.id.tv_title)).getCurrentTextColor());

		// 客服: QQ 聊天与电话
		shadowOf(main.getPackageManager()).installPackage(installed("com.tencent.mobileqq"));
		main.findViewById(R.id.rl_service).performClick();
		Activity service = next(main);
		service.findViewById(R.id.rl_service_online).performClick();
		assertTrue(shadowOf(service).getNextStartedActivity().getDataString().startsWith("mqqwpa://im/chat?chat_type=wpa&uin="));
		service.findViewById(R.id.rl_service_phone).performClick();
		Intent call = shadowOf(service).getNextStartedActivity();
		// The phone entry opens the dialer with the number rather than placing a call.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
	}

	static PackageInfo installed(String name) {
		// Only the package name is set; that is enough for the shadow package manager to list the
		// package as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		return info;
	}

	static void wipe(File dir) {
		// Deletes everything under dir, depth first, but keeps dir itself; listFiles gives null
		// for a plain file or a missing dir, so the recursion stops there.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				wipe(f);
				f.delete();
			}
	}
}
