/*
 * Runs the account journeys under Robolectric against the MallServer that AppRun.server() starts
 * fresh before each test. A test seeds or edits server.store, starts the app from the launcher
 * with start() or AppRun.launch, and drives the real screens with tap, type and next. It then
 * checks both sides: the prefs "id" and "token" through DataUtils, and the records in the store.
 * The main field set by start() is what mineTab(), mine(), fragment() and newIntent() read, so
 * start() must run before them. A finished child screen's result reaches its parent only through
 * returnTo() or newIntent().
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.tap;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.type;
import static com.torrelix.mall.AppRun.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torrelix.mall.activity.BindActivity;
import com.torrelix.mall.activity.BindPhoneActivity;
import com.torrelix.mall.activity.EmailActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.PasswordActivity;
import com.torrelix.mall.activity.RegisterActivity;
import com.torrelix.mall.activity.SettingActivity;
import com.torrelix.mall.activity.SignActivity;
import com.torrelix.mall.activity.UserInfoActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.weight.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** J1 (stale login, update offer), J2 and J4-J13: the start and account jobs through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Replaced in setUp for every test; its store holds the lists (users, carts, orders,
	 * favorites, messages), the sent codes and the seed, which tests change in place and read
	 * back.
	 */
	private MallServer server;
	/**
	 * The running home screen; it stays null until start() or a direct launch sets it, and every
	 * helper that finds mine-tab views dereferences it.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// server() also stops the previous server and closes the screens the last test showed, so
		// their timers and replies don't reach this test.
		server = AppRun.server();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void staleLoginIsClearedAndNewerVersionOffered() throws Exception {
		AppRun.loginAs("1");
		// loginAs saved one token in the prefs; logging the same user in again in the store issues
		// another, so the app starts with a saved token the store no longer holds.
		server.store.login(server.store.user("1")); // 在别处登录: 保存的token已失效
		// The seed map is edited in place, so the version check made during start() answers with
		// version_code "2" and the new name and log.
		Map<String, Object> version = (Map<String, Object>) server.store.seed.get("version");
		version.put("version_code", "2");
		version.put("version_name", "2.0");
		version.put("update_log", "修复若干问题");
		start();
		// The app clears pref "id" once it finds the token stale; the update dialog is read only
		// after that, since both depend on replies from the server's thread.
		AppRun.waitFor(() -> pref("id").isEmpty());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
		assertEquals("2.0", text(dialog.findViewById(R.id.tv_version_code)));
		// The dialog shows the log behind a 【更新】 prefix, so "修复若干问题" reads "【更新】修复若干问题".
		assertEquals("【更新】修复若干问题", text(dialog.findViewById(R.id.tv_log)));
		assertEquals("", pref("token"));
		// Cancelling must close the dialog; the mine tab then shows the logged-out label because
		// the login was dropped.
		dialog.findViewById(R.id.tv_cancel).performClick();
		assertFalse(dialog.isShowing());
		mineTab();
		assertEquals("点击登录", text(mine(R.id.tv_nickname)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newerVersionAnsweredAfterSplashIsStillOffered() {
		((Map<String, Object>) server.store.seed.get("version")).put("version_code", "2");
		// The block holds the store's monitor while the splash's 3500 ms run, so any server work
		// that synchronizes on the store waits for the block to end; the dialog must still appear
		// when the late reply comes.
		synchronized (server.store) { // 版本检查在闪屏结束后才答复
			main = (MainActivity) AppRun.launch(new Intent());
			AppRun.idleFor(3500);
		}
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void badgesShowCartMessagesAndOrders() {
		AppRun.loginAs("1");
		// Cart badge sum: member 1's rows give 2 + 3 = 5; the row with mid "2" and goods_num 4
		// must not count, so the badge reads "5", not "9".
		server.store.list("carts").add(row("cart_id", "1", "mid", "1", "goods_id", "1", "goods_num", "2"));
		server.store.list("carts").add(row("cart_id", "2", "mid", "1", "goods_id", "3", "goods_num", "3"));
		server.store.list("carts").add(row("cart_id", "3", "mid", "2", "goods_id", "3", "goods_num", "4"));
		server.store.list("messages").add(row("id", "1", "mid", "1", "is_read", "0"));
		server.store.list("messages").add(row("id", "2", "mid", "1", "is_read", "1"));
		server.store.list("orders").add(row("order_sn", "1", "mid", "1", "status", "2"));
		start();
		TextView cart = main.findViewById(R.id.tv_cart_hint);
		// The badge stays hidden until the cart count arrives, so its visibility is what to wait
		// on before reading its text.
		AppRun.waitFor(() -> cart.getVisibility() == View.VISIBLE);
		assertEquals("5", text(cart));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_mine_hint).getVisibility());
		assertEquals(View.VISIBLE, fragment(R.id.fragment_home).findViewById(R.id.iv_message_hint).getVisibility());
	}

	@Test
	public void passwordLogin() {
		LoginActivity login = openLogin();
		// The wrong password "000000" is refused first; the toast must come and pref "id" must
		// stay empty, so a failed login saves nothing.
		type(login, R.id.et_phone, "13800000001");
		type(login, R.id.et_password, "000000");
		tap(login, R.id.tv_login);
		waitToast("用户名或密码错误");
		assertEquals("", pref("id"));
		type(login, R.id.et_password, "123456");
		tap(login, R.id.tv_login);
		AppRun.waitFor(login::isFinishing);
		assertLoggedIn("1");
		// LoginActivity's result reaches the home screen only through returnTo, after which the
		// mine tab reloads with the member's nickname.
		returnTo(main, login);
		AppRun.waitFor(() -> "小明".equals(text(mine(R.id.tv_nickname))));
	}

	@Test
	public void smsCodeLogin() {
		LoginActivity login = openLogin();
		// tv_switch moves the screen to code login, where et_captcha is used instead of the
		// password.
		tap(login, R.id.tv_switch);
		type(login, R.id.et_phone, "13800000002");
		TextView captcha = login.findViewById(R.id.tv_captcha);
		captcha.performClick();
		waitToast("验证码已发送至13800000002,请查收!");
		// While the button's text ends in the countdown suffix it must refuse clicks.
		AppRun.waitFor(() -> text(captcha).endsWith("秒后重新发送"));
		assertFalse(captcha.isClickable());
		// The code is taken from store.codes, where the server keeps what it sent, under the key
		// shown.
		type(login, R.id.et_captcha, server.store.codes.get("13800000002#1"));
		tap(login, R.id.tv_login);
		AppRun.waitFor(login::isFinishing);
		assertLoggedIn("2");
		returnTo(main, login);
		AppRun.waitFor(() -> "小红".equals(text(mine(R.id.tv_nickname))));
	}

	@Test
	public void registerLeavesUserLoggedIn() {
		LoginActivity login = openLogin();
		tap(login, R.id.tv_register);
		RegisterActivity register = next(login);
		sendCode(register, R.id.et_phone, "13900000003");
		type(register, R.id.et_captcha, server.store.codes.get("13900000003#3"));
		type(register, R.id.et_password, "abc123");
		tap(register, R.id.tv_apply);
		AppRun.waitFor(register::isFinishing);
		waitToast("注册成功");
		// The new member is found by phone; the password is stored exactly as typed, and the new
		// member's own id must be the one logged in.
		Map<String, Object> user = server.store.find("users", "phone", "13900000003");
		assertEquals("abc123", user.get("password"));
		assertLoggedIn((String) user.get("id"));
		// RegisterActivity ends by starting MainActivity, which newIntent delivers to the running
		// main screen instead of building a second one.
		newIntent(register);
		// The expected default nickname is 用户 followed by the phone's last four digits, 0003.
		AppRun.waitFor(() -> "用户0003".equals(text(mine(R.id.tv_nickname))));
	}

	@Test
	public void forgottenPasswordIsReset() {
		LoginActivity login = openLogin();
		tap(login, R.id.tv_forget);
		RegisterActivity forget = next(login);
		// The forgotten-password path reuses RegisterActivity; the button text 修改密码 marks this
		// mode.
		assertEquals("修改密码", text(forget, R.id.tv_apply));
		sendCode(forget, R.id.et_phone, "13800000001");
		type(forget, R.id.et_captcha, server.store.codes.get("13800000001#4"));
		type(forget, R.id.et_password, "newpass");
		tap(forget, R.id.tv_apply);
		AppRun.waitFor(forget::isFinishing);
		waitToast("密码已重置");
		// The reset replaces user 1's stored password and also logs the member in with the store's
		// current token.
		assertEquals("newpass", server.store.user("1").get("password"));
		assertLoggedIn("1");
		newIntent(forget);
		AppRun.waitFor(() -> "小明".equals(text(mine(R.id.tv_nickname))));
	}

	@Test
	public void qqLoginOfUnknownAccountRegistersPhone() {
		LoginActivity login = openLogin();
		tap(login, R.id.tv_qq);
		// The QQ step answers asynchronously, so the next started activity is polled rather than
		// read at once.
		AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		BindActivity bind = next(login);
		assertEquals("尊敬的QQ用户：", text(bind, R.id.tv_type));
		assertEquals("QQ用户", text(bind, R.id.tv_nickname));
		tap(bind, R.id.tv_register);
		BindPhoneActivity phone = next(bind);
		sendCode(phone, R.id.et_phone, "13900000008");
		type(phone, R.id.et_validate, server.store.codes.get("13900000008#9"));
		type(phone, R.id.et_password, "abc123");
		tap(phone, R.id.tv_apply);
		AppRun.waitFor(phone::isFinishing);
		Map<String, Object> user = server.store.find("users", "phone", "13900000008");
		// The new member must carry an open_qq value and be the one logged in.
		assertNotNull(user.get("open_qq"));
		assertLoggedIn((String) user.get("id"));
		newIntent(phone);
		AppRun.waitFor(() -> "QQ用户".equals(text(mine(R.id.tv_nickname))));
	}

	@Test
	public void changePassword() {
		UserInfoActivity info = openProfile();
		tap(info, R.id.rl_modify_password);
		PasswordActivity password = next(info);
		// user 1's password is "123456" (see passwordLogin), so "000000" must be refused with a
		// toast before anything changes.
		type(password, R.id.et_old_password, "000000");
		type(password, R.id.et_new_password, "abcdef");
		type(password, R.id.et_password_validate, "abcdef");
		tap(password, R.id.tv_apply);
		waitToast("原密码错误");
		type(password, R.id.et_old_password, "123456");
		tap(password, R.id.tv_apply);
		AppRun.waitFor(password::isFinishing);
		waitToast("密码修改成功");
		assertEquals("abcdef", server.store.user("1").get("password"));
	}

	@Test
	public void logOut() {
		AppRun.loginAs("1");
		start();
		mineTab();
		AppRun.waitFor(() -> "小明".equals(text(mine(R.id.tv_nickname))));
		mine(R.id.ll_setting).performClick();
		SettingActivity setting = next(main);
		tap(setting, R.id.tv_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		// Finishing and clearing both prefs happen at the tap, so they are asserted without
		// waiting; the store dropping the token comes from a reply and is awaited.
		assertTrue(setting.isFinishing());
		assertEquals("", pref("id"));
		assertEquals("", pref("token"));
		AppRun.waitFor(() -> !server.store.user("1").containsKey("token"));
		returnTo(main, setting);
		AppRun.waitFor(() -> "点击登录".equals(text(mine(R.id.tv_nickname))));
	}

	@Test
	public void mineTabShowsCountsAndAsksForLogin() {
		start();
		mineTab();
		// Logged out, both entries must start LoginActivity; getNextStartedActivity consumes each
		// intent, so the second check sees its own.
		mine(R.id.ll_concern_goods).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		mine(R.id.rl_my_order).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AppRun.loginAs("1");
		// Seeded counts: two goods favorites, one brand, no shop; two orders with status "1" and
		// one with "3" give wait-to-pay "2" and wait-to-take "1", and wait-to-send has none and is
		// hidden.
		server.store.list("favorites").add(row("mid", "1", "type", "goods", "id", "1"));
		server.store.list("favorites").add(row("mid", "1", "type", "goods", "id", "2"));
		server.store.list("favorites").add(row("mid", "1", "type", "brand", "id", "1"));
		server.store.list("orders").add(row("order_sn", "1", "mid", "1", "status", "1"));
		server.store.list("orders").add(row("order_sn", "2", "mid", "1", "status", "1"));
		server.store.list("orders").add(row("order_sn", "3", "mid", "1", "status", "3"));
		mineTab();
		AppRun.waitFor(() -> "小明".equals(text(mine(R.id.tv_nickname))));
		assertEquals("2", text(mine(R.id.tv_concern_goods_num)));
		assertEquals("0", text(mine(R.id.tv_concern_shop_num)));
		assertEquals("1", text(mine(R.id.tv_concern_brand_num)));
		assertEquals("2张优惠券", text(mine(R.id.tv_voucher_num)));
		assertEquals("2", text(mine(R.id.tv_wait_pay_num)));
		assertEquals("1", text(mine(R.id.tv_wait_take_num)));
		assertEquals(View.INVISIBLE, mine(R.id.tv_wait_send_num).getVisibility());
		// The grid has a header, so its adapter is a WrapperListAdapter; the wrapped count rising
		// above one shows the grid's items have loaded.
		AppRun.waitFor(() -> ((WrapperListAdapter) ((GridView) mine(R.id.gv_gridview)).getAdapter()).getWrappedAdapter().getCount() > 1);
		mine(R.id.rl_my_order).performClick();
		Intent orders = shadowOf(main).getNextStartedActivity();
		assertEquals("com.torrelix.mall.activity.OrderListActivity", orders.getComponent().getClassName());
		// The order entry opens OrderListActivity on index 0.
		assertEquals(0, orders.getIntExtra("index", -1));
	}

	@Test
	public void profileEditsAreSaved() throws Exception {
		UserInfoActivity info = openProfile();
		assertEquals("男", text(info, R.id.tv_sex));
		tap(info, R.id.rl_nickname);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_nickname)).setText("大明");
		dialog.findViewById(R.id.tv_sure).performClick();
		tap(info, R.id.rl_sex);
		// Confirming the sex dialog as it opens turns 男 into 女, stored as "2".
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		tap(info, R.id.rl_birthday);
		dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.dp_date)).updateDate(1995, 4, 20);
		dialog.findViewById(R.id.tv_sure).performClick();
		tap(info, R.id.rl_sign);
		SignActivity sign = next(info);
		type(sign, R.id.et_sign, "天天向上");
		tap(sign, R.id.tv_apply);
		// The profile shows 已设置 for a signature rather than its text.
		returnTo(info, sign);
		assertEquals("大明", text(info, R.id.tv_nickname));
		assertEquals("女", text(info, R.id.tv_sex));
		assertEquals("1995-05-20", text(info, R.id.tv_birthday));
		assertEquals("已设置", text(info, R.id.tv_sign));
		Map<String, Object> user = server.store.user("1");
		// The signature reaches the store through a reply, so the test waits for it before
		// checking the fields saved earlier.
		AppRun.waitFor(() -> "天天向上".equals(user.get("signature")));
		assertEquals("大明", user.get("nickname"));
		assertEquals("2", user.get("sex"));
		assertEquals("1995-05-20", user.get("birthday"));
		// tv_return finishes the profile; passing its result to main refreshes the mine tab's
		// nickname.
		tap(info, R.id.tv_return);
		returnTo(main, info);
		AppRun.waitFor(() -> "大明".equals(text(mine(R.id.tv_nickname))));
		// 头像: 相册选图, 裁剪后上传
		mine(R.id.iv_head_pic).performClick();
		info = next(main);
		tap(info, R.id.rl_head_pic);
		// pickPhoto answers the album pick and the crop, writing a 64x64 JPEG where the crop's
		// output points; the app then uploads it as the user's logo.
		AppRun.pickPhoto(info);
		AppRun.waitFor(() -> user.get("logo") != null);
		assertTrue(((byte[]) user.get("logo")).length > 0);
	}

	@Test
	public void bindEmail() {
		UserInfoActivity info = openProfile();
		tap(info, R.id.rl_email);
		EmailActivity email = next(info);
		// sendCode waits for the countdown, so the code is in store.codes before it is read.
		sendCode(email, R.id.et_email, "ming@mail.example");
		type(email, R.id.et_validate, server.store.codes.get("ming@mail.example#10"));
		tap(email, R.id.tv_apply);
		AppRun.waitFor(email::isFinishing);
		waitToast("邮箱绑定成功");
		assertEquals("ming@mail.example", server.store.user("1").get("email"));
		returnTo(info, email);
		AppRun.waitFor(() -> "ming@mail.example".equals(text(info, R.id.tv_email)));
	}

	// ---- 操作 ----

	private void start() {
		// home() passes the splash, waits for the home data and drops the permission request, so
		// next(main) later sees only screens the test started.
		main = AppRun.home();
	}

	/** Taps the mine tab and lets it lay out its grid, whose header holds the entries. */
	private void mineTab() {
		main.findViewById(R.id.rl_mine).performClick();
		// 100 ms of looper clock lets the posted layout run; waitFor(() -> true) then idles the
		// looper once more.
		AppRun.idleFor(100);
		AppRun.waitFor(() -> true);
	}

	/** Logged out: the mine tab's head picture opens the login screen. */
	private LoginActivity openLogin() {
		start();
		mineTab();
		mine(R.id.iv_head_pic).performClick();
		return next(main);
	}

	/** Logged in as user 1: the mine tab's head picture opens the profile, loaded. */
	private UserInfoActivity openProfile() {
		AppRun.loginAs("1");
		start();
		mineTab();
		mine(R.id.iv_head_pic).performClick();
		UserInfoActivity info = next(main);
		AppRun.waitFor(() -> "小明".equals(text(info, R.id.tv_nickname)));
		return info;
	}

	/** Hands the finished child's result to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		// The child's own intent is passed as the request, with the result code and data the child
		// set before finishing.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The child started MainActivity (singleTask): the running one gets the intent. */
	private void newIntent(Activity child) {
		Intent intent = shadowOf(child).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// callActivityOnNewIntent gives the intent to the existing main screen, as the system does
		// for a singleTask activity.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
		AppRun.waitFor(() -> true);
	}

	/** Types the phone or e-mail into its field and taps 获取验证码; waits for the countdown. */
	private static void sendCode(Activity screen, int field, String to) {
		type(screen, field, to);
		TextView captcha = screen.findViewById(R.id.tv_captcha);
		captcha.performClick();
		AppRun.waitFor(() -> text(captcha).endsWith("秒后重新发送"));
	}

	private void assertLoggedIn(String id) {
		assertEquals(id, pref("id"));
		// The prefs token must equal the store's current token for the member, so a stale token
		// fails the check.
		assertEquals(server.store.user(id).get("token"), pref("token"));
	}

	private View fragment(int id) {
		// Throws NullPointerException if no fragment with that id is attached.
		return main.getSupportFragmentManager().findFragmentById(id).getView();
	}

	private View mine(int id) {
		return fragment(R.id.fragment_mine).findViewById(id);
	}

	private static String pref(String key) {
		return DataUtils.getInstance().loadPreferences(key);
	}

	/**
	 * Takes alternating key and value arguments; keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put((String) pairs[i], pairs[i + 1]);
		return row;
	}
}
