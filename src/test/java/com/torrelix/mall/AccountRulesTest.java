/*
 * Robolectric tests that open account screens through AppRun helpers against the MallServer stub.
 * Each test types and taps, then checks toasts, view visibility, the stub's store and the saved
 * preferences. setUp fetches the server and initialises preferences before every test. A local
 * refusal must leave no trace on the server, a server refusal must show its toast and change no
 * stored data, and a successful login must save id and token.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.refused;
import static com.torrelix.mall.AppRun.screen;
import static com.torrelix.mall.AppRun.tap;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.type;
import static com.torrelix.mall.AppRun.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.activity.BindActivity;
import com.torrelix.mall.activity.BindPhoneActivity;
import com.torrelix.mall.activity.EmailActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.PasswordActivity;
import com.torrelix.mall.activity.RegisterActivity;
import com.torrelix.mall.activity.SignActivity;
import com.torrelix.mall.activity.UserInfoActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.weight.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules and branches the account jobs rest on: local refusals, server refusals shown, login kept. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		// Preferences are initialised before any test reads or clears the saved id and token.
		DataUtils.getInstance().initPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginRefusesBadInputLocally() {
		LoginActivity login = screen(LoginActivity.class, null);
		// The checks are ordered: empty phone, empty password, short password, then phone format.
		// Each step fixes only the field named by the previous refusal.
		refused(login, R.id.tv_login, "手机号不能为空！");
		type(login, R.id.et_phone, "13800000001");
		refused(login, R.id.tv_login, "密码不能为空！");
		type(login, R.id.et_password, "12345");
		refused(login, R.id.tv_login, "密码至少6位字符！");
		// A 7-digit phone with a valid password isolates the phone-format check.
		type(login, R.id.et_phone, "1380000");
		type(login, R.id.et_password, "123456");
		refused(login, R.id.tv_login, "请输入正确的手机号码！");
		// Switching to code login reveals the captcha row. Its send button runs its own phone
		// check, whose message ends in a half-width '!'.
		tap(login, R.id.tv_switch);
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_captcha).getVisibility());
		refused(login, R.id.tv_captcha, "请输入正确的手机号码!");
		type(login, R.id.et_phone, "13800000001");
		refused(login, R.id.tv_login, "验证码不能为空！");
		AppRun.waitFor(() -> true);
		// An empty id means no login was saved, and an empty code store means no send request
		// reached the server.
		assertEquals("", DataUtils.getInstance().loadPreferences("id"));
		assertTrue(server.store.codes.isEmpty());
	}

	@Test
	public void codeRefusalsAreShownAndButtonFreed() {
		LoginActivity login = screen(LoginActivity.class, null);
		tap(login, R.id.tv_switch);
		type(login, R.id.et_phone, "13912345678");
		TextView captcha = login.findViewById(R.id.tv_captcha);
		// The send button is disabled while its request is out and must be enabled again after the
		// refusal.
		captcha.performClick();
		assertFalse(captcha.isClickable());
		waitToast("该手机号尚未注册");
		assertTrue(captcha.isClickable());
		type(login, R.id.et_phone, "13800000001");
		captcha.performClick();
		waitToast("验证码已发送至13800000001,请查收!");
		// A wrong code must be refused without finishing the screen or saving an id.
		type(login, R.id.et_captcha, "0");
		tap(login, R.id.tv_login);
		waitToast("验证码错误");
		assertFalse(login.isFinishing());
		assertEquals("", DataUtils.getInstance().loadPreferences("id"));
	}

	@Test
	public void registerAndResetRules() {
		// RegisterActivity serves both registration and password reset, chosen by the "type"
		// extra.
		RegisterActivity register = screen(RegisterActivity.class, new Intent().putExtra("type", "register"));
		type(register, R.id.et_phone, "13900000005");
		refused(register, R.id.tv_apply, "请输入验证码!");
		type(register, R.id.et_captcha, "123456");
		refused(register, R.id.tv_apply, "请输入密码!");
		type(register, R.id.et_password, "abc12");
		refused(register, R.id.tv_apply, "密码至少6位!");
		type(register, R.id.et_password, "abc123");
		// Every local check passes here, so the refusal comes from the server, and no user with
		// this phone may be created.
		tap(register, R.id.tv_apply);
		waitToast("验证码错误");
		assertNull(server.store.find("users", "phone", "13900000005"));
		// Requesting a registration code for an existing user's phone must be refused.
		type(register, R.id.et_phone, "13800000001");
		tap(register, R.id.tv_captcha);
		waitToast("该手机号已注册");
		// Reset mode hides tv_text and refuses codes for numbers with no account, the reverse of
		// the registration rule.
		RegisterActivity forget = screen(RegisterActivity.class, new Intent().putExtra("type", "forget"));
		assertEquals(View.GONE, forget.findViewById(R.id.tv_text).getVisibility());
		type(forget, R.id.et_phone, "13900000005");
		tap(forget, R.id.tv_captcha);
		waitToast("该手机号尚未注册");
	}

	@Test
	public void passwordChangeRules() {
		AppRun.loginAs("1");
		PasswordActivity password = screen(PasswordActivity.class, null);
		// Checks run in this order: old password, new password, confirmation, length, match, and
		// differs from the old one.
		refused(password, R.id.tv_apply, "请输入原密码！");
		type(password, R.id.et_old_password, "123456");
		refused(password, R.id.tv_apply, "请输入新密码！");
		type(password, R.id.et_new_password, "abcde");
		refused(password, R.id.tv_apply, "请再次输入密码！");
		type(password, R.id.et_password_validate, "abcde");
		refused(password, R.id.tv_apply, "密码至少6位！");
		type(password, R.id.et_new_password, "abcdef");
		type(password, R.id.et_password_validate, "abcdeg");
		refused(password, R.id.tv_apply, "两次输入的密码不一致！");
		type(password, R.id.et_new_password, "123456");
		type(password, R.id.et_password_validate, "123456");
		// A new password equal to the old one is caught before any request, so user 1's stored
		// password stays 123456.
		refused(password, R.id.tv_apply, "新密码与原密码不能相同！");
		AppRun.waitFor(() -> true);
		assertEquals("123456", server.store.user("1").get("password"));
	}

	@Test
	public void profileInputRules() {
		AppRun.loginAs("1");
		UserInfoActivity info = screen(UserInfoActivity.class, null);
		// Waits for the profile to load so the nickname dialog starts from the server's data.
		AppRun.waitFor(() -> "小明".equals(text(info, R.id.tv_nickname)));
		tap(info, R.id.rl_nickname);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_nickname)).setText("明");
		// A one-character nickname is refused and the dialog stays open.
		dialog.findViewById(R.id.tv_sure).performClick();
		assertEquals("至少输入2位字符!", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		tap(info, R.id.rl_birthday);
		dialog = ShadowDialog.getLatestDialog();
		// Confirming the date picker straight away must raise the future-date refusal and keep the
		// dialog open.
		dialog.findViewById(R.id.tv_sure).performClick();
		assertEquals("选择时间不能大于当前时间", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// The "未设置" extra is taken as no signature, so applying without typing one is refused.
		SignActivity sign = screen(SignActivity.class, new Intent().putExtra("extra", "未设置"));
		refused(sign, R.id.tv_apply, "请填写签名！");
		EmailActivity email = screen(EmailActivity.class, new Intent().putExtra("extra", ""));
		// An address without an @ is refused before any code is requested.
		type(email, R.id.et_email, "ming.mail.example");
		refused(email, R.id.tv_captcha, "请填写正确的email地址");
		type(email, R.id.et_email, "ming@mail.example");
		type(email, R.id.et_validate, "000000");
		// A wrong email code keeps the screen open, and the user's nickname and email on the
		// server must not change.
		tap(email, R.id.tv_apply);
		waitToast("验证码错误");
		AppRun.waitFor(() -> true);
		assertFalse(email.isFinishing());
		assertEquals("小明", server.store.user("1").get("nickname"));
		assertEquals("", server.store.user("1").get("email"));
	}

	@Test
	public void validLoginIsKeptAndCurrentVersionNotOffered() throws Exception {
		// With user 1 logged in, starting home must keep id and token and must not offer an update
		// for the current version.
		AppRun.loginAs("1");
		AppRun.home();
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		assertEquals("1", DataUtils.getInstance().loadPreferences("id"));
		assertEquals(server.store.user("1").get("token"), DataUtils.getInstance().loadPreferences("token"));
	}

	@Test
	public void refusedVersionCheckIsNotResentForever() {
		// The version entry is removed so the first check fails, and it is restored about a second
		// later.
		Object version = server.store.seed.remove("version");
		MainActivity main = (MainActivity) AppRun.launch(new Intent());
		long end = System.currentTimeMillis() + 1000;
		AppRun.waitFor(() -> System.currentTimeMillis() > end);
		server.store.seed.put("version", version); // 重发不停的话, 下一次便会得到版本信息
		long end2 = System.currentTimeMillis() + 1000;
		AppRun.waitFor(() -> System.currentTimeMillis() > end2);
		// mJson still being null shows no check was sent after the version became available again.
		assertNull(ReflectionHelpers.getField(main, "mJson"));
	}

	@Test
	public void thirdPartyLoginWithoutServerGivesTheScreenBack() {
		LoginActivity login = screen(LoginActivity.class, null);
		// iv_null is the overlay that must appear during a third-party login attempt.
		View overlay = login.findViewById(R.id.iv_null);
		System.setProperty("mall.server", "http://127.0.0.1:1"); // 连不上服务器
		for (int button : new int[] {R.id.tv_qq, R.id.tv_wechat}) {
			tap(login, button);
			// Each button must show the overlay at once and hide it again after the failed
			// connection, leaving the login screen open.
			assertEquals(View.VISIBLE, overlay.getVisibility());
			AppRun.waitFor(() -> overlay.getVisibility() == View.GONE);
		}
		assertFalse(login.isFinishing());
	}

	@Test
	public void weChatBindsExistingPhoneThenLogsInAtOnce() {
		LoginActivity login = screen(LoginActivity.class, null);
		tap(login, R.id.tv_wechat);
		// The WeChat account has no linked user yet, so the login moves on to the bind screen.
		AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		BindActivity bind = next(login);
		assertEquals("尊敬的微信用户：", text(bind, R.id.tv_type));
		tap(bind, R.id.tv_apply);
		BindPhoneActivity phone = next(bind);
		// Binding to an existing phone shows a "绑定" button and hides the password row.
		assertEquals("绑定", text(phone, R.id.tv_apply));
		assertEquals(View.GONE, phone.findViewById(R.id.ll_password).getVisibility());
		type(phone, R.id.et_phone, "13800000002");
		tap(phone, R.id.tv_captcha);
		waitToast("验证码已发送至13800000002,请查收!");
		// The code the stub sent is read back from its store to complete the bind.
		type(phone, R.id.et_validate, server.store.codes.get("13800000002#2"));
		tap(phone, R.id.tv_apply);
		AppRun.waitFor(phone::isFinishing);
		// The bind links the WeChat unionid to user 2 and saves user 2 as the logged-in user.
		assertEquals("unionid_wechat", server.store.user("2").get("open_wx"));
		assertEquals("2", DataUtils.getInstance().loadPreferences("id"));
		// Clearing the id stands in for logging out. The next WeChat login must then finish with
		// RESULT_OK and user 2's token, with no bind step.
		DataUtils.getInstance().savePreferences("id", "");
		LoginActivity again = screen(LoginActivity.class, null);
		tap(again, R.id.tv_wechat);
		AppRun.waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("2", DataUtils.getInstance().loadPreferences("id"));
		assertEquals(server.store.user("2").get("token"), DataUtils.getInstance().loadPreferences("token"));
	}
}
