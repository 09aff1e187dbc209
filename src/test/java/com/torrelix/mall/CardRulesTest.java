/*
 * Checks the client-side rules behind the shopping card screens under Robolectric, with member 1
 * logged in against the MallServer that AppRun provides. The tests cover the recharge amount
 * dialog, the password, register and activation forms, and the transfer screen with its six-digit
 * keypad. Each test opens a screen with an Intent extra and drives it with AppRun's type, refused
 * and waitFor helpers. It then reads toasts, view visibility and the server store's rows to
 * confirm what was and was not recorded.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.refused;
import static com.torrelix.mall.AppRun.screen;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.torrelix.mall.activity.ShoppingForgetActivity;
import com.torrelix.mall.activity.ShoppingModifyActivity;
import com.torrelix.mall.activity.ShoppingPasswordActivity;
import com.torrelix.mall.activity.ShoppingRechargeActivity;
import com.torrelix.mall.activity.TransferActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.weight.AmountDialog;
import com.torrelix.mall.weight.TransferDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the card jobs rest on: AmountDialog's minimum, the card forms' checks, the transfer amount and TransferDialog's keypad. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

	/**
	 * Read back after the screens act, so assertions check the rows the server holds rather than
	 * only what the UI shows.
	 */
	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		// Every test runs as member 1, whose card 8800000000000001 the assertions below read from
		// the store.
		AppRun.loginAs("1");
	}

	@Test
	public void rechargeNeedsAnAmountOfAtLeast50() {
		// The card number travels in the "extra" Intent extra. With no amount chosen yet, applying
		// is refused.
		ShoppingRechargeActivity recharge = screen(ShoppingRechargeActivity.class, new Intent().putExtra("extra", "8800000000000001"));
		refused(recharge, R.id.tv_apply, "请选择或输入充值金额");
		((GridView) recharge.findViewById(R.id.gv_gridview)).performItemClick(null, 8, 8);
		// Grid item 8 opens an AmountDialog for typing the amount instead of selecting a fixed
		// one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AmountDialog);
		dialog.findViewById(R.id.tv_sure).performClick();
		// Confirming an empty field only shows the enter-amount toast.
		assertEquals("请先输入金额!", ShadowToast.getTextOfLatestToast());
		money(dialog, "30");
		dialog.findViewById(R.id.tv_sure).performClick();
		// 30 is below the 50 minimum, so it is refused and the dialog stays open.
		assertEquals("最少充值金额为50元!", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		money(dialog, "50");
		dialog.findViewById(R.id.tv_sure).performClick();
		// 50 is the smallest accepted amount: the dialog closes and the screen shows ¥50.
		assertFalse(dialog.isShowing());
		assertEquals("¥50", text(recharge, R.id.tv_amount));
		// Choosing an amount alone creates no card order on the server.
		assertTrue(server.store.list("card_orders").isEmpty());
	}

	/**
	 * Writes straight into the dialog's et_money field.
	 */
	private static void money(Dialog dialog, String money) {
		((EditText) dialog.findViewById(R.id.et_money)).setText(money);
	}

	@Test
	public void cardFormsCheckPasswordsAndActivationCode() {
		Activity form = screen(ShoppingPasswordActivity.class, new Intent().putExtra("extra", "8800000000000001"));
		// The checks run in a fixed order: old password, new, confirmation, six digits, match,
		// differs from old. Each step fills only what the previous refusal named, so reordering
		// the checks changes which toast appears.
		refused(form, R.id.tv_apply, "请输入原密码！");
		type(form, R.id.et_old_password, "123456");
		refused(form, R.id.tv_apply, "请输入新密码！");
		type(form, R.id.et_new_password, "12345");
		refused(form, R.id.tv_apply, "请再次输入密码！");
		type(form, R.id.et_password_validate, "12345");
		// 12345 has five digits, and the length rule is reached only once both new fields are
		// filled.
		refused(form, R.id.tv_apply, "密码必须是6位数字！");
		type(form, R.id.et_new_password, "654321");
		type(form, R.id.et_password_validate, "654320");
		refused(form, R.id.tv_apply, "两次输入的密码不一致！");
		type(form, R.id.et_new_password, "123456");
		type(form, R.id.et_password_validate, "123456");
		// 123456 equals the old password typed above, the last check in the chain.
		refused(form, R.id.tv_apply, "新密码与原密码不能相同！");

		// type=register picks the register form. Its password length is checked before the phone,
		// so 12345 fails while the 11-digit phone is still valid.
		Activity register = screen(ShoppingForgetActivity.class, new Intent().putExtra("type", "register"));
		type(register, R.id.et_phone, "13800000001");
		type(register, R.id.et_validate, "123456");
		type(register, R.id.et_password, "12345");
		refused(register, R.id.tv_apply, "密码至少6位!");
		type(register, R.id.et_password, "123456");
		type(register, R.id.et_phone, "1380000");
		// With a valid password in place, a 7-digit phone number is refused.
		refused(register, R.id.tv_apply, "请输入正确的手机号码!");

		// "66"开头的卡要8位数字激活码；别的卡不显示激活码
		Activity activate = screen(ShoppingModifyActivity.class, new Intent().putExtra("type", "activate"));
		type(activate, R.id.et_card_num, "6600000000000003");
		type(activate, R.id.et_phone, "13800000001");
		type(activate, R.id.et_validate, "123456");
		type(activate, R.id.et_nonce_str, "1234567");
		// The code row's visibility changes after the number is typed, so waitFor polls for it
		// before applying. Then the seven-digit code is refused.
		AppRun.waitFor(() -> activate.findViewById(R.id.ll_nonce_str).getVisibility() == View.VISIBLE);
		refused(activate, R.id.tv_apply, "请输入正确的激活码!");
		type(activate, R.id.et_card_num, "8800000000000004");
		// A number not starting with 66 hides the row again.
		AppRun.waitFor(() -> activate.findViewById(R.id.ll_nonce_str).getVisibility() == View.GONE);
		// None of the refusals reached the server: card 1's password is still 123456.
		assertEquals("123456", server.store.find("cards", "account", "8800000000000001").get("password"));
	}

	@Test
	public void transferAmountAndKeypad() {
		// The extra is the Base64 of the code text. "MEGO1" belongs to the logged-in member, so
		// the screen toasts and finishes.
		Activity self = screen(TransferActivity.class, new Intent().putExtra("extra", Base64.encodeToString("MEGO1".getBytes(), Base64.DEFAULT)));
		AppRun.waitFor(self::isFinishing);
		assertEquals("不能向自己转账", ShadowToast.getTextOfLatestToast());

		Activity transfer;
		// The whole opening and tap happen while the store's monitor is held, so the balance
		// cannot be filled in before the tap.
		synchronized (server.store) { // 扫码结果未到(余额未知)时点确认转账: 什么也不做
			transfer = screen(TransferActivity.class, new Intent().putExtra("extra", Base64.encodeToString("MEGO2".getBytes(), Base64.DEFAULT)));
			type(transfer, R.id.et_amount, "20");
			View apply = transfer.findViewById(R.id.tv_apply);
			long t = SystemClock.uptimeMillis();
			// A down/up touch pair is dispatched rather than performClick, so the tap passes
			// through the view's touch handling.
			apply.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			apply.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
			AppRun.waitFor(() -> true);
		}
		AppRun.waitFor(() -> text(transfer, R.id.tv_balance).length() > 0);
		// Once the balance shows, the early tap is seen to have opened no keypad dialog.
		assertNull(ShadowDialog.getLatestDialog());
		type(transfer, R.id.et_amount, "");
		// Empty, 0 and a lone dot all count as no amount.
		refused(transfer, R.id.tv_apply, "请输入金额");
		type(transfer, R.id.et_amount, "0");
		refused(transfer, R.id.tv_apply, "请输入金额");
		type(transfer, R.id.et_amount, ".");
		refused(transfer, R.id.tv_apply, "请输入金额");
		type(transfer, R.id.et_amount, "500.015");
		// The field keeps at most two decimals: 500.015 becomes 500.01, which exceeds the 500.00
		// balance.
		assertEquals("500.01", text(transfer, R.id.et_amount));
		refused(transfer, R.id.tv_apply, "你的余额不足");
		type(transfer, R.id.et_amount, "20");
		transfer.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TransferDialog);
		Dialog keypad = ShadowDialog.getLatestDialog();

		// One dot per entered digit, in order.
		int[] dots = {R.id.iv_password1, R.id.iv_password2, R.id.iv_password3, R.id.iv_password4, R.id.iv_password5, R.id.iv_password6};
		// 1, 2, 3 and then delete leave two digits, so only the first two dots are visible.
		for (int key : new int[] {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.iv_delete})
			keypad.findViewById(key).performClick();
		for (int i = 0; i < 6; i++)
			assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, keypad.findViewById(dots[i]).getVisibility());
		// 忘记密码：打开重置页，对话框留着
		keypad.findViewById(R.id.tv_forget).performClick();
		// Forget opens the reset screen with type forget and the payer's card number, while the
		// keypad stays up.
		Intent forget = shadowOf(transfer).getNextStartedActivity();
		assertEquals("forget", forget.getStringExtra("type"));
		assertEquals("8800000000000001", forget.getStringExtra("extra"));
		assertTrue(keypad.isShowing());
		// 第六位即提交；错误后点清空，可重输
		for (int key : new int[] {R.id.tv_0, R.id.tv_0, R.id.tv_0, R.id.tv_0})
			keypad.findViewById(key).performClick();
		AppRun.waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the wrong password every dot is cleared.
		for (int dot : dots)
			assertEquals(View.INVISIBLE, keypad.findViewById(dot).getVisibility());
		// Delete on an empty entry changes nothing, and 123456 then pays.
		for (int key : new int[] {R.id.iv_delete, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6})
			keypad.findViewById(key).performClick();
		AppRun.waitFor(() -> !keypad.isShowing());
		// 500.00 minus the 20 transferred gives 480.00.
		assertEquals("480.00", server.store.find("cards", "account", "8800000000000001").get("balance"));
	}
}
