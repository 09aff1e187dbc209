/*
 * Runs the shopping card journeys end to end under Robolectric and checks what the MallServer
 * store recorded. Helpers log a member in and tap the mine tab's card entry, wait for the card
 * screen's balance, and fetch SMS codes straight from the store. Others count or draw list rows
 * without the load-more footer. tapCardEntry must run before next(main) or cardScreen, because it
 * sets main.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.open;
import static com.torrelix.mall.AppRun.submit;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.type;
import static com.torrelix.mall.AppRun.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.weight.TransferDialog;
import com.torrelix.mall.weight.WxpayWaitDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J48-J55: the shopping card, each from the mine tab's card entry (J55 from the home tab's scan), against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

	/**
	 * Member 1's card, which holds 500.00 in the seeded store.
	 */
	private static final String CARD1 = "8800000000000001";
	private MallServer server;
	/**
	 * Set by tapCardEntry, or directly in j55, and reused by later taps on the card entry.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/** Logs the member in, starts the app and taps the mine tab's card entry once the tab has loaded. */
	private void tapCardEntry(String id) {
		// Login happens here rather than in setUp, so each test picks its own member.
		AppRun.loginAs(id);
		main = AppRun.home();
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.idleFor(100);
		Object nickname = server.store.user(id).get("nickname");
		// The card entry is tapped only after the tab shows the member's nickname from the store,
		// so the tab has loaded its user data first.
		AppRun.waitFor(() -> nickname.equals(text(main, R.id.tv_nickname)));
		main.findViewById(R.id.rl_shopping_card).performClick();
	}

	/** The card screen the entry opens for a member with a card, once its card has loaded. */
	private Activity cardScreen() {
		Activity card = next(main);
		// tv_money fills only when the card reply arrives, so the returned screen is ready for
		// assertions.
		AppRun.waitFor(() -> text(card, R.id.tv_money).length() > 0);
		return card;
	}

	/** Types the phone, taps 获取验证码 and types the code the replacement sent for the SMS type. */
	private void smsCode(Activity form, String phone, String type) {
		type(form, R.id.et_phone, phone);
		form.findViewById(R.id.tv_captcha).performClick();
		// 等到回复的提示: 否则它可能晚于提交的回复到来, 盖掉提交的提示
		waitToast("验证码已发送至" + phone + ",请查收!");
		// Codes are keyed phone#type, e.g. 13800000003#7 for the register code in J49. The toast
		// wait above keeps this read after the code exists.
		type(form, R.id.et_validate, server.store.codes.get(phone + "#" + type));
	}

	private Map<String, Object> card(String account) {
		// Returns null when no card has the account, as J50 checks after the card change.
		return server.store.find("cards", "account", account);
	}

	/** The rows of a list, without its load-more footer. */
	private static int rows(ListView list) {
		// getCount includes footer views, so subtracting them leaves only the data rows.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Row i's text view of a list, as the list draws it. */
	private static String row(ListView list, int i, int id) {
		// Builds row i through the adapter with no recycled view, so rows not yet laid out can
		// still be read.
		return text(list.getAdapter().getView(i, null, list), id);
	}

	@Test
	public void j48CardShowsBalance() {
		tapCardEntry("1");
		Activity card = cardScreen();
		assertEquals("购物卡", text(card, R.id.tv_title));
		// The balance has two decimals, and the card and phone lines carry two leading spaces.
		assertEquals("500.00", text(card, R.id.tv_money));
		assertEquals("  卡号: " + CARD1, text(card, R.id.tv_card_num));
		assertEquals("  手机: 13800000001", text(card, R.id.tv_phone));
	}

	@Test
	public void j49RegisterCardWithSmsCodeThenResetItsPassword() {
		server.store.newUser("13800000003", "333333");
		tapCardEntry("3");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Member 3 has no card, so the entry shows a dialog whose cancel button reads 注册 and leads
		// to the register form.
		assertEquals("注册", text(dialog.findViewById(R.id.tv_cancel)));
		dialog.findViewById(R.id.tv_cancel).performClick();
		Activity form = next(main);
		assertEquals("开通购物卡", text(form, R.id.tv_title));
		// SMS type 7 is the register code.
		smsCode(form, "13800000003", "7");
		type(form, R.id.et_password, "135790");
		// The new card gets the next free number, 8800000000000005.
		submit(form, R.id.tv_apply, "注册成功, 卡号8800000000000005");
		assertTrue(form.isFinishing());
		Map<String, Object> card = card("8800000000000005");
		// The card belongs to member 3, keeps the chosen password and has status 1.
		assertEquals(Arrays.asList("3", "135790", "1"), Arrays.asList(card.get("mid"), card.get("password"), card.get("status")));

		// 卡已开通：入口直接打开购物卡，显示余额
		main.findViewById(R.id.rl_shopping_card).performClick();
		Activity screen = cardScreen();
		assertEquals("0.00", text(screen, R.id.tv_money));
		assertEquals("  卡号: 8800000000000005", text(screen, R.id.tv_card_num));

		// 忘记密码：短信验证码重置
		Activity reset = open(open(screen, R.id.tv_password), R.id.tv_forget);
		assertEquals("忘记密码", text(reset, R.id.tv_title));
		// SMS type 6 is the reset code.
		smsCode(reset, "13800000003", "6");
		type(reset, R.id.et_password, "246802");
		submit(reset, R.id.tv_apply, "密码已重置");
		// card is the store's own map, so it shows the reset without another lookup.
		assertEquals("246802", card.get("password"));
	}

	@Test
	public void j50ActivateCardThenChangeItsNumber() {
		server.store.newUser("13800000003", "333333");
		tapCardEntry("3");
		// The dialog's other button, tv_sure, leads to the activation form instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		Activity form = next(main);
		assertEquals("激活购物卡", text(form, R.id.tv_title));
		type(form, R.id.et_card_num, "6600000000000003");
		AppRun.waitFor(() -> form.findViewById(R.id.ll_nonce_str).getVisibility() == View.VISIBLE);
		// SMS type 5 is activation. For this 66 card, 87654321 is refused and 12345678 accepted.
		smsCode(form, "13800000003", "5");
		type(form, R.id.et_nonce_str, "87654321");
		submit(form, R.id.tv_apply, "激活码错误");
		type(form, R.id.et_nonce_str, "12345678");
		submit(form, R.id.tv_apply, "激活成功");
		assertEquals("3", card("6600000000000003").get("mid"));

		main.findViewById(R.id.rl_shopping_card).performClick();
		Activity screen = cardScreen();
		// The activated card carries 300.00.
		assertEquals("300.00", text(screen, R.id.tv_money));

		// 换卡：新卡余额并入，购物卡页刷新
		screen.findViewById(R.id.tv_modify).performClick();
		// The modify screen returns a result. It is fed back by hand with receiveResult so the
		// card screen refreshes.
		Intent started = shadowOf(screen).getNextStartedActivity();
		Activity modify = AppRun.follow(started);
		assertEquals("修改购物卡", text(modify, R.id.tv_title));
		type(modify, R.id.et_card_num, "8800000000000004");
		// SMS type 8 is the code for changing the card number.
		smsCode(modify, "13800000003", "8");
		submit(modify, R.id.tv_apply, "卡号修改成功");
		shadowOf(screen).receiveResult(started, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
		AppRun.waitFor(() -> text(screen, R.id.tv_card_num).endsWith("8800000000000004"));
		// The existing comment says the new card's balance is merged: 400.00 here, against 300.00
		// before the change.
		assertEquals("400.00", text(screen, R.id.tv_money));
		// The replaced card's row is removed from the store.
		assertEquals(null, card("6600000000000003"));
	}

	@Test
	public void j51ChangeCardPasswordThenOldOneIsRefused() {
		tapCardEntry("1");
		Activity screen = cardScreen();
		Activity form = open(screen, R.id.tv_password);
		// Member 1's card password starts as 123456.
		type(form, R.id.et_old_password, "123456");
		type(form, R.id.et_new_password, "112233");
		type(form, R.id.et_password_validate, "112233");
		submit(form, R.id.tv_apply, "密码修改成功");
		assertTrue(form.isFinishing());
		assertEquals("112233", card(CARD1).get("password"));

		Activity again = open(screen, R.id.tv_password);
		type(again, R.id.et_old_password, "123456");
		type(again, R.id.et_new_password, "445566");
		type(again, R.id.et_password_validate, "445566");
		// The old password is now refused, the form stays open, and the stored password is
		// unchanged.
		submit(again, R.id.tv_apply, "原密码错误");
		assertFalse(again.isFinishing());
		assertEquals("112233", card(CARD1).get("password"));
	}

	@Test
	public void j52RechargeOrdersStayUnpaid() {
		tapCardEntry("1");
		Activity recharge = open(cardScreen(), R.id.tv_recharge);
		GridView grid = recharge.findViewById(R.id.gv_gridview);
		// Grid item 1 is the 200 amount.
		grid.performItemClick(null, 1, 1);
		assertEquals("¥200", text(recharge, R.id.tv_amount));
		// 支付宝（替身）：订单已建，未付款
		submit(recharge, R.id.tv_apply, "支付失败");
		List<Map<String, Object>> orders = server.store.list("card_orders");
		assertEquals(1, orders.size());
		// The Alipay path shows a failure toast but leaves one order for card 1: amount 200.00,
		// type alipay, status 0.
		assertEquals(Arrays.asList(CARD1, "200.00", "alipay", "0"), Arrays.asList(orders.get(0).get("account"),
				orders.get(0).get("amount"), orders.get(0).get("type"), orders.get(0).get("status")));
		// 微信（真SDK，本机无微信）：等待框
		recharge.findViewById(R.id.ll_wxpay).performClick();
		recharge.findViewById(R.id.tv_apply).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WxpayWaitDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// orders is the store's live list, and the WeChat order arrives later, so the test polls
		// until it holds two.
		AppRun.waitFor(() -> orders.size() == 2);
		assertEquals("wxpay", orders.get(1).get("type"));
		// Neither order changes the card balance.
		assertEquals("500.00", card(CARD1).get("balance"));
	}

	@Test
	public void j53BillsAfterCardPayment() {
		// 一笔购物卡付款（订单与账单，如支付接口所写）
		Map<String, Object> order = new HashMap<>();
		order.put("mid", "1");
		order.put("order_sn", "202406050900000003");
		order.put("order_status", "1");
		order.put("status", "2");
		order.put("goods", Arrays.asList(Collections.singletonMap("goods_name", "花王纸尿裤 L号"),
				Collections.singletonMap("goods_name", "爱他美奶粉 3段")));
		server.store.list("orders").add(order);
		// The new bill copies bill 1 and overrides id, type 2, amount, time, order number and
		// description; bill 1's remaining fields carry over.
		Map<String, Object> bill = new HashMap<>(server.store.find("card_bills", "id", "1"));
		bill.putAll(Map.of("id", "3", "type", "2", "amount", "326.00", "time", 1717549200, "order_sn", "202406050900000003", "descr", "订单支付"));
		server.store.list("card_bills").add(bill);

		tapCardEntry("1");
		Activity bills = open(cardScreen(), R.id.tv_bill);
		ListView list = bills.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(list) == 2);
		// The payment bill is row 0 with a minus sign, and the recharge bill is row 1 with a plus.
		assertEquals(Arrays.asList("订单支付", "-326.00", "购物卡充值", "+500.00"), Arrays.asList(row(list, 0, R.id.tv_name),
				row(list, 0, R.id.tv_price), row(list, 1, R.id.tv_name), row(list, 1, R.id.tv_price)));

		list.performItemClick(null, 0, 0);
		// Tapping the payment opens its detail, which lists the order's two goods and draws a
		// barcode.
		Activity detail = next(bills);
		AppRun.waitFor(() -> text(detail, R.id.tv_price).length() > 0);
		assertEquals("¥326.00", text(detail, R.id.tv_price));
		assertEquals("消费", text(detail, R.id.tv_type));
		assertEquals("202406050900000003", text(detail, R.id.tv_order_sn));
		ListView goods = detail.findViewById(R.id.lv_listview);
		assertEquals(2, rows(goods));
		assertEquals("爱他美奶粉 3段", row(goods, 1, R.id.tv_name));
		assertTrue(((ImageView) detail.findViewById(R.id.iv_barcode)).getDrawable() != null);
	}

	/** The text of user 2's code as QRCodeActivity draws it (J54), scanned in J55. */
	private static final String CODE2 = Base64.encodeToString("MEGO2".getBytes(), Base64.DEFAULT);

	@Test
	public void j54QrCodeOfMyCard() throws Exception {
		tapCardEntry("2");
		Activity qr = open(cardScreen(), R.id.tv_qrcode);
		ImageView image = qr.findViewById(R.id.iv_qrcode);
		AppRun.waitFor(() -> image.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(),
				bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
		assertEquals(CODE2, text);

		Activity bills = open(qr, R.id.tv_record);
		ListView list = bills.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(list) == 1);
		// The record link lists member 2's one bill, +120.00.
		assertEquals("+120.00", row(list, 0, R.id.tv_price));
	}

	@Test
	public void j55ScanCodeAndTransfer() throws Exception {
		AppRun.loginAs("1");
		main = AppRun.home();
		// The camera permission is granted so the scan button starts the scanner. Its result,
		// carrying CODE2, is then delivered by hand through AppRun.scan.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.tv_scan).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, AppRun.scan(scan, CODE2));

		Activity transfer = next(main);
		AppRun.waitFor(() -> text(transfer, R.id.tv_name).length() > 0);
		assertEquals("小红", text(transfer, R.id.tv_name));
		// The payer's balance comes from member 1's card.
		assertEquals("余额:¥500.00", text(transfer, R.id.tv_balance));
		type(transfer, R.id.et_amount, "50.5");
		type(transfer, R.id.et_remarks, "午饭");
		transfer.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TransferDialog);
		Dialog keypad = ShadowDialog.getLatestDialog();

		// 错误密码被拒，余额不变
		for (int key : new int[] {R.id.tv_6, R.id.tv_5, R.id.tv_4, R.id.tv_3, R.id.tv_2, R.id.tv_1})
			keypad.findViewById(key).performClick();
		AppRun.waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the balance is untouched and the dots are cleared.
		assertEquals("500.00", card(CARD1).get("balance"));
		assertEquals(View.INVISIBLE, keypad.findViewById(R.id.iv_password1).getVisibility());

		for (int key : new int[] {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6})
			keypad.findViewById(key).performClick();
		AppRun.waitFor(() -> !keypad.isShowing());
		Activity result = next(transfer);
		assertEquals(Arrays.asList("小红", "50.50"), Arrays.asList(text(result, R.id.tv_name), text(result, R.id.tv_amount)));
		// 500.00 - 50.50 = 449.50 for member 1. Member 2's card rises by 50.50 from 120.00 to
		// 170.50.
		assertEquals("449.50", card(CARD1).get("balance"));
		assertEquals("170.50", card("8800000000000002").get("balance"));
		// The bill at index 3 is member 2's incoming one, carrying the remark.
		Map<String, Object> in = server.store.list("card_bills").get(3);
		assertEquals(Arrays.asList("2", "50.50", "午饭"), Arrays.asList(in.get("mid"), in.get("amount"), in.get("descr")));
	}
}
