/*
 * Checks the rules the device tests depend on. These cover which screen or toast a scanned text
 * leads to from MainActivity, when the about and home screens offer an update, and what a forced
 * update's cancel does. They also check that the chat service entry only toasts when no chat app
 * is installed. Each test takes a server from AppRun.server() and edits its seed before opening
 * the screens that read it.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.TransferActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.weight.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The rules the device jobs rest on: what a scanned text opens, when an update is offered or forced, no QQ. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class DeviceRulesTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/** The scanner answers with the text, as CaptureActivity does; returns what MainActivity starts, or null after a toast. */
	static Intent scanned(MainActivity main, String text) {
		main.findViewById(R.id.tv_scan).performClick();
		Intent capture = shadowOf(main).getNextStartedActivity();
		// Clears earlier started activities and toasts so the wait below reacts only to this
		// scan's outcome.
		shadowOf(main).clearNextStartedActivities();
		ShadowToast.reset();
		// Delivers the scanner's result directly, with status 3 and the text as extra, instead of
		// running the capture screen.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("status", 3).putExtra("extra", text));
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		// Returns null when only a toast appeared.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void scannedLinksAndCardCodes() {
		// Camera permission is granted first so that tapping scan starts the capture screen at
		// once instead of requesting the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = AppRun.home();
		// 商城链接: Goods/hasGoods 的 parse_url 打开对应页面
		Intent brand = scanned(main, "http://m.mall.example/Wap/Brand/index/id/1");
		// A mall link for brand 1 opens the brand screen with the id as its extra.
		assertEquals(BrandActivity.class.getName(), brand.getComponent().getClassName());
		assertEquals("1", brand.getStringExtra("extra"));
		// 商城里没有的商品的链接
		assertNull(scanned(main, "http://m.mall.example/Wap/Goods/detail?id=99"));
		// A goods link the server does not know starts nothing and shows a toast instead.
		assertEquals("暂未相关信息", ShadowToast.getTextOfLatestToast());
		// 购物卡二维码 Base64("MEGO"+id): 转账页
		Intent transfer = scanned(main, "TUVHTzE=\n");
		// The card code opens the transfer screen and passes the scanned text on unchanged,
		// trailing newline included.
		assertEquals(TransferActivity.class.getName(), transfer.getComponent().getClassName());
		assertEquals("TUVHTzE=\n", transfer.getStringExtra("extra"));
	}

	@Test
	public void updateOfferedOnlyWhenNewerAndForcedExits() {
		MainActivity main = AppRun.home();
		// With the seeded version, no update dialog appears at start, and the about screen reports
		// the latest version.
		assertNull(ShadowDialog.getLatestDialog());
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.idleFor(100);
		main.findViewById(R.id.ll_setting).performClick();
		Activity setting = next(main);
		setting.findViewById(R.id.rl_about).performClick();
		Intent aboutIntent = shadowOf(setting).getNextStartedActivity();
		Activity about = AppRun.follow(aboutIntent);
		AppRun.waitFor(() -> about.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		about.findViewById(R.id.rl_update).performClick();
		assertEquals("已是最新版本", text(about, R.id.tv_update));
		assertNull(ShadowDialog.getLatestDialog());

		// 强制更新: 取消即退出
		Map<String, Object> version = (Map<String, Object>) server.store.seed.get("version");
		// Sets a newer version_code with force on; the about screen is opened again from the same
		// intent so that it reads the changed seed.
		version.put("version_code", "3");
		version.put("force", "1");
		Activity forced = AppRun.follow(aboutIntent);
		AppRun.waitFor(() -> forced.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		forced.findViewById(R.id.rl_update).performClick();
		UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
		// A forced dialog shows its notice, and its cancel exits: the about screen finishes.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_force).getVisibility());
		TextView cancel = dialog.findViewById(R.id.tv_cancel);
		assertEquals("退出程序", cancel.getText().toString());
		cancel.performClick();
		assertTrue(forced.isFinishing());
	}

	@Test
	public void downloadedUpdateInstallsAtOnce() throws Exception {
		((Map<String, Object>) server.store.seed.get("version")).put("version_code", "2");
		// A 2048-byte apk already at the download path makes confirming the update install it
		// directly. The started intent points at that file, and no download notification is
		// posted.
		File apk = new File(Constants.APP_BASE_PATH, "mlmg.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[2048]);
		MainActivity main = AppRun.home();
		shadowOf(main).clearNextStartedActivities();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertEquals("file://" + apk, shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void serviceWithoutQQ() {
		MainActivity main = AppRun.home();
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.idleFor(100);
		main.findViewById(R.id.rl_service).performClick();
		Activity service = next(main);
		shadowOf(service).clearNextStartedActivities();
		service.findViewById(R.id.rl_service_online).performClick();
		// With no chat app installed, the online service entry shows a toast and starts nothing.
		assertEquals("你没有安装手机QQ或QQ版本过低!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(service).getNextStartedActivity());
	}
}
