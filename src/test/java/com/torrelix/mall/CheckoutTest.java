/*
 * Drives the mall app's cart, checkout, address, order-confirmation and payment screens under
 * Robolectric, checking both what the screens show and what the MallServer store holds afterwards.
 * Each test takes a server from AppRun.server(), logs in as member 1 and seeds cart rows with
 * cart(). Shared helpers then reach the screens: cartTab opens the cart, confirm follows its
 * checkout, addressList and payment walk from the home screen, and pay fills the card dialog. Each
 * helper acts on the activity or dialog the previous step left open, so they run in screen order.
 * Screens are read as text through AppRun.texts and line, and the server through store.find and
 * store.list.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.row;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.weight.TaxOrderDialog;
import com.torrelix.mall.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J36-J40: cart, checkout, addresses, order confirmation and payment, against the replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CheckoutTest {

	/**
	 * Server whose store tables (carts, orders, addresses, cards, user_coupons, card_bills) the
	 * tests seed and inspect directly, without going through the app.
	 */
	private MallServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before every test: takes the server from AppRun and logs in as member 1, the same
		// mid that cart() writes into each row.
		server = AppRun.server();
		AppRun.loginAs("1");
	}

	/** Puts a line in member 1's cart, as Cart/cartAdd leaves it. */
	static void cart(MallServer server, String id, String goods, int num) {
		// Every value is stored as a string, goods_num included, so later checks compare with "2"
		// rather than 2; the row goes straight into the carts table with no request.
		Map<String, Object> row = new HashMap<>();
		row.put("cart_id", id);
		row.put("mid", "1");
		row.put("goods_id", goods);
		row.put("goods_num", num + "");
		server.store.list("carts").add(row);
	}

	/** The texts on screen in one line. */
	static String line(View view) {
		// Joining the shown texts with single spaces lets one contains() check match a sequence
		// spread over several views, such as the price summary in j37Checkout.
		return String.join(" ", texts(view));
	}

	/** The cart tab of the app started from its launcher, once it shows the goods. */
	static View cartTab(String goods) {
		MainActivity main = AppRun.home();
		main.findViewById(R.id.rl_cart).performClick();
		View cart = main.getSupportFragmentManager().findFragmentById(R.id.fragment_cart).getView();
		// Waits for the named goods because the list fills only after the cart is loaded;
		// returning earlier would hand back an empty list.
		AppRun.waitFor(() -> texts(cart).contains(goods));
		return cart;
	}

	/** J36: quantities, the stock limit, selection kept in prefs "cart", delete in edit mode. */
	@Test
	public void j36Cart() {
		// Three lines: cart 1 holds two of L, cart 2 one of M and cart 3 one lipstick; L and M
		// belong to the self-run store, the lipstick to the bonded warehouse shop.
		cart(server, "1", "1", 2);
		cart(server, "2", "5", 1);
		cart(server, "3", "4", 1);
		View cart = cartTab("澳洲润唇口红");
		ListView list = cart.findViewById(R.id.lv_listview);
		assertTrue(texts(list).containsAll(List.of("自营旗舰店", "花王纸尿裤 L号", "花王纸尿裤 M号", "海外直邮店", "宁波保税仓")));
		// 463.00 = 2 × 128 (L) + 118 (M) + 89 (lipstick); the buy-now total of 128, the rise of
		// 118 when M goes to two, and the remainder give these unit prices.
		assertEquals("总计: ￥463.00", text(cart, R.id.tv_money));
		assertEquals("结算(3)", text(cart, R.id.tv_apply));

		// Adding one M raises the total by its unit price, 463 + 118 = 581, and the server's row
		// for cart 2 follows.
		row(list, "花王纸尿裤 M号").findViewById(R.id.tv_add).performClick();
		AppRun.waitFor(() -> text(cart, R.id.tv_money).equals("总计: ￥581.00"));
		assertEquals("2", text(row(list, "花王纸尿裤 M号"), R.id.tv_goods_num));
		assertEquals("2", server.store.find("carts", "cart_id", "2").get("goods_num"));

		// 超过库存: 服务器的提示, 数量不变
		row(list, "花王纸尿裤 L号").findViewById(R.id.tv_goods_num).performClick();
		// The quantity dialog sends 60; the server refuses anything above its stock of 50, so both
		// the shown count and the stored goods_num stay at 2.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_goods_num)).setText("60");
		dialog.findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> "库存不足，你最多可以购买50件".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", text(row(list, "花王纸尿裤 L号"), R.id.tv_goods_num));
		assertEquals("2", server.store.find("carts", "cart_id", "1").get("goods_num"));

		// 取消选择的记在 prefs "cart"
		row(list, "澳洲润唇口红").findViewById(R.id.cb_select).performClick();
		row(list, "花王纸尿裤 L号").findViewById(R.id.cb_select).performClick();
		// Only M stays selected: one line, 2 × 118 = 236.
		assertEquals("结算(1)", text(cart, R.id.tv_apply));
		assertEquals("总计: ￥236.00", text(cart, R.id.tv_money));
		// The prefs keep the deselected cart ids, L's 1 and the lipstick's 3, which is how the
		// selection survives the reload after the delete below.
		assertEquals("{\"cart\":[\"1\",\"3\"]}", DataUtils.getInstance().loadPreferences("cart"));

		// 编辑: 删除选中的一行, 重新加载后不再显示
		cart.findViewById(R.id.tv_edit).performClick();
		// Edit mode turns the button into delete and counts only the selected M line.
		assertEquals("删除(1)", text(cart, R.id.tv_apply));
		cart.findViewById(R.id.tv_apply).performClick();
		// Confirming the dialog sends the delete; the list is then reloaded from the server, which
		// now holds two rows.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> !texts(list).contains("花王纸尿裤 M号"));
		assertEquals(2, server.store.list("carts").size());
		assertTrue(texts(list).containsAll(List.of("花王纸尿裤 L号", "澳洲润唇口红")));
		// After the reload, L and the lipstick are still unselected because the selection is read
		// from prefs, so nothing is counted for deletion.
		assertFalse(((CheckBox) row(list, "花王纸尿裤 L号").findViewById(R.id.cb_select)).isChecked());
		assertEquals("删除(0)", text(cart, R.id.tv_apply));
	}

	/** Taps the cart's checkout and follows it to the order confirmation. */
	static Activity confirm(View cart) {
		// The cart view's context is the MainActivity hosting the fragment, so the activity
		// started by checkout is looked up there.
		Activity main = (Activity) cart.getContext();
		cart.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity sure = next(main);
		// The condition already holds, so the call serves only for whatever waitFor does before
		// its first check.
		AppRun.waitFor(() -> true);
		return sure;
	}

	/** J37: the cart's checkout and the goods page's buy-now confirm with Cart/orderConfirm. */
	@Test
	public void j37Checkout() {
		cart(server, "1", "1", 2);
		cart(server, "2", "5", 1);
		cart(server, "3", "4", 1);
		View cart = cartTab("澳洲润唇口红");
		// Checkout runs with all three lines selected, since none was deselected.
		Activity main = (Activity) cart.getContext(), sure = confirm(cart);
		View screen = sure.getWindow().getDecorView();
		assertTrue(texts(screen).containsAll(List.of("小明", "13800000001", "广东省 广州市 天河区  天河路100号", "自营旗舰店", "国内仓",
				"花王纸尿裤 L号", "x2", "花王纸尿裤 M号", "x1", "1张可用", "海外直邮店", "宁波保税仓", "澳洲润唇口红")));
		// 自营满99包邮; 保税仓: 首重8元, 税 (89+8)*11.9%
		assertTrue(line(screen).contains("商品金额 ¥463.00 运费 ¥8.00 税费 ¥11.54 优惠 -¥0.00 合计： ¥482.54"));
		// Goods 463.00; freight 8.00 for the bonded shop only; tax (89 + 8) × 11.9% = 11.543,
		// shown as 11.54; total 463 + 8 + 11.54 = 482.54. The confirmation's latest dialog is a
		// TaxOrderDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TaxOrderDialog);

		// 立即购买: 从购物车打开商品页
		sure.findViewById(R.id.tv_return).performClick();
		// Back in the cart, tapping L's goods area opens its goods page from main.
		row((ListView) cart.findViewById(R.id.lv_listview), "花王纸尿裤 L号").findViewById(R.id.ll_cart_goods).performClick();
		Activity goods = next(main);
		AppRun.waitFor(() -> line(goods.getWindow().getDecorView()).contains("花王纸尿裤 L号 自营"));
		// Buy-now on the goods page starts a confirmation holding only that goods, one piece.
		goods.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> shadowOf(goods).peekNextStartedActivity() != null);
		View screen2 = next(goods).getWindow().getDecorView();
		AppRun.waitFor(() -> true);
		assertTrue(texts(screen2).containsAll(List.of("花王纸尿裤 L号", "x1", "自营旗舰店")));
		assertFalse(texts(screen2).contains("澳洲润唇口红"));
		// The total is 128.00 with no freight, because the self-run store ships free from 99.
		assertEquals("¥128.00", text(screen2, R.id.tv_order_amount));
	}

	/** The address list reached from the Mine tab's settings, once loaded. */
	static Activity addressList() {
		// Path: Mine tab, then settings, then the address row; each activity is taken with next
		// from the one before.
		MainActivity main = AppRun.home();
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.waitFor(() -> true);
		main.findViewById(R.id.ll_setting).performClick();
		Activity setting = next(main);
		setting.findViewById(R.id.rl_address).performClick();
		Activity address = next(setting);
		// Waits for the second seeded address so that the list is loaded before any row is read.
		AppRun.waitFor(() -> texts(address.findViewById(R.id.lv_listview)).contains("广东省 深圳市 南山区 科技园路8号"));
		return address;
	}

	/** J38: the address list from the settings: add through the district picker, set default, delete. */
	@Test
	public void j38Addresses() {
		Activity address = addressList();
		ListView list = address.findViewById(R.id.lv_listview);

		address.findViewById(R.id.tv_apply).performClick();
		// The intent is kept so that the form's result can later be fed back against it.
		Intent add = shadowOf(address).getNextStartedActivity();
		Activity form = AppRun.follow(add);
		((EditText) form.findViewById(R.id.et_name)).setText("小红");
		((EditText) form.findViewById(R.id.et_phone)).setText("13900000002");
		((EditText) form.findViewById(R.id.et_id_card)).setText("320102199003072311");
		((EditText) form.findViewById(R.id.et_address)).setText("中山路1号");
		// The district picker's wheels are set by index, province 0 and district 1. The form joins
		// the picked names with commas, while the list joins them with spaces.
		form.findViewById(R.id.tv_area).performClick();
		Dialog district = ShadowDialog.getLatestDialog();
		((WheelView) district.findViewById(R.id.wv_province)).setCurrentItem(0);
		((WheelView) district.findViewById(R.id.wv_district)).setCurrentItem(1);
		district.findViewById(R.id.tv_apply).performClick();
		assertEquals("江苏省,南京市,鼓楼区", text(form, R.id.tv_area));
		form.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(form::isFinishing);
		// Robolectric does not deliver a finished activity's result by itself, so the form's
		// result intent is handed to the list with receiveResult; the list then reloads.
		shadowOf(address).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		AppRun.waitFor(() -> texts(list).contains("江苏省 南京市 鼓楼区 中山路1号"));
		// The new address is found in the addresses table by its truename.
		Map<String, Object> added = server.store.find("addresses", "truename", "小红");
		assertEquals("13900000002", added.get("phone"));

		// 设为默认, 删除另一个
		row(list, "小红").findViewById(R.id.cb_default).performClick();
		// Checking default on the new row sets its is_default to 1 on the server and clears
		// address 1's flag, leaving a single default.
		AppRun.waitFor(() -> "1".equals(added.get("is_default")));
		assertEquals("0", server.store.find("addresses", "id", "1").get("is_default"));
		assertTrue(((CheckBox) row(list, "小红").findViewById(R.id.cb_default)).isChecked());
		// After the confirm dialog, the Shenzhen address (id 2) is deleted, leaving address 1 and
		// the new one.
		row(list, "广东省 深圳市 南山区 科技园路8号").findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> !texts(list).contains("广东省 深圳市 南山区 科技园路8号"));
		assertTrue(server.store.find("addresses", "id", "2") == null);
		assertEquals(2, server.store.list("addresses").size());
	}

	/** J39: another address picked, a coupon, weekdays only; the order is submitted and held unpaid. */
	@Test
	public void j39ConfirmOrder() {
		// Same three cart lines as in j37Checkout, so the totals start at 482.54.
		cart(server, "1", "1", 2);
		cart(server, "2", "5", 1);
		cart(server, "3", "4", 1);
		Activity sure = confirm(cartTab("澳洲润唇口红"));
		View screen = sure.getWindow().getDecorView();
		ListView list = sure.findViewById(R.id.lv_listview);

		// Opens the address picker and feeds its result back, as in j38Addresses.
		sure.findViewById(R.id.ll_address).performClick();
		Intent pick = shadowOf(sure).getNextStartedActivity();
		Activity address = AppRun.follow(pick);
		ListView addresses = address.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> texts(addresses).contains("广东省 深圳市 南山区 科技园路8号"));
		// Picks the second row; the confirmation then shows that address.
		shadowOf(addresses).performItemClick(1);
		shadowOf(sure).receiveResult(pick, Activity.RESULT_OK, shadowOf(address).getResultIntent());
		AppRun.waitFor(() -> texts(screen).contains("广东省 深圳市 南山区  科技园路8号"));

		// The self-run store's coupon row opens a dialog listing its coupons; the first one is
		// taken.
		row(list, "自营旗舰店").findViewById(R.id.rl_coupon).performClick();
		ListView coupons = ShadowDialog.getLatestDialog().findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> true);
		assertEquals("全场满100减10", text(coupons.getChildAt(0), R.id.tv_name));
		shadowOf(coupons).performItemClick(0);
		AppRun.waitFor(() -> true);
		assertEquals("¥10", text(row(list, "自营旗舰店"), R.id.tv_coupon));
		// Only the discount changes: 482.54 − 10 = 472.54.
		assertTrue(line(screen).contains("商品金额 ¥463.00 运费 ¥8.00 税费 ¥11.54 优惠 -¥10.00 合计： ¥472.54"));

		sure.findViewById(R.id.tv_delivery_time).performClick();
		Dialog delivery = ShadowDialog.getLatestDialog();
		delivery.findViewById(R.id.rb_only_work).performClick();
		delivery.findViewById(R.id.tv_sure).performClick();
		assertEquals("收货时间:仅工作日收货", text(screen, R.id.tv_delivery_time));

		// Submitting creates one order per shop, finishes the confirmation and opens the payment
		// screen.
		sure.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(sure::isFinishing);
		Activity payment = next(sure);
		// 108.54 is the bonded shop's order, 89 + 8 + 11.54. Once it shows, the list is loaded, so
		// the other amount is asserted without waiting.
		AppRun.waitFor(() -> line(payment.getWindow().getDecorView()).contains("金额：¥108.54"));
		List<Map<String, Object>> orders = server.store.list("orders");
		assertEquals(2, orders.size());
		// 364.00 is the self-run order: 374 minus the 10 coupon, with no freight.
		assertTrue(line(payment.getWindow().getDecorView()).contains("金额：¥364.00"));
		// Each order is unpaid (order_status 0) with status 1, carries delivery 1 after the
		// weekdays-only choice, and holds the picked address.
		for (Map<String, Object> order : orders) {
			assertEquals("0", order.get("order_status"));
			assertEquals("1", order.get("status"));
			assertEquals("1", order.get("delivery"));
			assertEquals("科技园路8号", ((Map<?, ?>) order.get("address")).get("address"));
			assertTrue(line(payment.getWindow().getDecorView()).contains("订单号：" + order.get("order_sn")));
		}
		// Orders are stored by shop: the self-run store's two diapers first, then the lipstick.
		assertEquals(List.of("花王纸尿裤 L号", "花王纸尿裤 M号"), names(orders.get(0)));
		assertEquals(List.of("澳洲润唇口红"), names(orders.get(1)));
		// The used coupon's row now has status 2, and checkout empties the carts table.
		assertEquals("2", server.store.find("user_coupons", "coupon_id", "2").get("status"));
		assertTrue(server.store.list("carts").isEmpty());
	}

	/**
	 * Collects goods_name from each goods entry of an order, in stored order, for comparison with
	 * a list.
	 */
	static List<Object> names(Map<String, Object> order) {
		List<Object> names = new ArrayList<>();
		for (Object goods : (List<?>) order.get("goods"))
			names.add(((Map<?, ?>) goods).get("goods_name"));
		return names;
	}

	/** Taps the shown goods whose name is the text, as a user taps it in a list. */
	static void tap(View root, String name) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText collects the views whose text contains the name. From each, the loop
		// climbs the parents to the first view with a click listener, taps it and returns, so the
		// first match that has a clickable ancestor wins. If none is found, the error lists the
		// screen's texts.
		root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
				if (v.hasOnClickListeners()) {
					v.performClick();
					return;
				}
		throw new AssertionError(name + " not in " + line(root));
	}

	/** The payment screen for one 花王纸尿裤 L号 bought from the home page's list with buy-now. */
	static Activity payment() {
		MainActivity main = AppRun.home();
		// Waits for L to appear on the home list before tapping it, since the goods load after
		// start.
		AppRun.waitFor(() -> line(main.getWindow().getDecorView()).contains("花王纸尿裤 L号"));
		tap(main.getWindow().getDecorView(), "花王纸尿裤 L号");
		Activity goods = next(main);
		AppRun.waitFor(() -> line(goods.getWindow().getDecorView()).contains("花王纸尿裤 L号 自营"));
		goods.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> shadowOf(goods).peekNextStartedActivity() != null);
		Activity sure = next(goods);
		// The confirmation is submitted as it opens, with nothing changed.
		sure.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(sure::isFinishing);
		Activity payment = next(sure);
		// One L costs 128.00 with free shipping.
		AppRun.waitFor(() -> line(payment.getWindow().getDecorView()).contains("金额：¥128.00"));
		return payment;
	}

	/** J40: buy now; Alipay's stand-in leaves it unpaid, a wrong card password is refused, the card pays. */
	@Test
	public void j40Pay() {
		Activity payment = payment();
		// payment() leaves exactly one order, at index 0.
		Map<String, Object> order = server.store.list("orders").get(0);
		// Member 1's shopping card, whose balance is checked after each attempt.
		Map<String, Object> card = server.store.find("cards", "account", "8800000000000001");

		// 支付宝(默认): 请求途中改选购物卡, 仍按支付宝处理; 替身答未支付
		payment.findViewById(R.id.tv_apply).performClick();
		// Switching to the card after the default method's request has gone out does not change
		// the method used. That answer is unpaid, so only a failure toast appears and no screen
		// starts.
		payment.findViewById(R.id.ll_cardpay).performClick();
		AppRun.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(payment).peekNextStartedActivity());
		assertEquals("0", order.get("order_status"));

		// 购物卡: 密码错误被拒, 正确时扣款并到支付完成页
		pay(payment.findViewById(R.id.tv_apply), "¥128.00", "654321");
		// A wrong password is refused, and the balance stays 500.00.
		AppRun.waitFor(() -> "购物卡密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("500.00", card.get("balance"));
		pay(payment.findViewById(R.id.tv_apply), "¥128.00", "123456");
		// The right password finishes the payment screen and starts the completion page with the
		// order number as its extra.
		AppRun.waitFor(payment::isFinishing);
		Intent complete = shadowOf(payment).getNextStartedActivity();
		assertEquals(order.get("order_sn"), complete.getStringExtra("extra"));
		assertTrue(line(AppRun.follow(complete).getWindow().getDecorView()).contains("支付成功"));
		// Paid: order_status 1, status 2, balance 500 − 128 = 372.00, and a card bill of 128.00
		// for this order.
		assertEquals("1", order.get("order_status"));
		assertEquals("2", order.get("status"));
		assertEquals("372.00", card.get("balance"));
		assertEquals("128.00", server.store.find("card_bills", "order_sn", (String) order.get("order_sn")).get("amount"));

		// 两个店的购物车下两单, 收银台一起列出; 用购物卡付其中一单, 支付完成页是这一单
		cart(server, "1", "1", 1);
		// L and the lipstick come from two shops, so checkout adds two orders at indices 1 and 2,
		// after the buy-now order.
		cart(server, "2", "4", 1);
		Activity sure = confirm(cartTab("澳洲润唇口红"));
		sure.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(sure::isFinishing);
		Activity cashier = next(sure);
		// Takes the later of the two new orders; only this one is paid below.
		Map<String, Object> second = server.store.list("orders").get(2);
		String sn = (String) second.get("order_sn");
		AppRun.waitFor(() -> texts(cashier).contains("订单号：" + sn));
		// With the card chosen first, the row's own pay button pays only that order, and the
		// dialog must show its order_amount.
		cashier.findViewById(R.id.ll_cardpay).performClick();
		pay(row(cashier.findViewById(R.id.lv_listview), "订单号：" + sn).findViewById(R.id.tv_apply), "¥" + second.get("order_amount"), "123456");
		AppRun.waitFor(cashier::isFinishing);
		// The completion page receives the paid order's number, not the other order's.
		assertEquals(sn, shadowOf(cashier).getNextStartedActivity().getStringExtra("extra"));
	}

	/** Pays the order of the row's pay button with member 1's shopping card and the password, through CardDialog showing the amount. */
	static void pay(View button, String amount, String password) {
		// Does not wait for the outcome; callers wait for the toast or for the screen to finish.
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must show the amount before anything is entered into it.
		assertTrue(line(dialog.getWindow().getDecorView()).contains(amount));
		((EditText) dialog.findViewById(R.id.et_accounts)).setText("8800000000000001");
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.findViewById(R.id.tv_apply).performClick();
	}
}
