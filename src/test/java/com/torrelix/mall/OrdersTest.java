/*
 * Drives the order flows end to end under Robolectric against the stub MallServer. Each test
 * creates orders through the HTTP helpers order and call, and some move them on with Orders.ship
 * or further endpoint calls. Each test then taps through the screens and asserts both what they
 * show and what lands in server.store. setUp puts a fresh server in a static field that
 * OrdersRulesTest also reads, logs member 1 in and funds the card, so it must run before order or
 * call. The helpers type, tab, open and confirm reproduce the taps a user makes between steps.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.row;
import static com.torrelix.mall.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.OrderListActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.stub.Orders;
import com.torrelix.mall.weight.AgainBuyDialog;
import com.torrelix.mall.weight.DialogStyle1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class OrdersTest {

	/**
	 * Static so OrdersRulesTest and the static helpers reach it; each setUp replaces it with the
	 * server from AppRun.server().
	 */
	static MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.loginAs("1");
		// Funds the card that order(true, ...) pays with, so paid checkouts in the tests have
		// balance to draw on.
		server.store.find("cards", "account", "8800000000000001").put("balance", "5000.00");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Posts pairs as form fields to the endpoint under /Interfaces/ and parses the JSON reply into
	 * a Map. Pairs alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name.
	 */
	static Map<?, ?> call(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// Values are URL-encoded as UTF-8 and names are not; for example, ("mid", "1", "type",
		// "2") yields mid=1&type=2.
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection http = (HttpURLConnection) new URL(server.base() + "/Interfaces/" + path).openConnection();
		// setDoOutput turns the request into a POST whose body is written next.
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException on an error status, so a failing endpoint fails the
		// test instead of returning a map.
		try (InputStream in = http.getInputStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
		}
	}

	/** Member 1 checks the goods (one of each) out of the cart through checkout's endpoints, and pays with the shopping card if asked; the order number. */
	static String order(boolean pay, String... goods) throws Exception {
		// One cart row per goods id, with cart_id "c" plus the id and quantity 1; an id passed
		// twice makes two rows with the same cart_id.
		for (String id : goods)
			server.store.list("carts").add(new HashMap<>(Map.of("cart_id", "c" + id, "mid", "1", "goods_id", id, "goods_num", "1")));
		// The ids as a JSON array such as ["5","6"], sent both to confirmation and to order
		// creation.
		String ids = new Gson().toJson(goods);
		// Confirmation supplies the token and member address that createOrderToDb requires.
		Map<?, ?> data = (Map<?, ?>) call("Cart/orderConfirm", "mid", "1", "ids", ids, "type", "2").get("data");
		// The data field of the create reply is the new order number.
		String sn = (String) call("Cart/createOrderToDb", "mid", "1", "token", (String) data.get("token"), "address_id",
				(String) ((Map<?, ?>) data.get("member_address")).get("id"), "ids", ids, "type", "2", "source", "4", "delivery", "0").get("data");
		// Pays from the card setUp funded; unpaid orders skip this step.
		if (pay)
			call("Payment/pay", "mid", "1", "order_sn", sn, "type", "mlmgpay", "account", "8800000000000001", "password", "123456");
		return sn;
	}

	static MainActivity mine() {
		// Opens home, taps the mine tab and waits once with an always-true condition before
		// returning the main activity.
		MainActivity main = AppRun.home();
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.waitFor(() -> true);
		return main;
	}

	/** Taps the tab and waits for its list to show the text. */
	static void tab(Activity list, int id, String text) {
		list.findViewById(id).performClick();
		AppRun.waitFor(() -> true);
		AppRun.waitFor(() -> texts(list).contains(text));
	}

	static void confirm() {
		// Presses the sure button of whichever dialog showed last, so it must come right after the
		// tap that opens the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
	}

	/** J41: cancel an unpaid order with a reason, confirm receipt of a shipped one, delete the cancelled one. */
	@Test
	public void cancelConfirmAndDeleteOrders() throws Exception {
		// Makes three orders: unpaid goods 1, paid goods 5 and 6 (shipped next), and unpaid goods
		// 4, which stays for the pay step at the end.
		String unpaid = order(false, "1"), shipped = order(true, "5", "6");
		order(false, "4");
		Orders.ship(server.store, shipped);
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_pay).performClick();
		OrderListActivity list = next(main);
		AbsListView lv = list.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> texts(list).contains("澳洲润唇口红"));
		assertTrue(texts(list).contains("花王纸尿裤 L号"));
		row(lv, "花王纸尿裤 L号").findViewById(R.id.tv_order_cancel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView reasons = dialog.findViewById(R.id.lv_listview);
		// Picks the ninth reason (index 8), which the store later holds as cancel_reason 不想买了.
		reasons.performItemClick(reasons.getChildAt(8), 8, 8);
		dialog.findViewById(R.id.tv_apply).performClick();
		// The cancelled order leaves the wait-pay list while the other unpaid order stays.
		AppRun.waitFor(() -> !texts(list).contains("花王纸尿裤 L号"));
		assertTrue(texts(list).contains("澳洲润唇口红"));
		Map<String, Object> row = server.store.find("orders", "order_sn", unpaid);
		// order_status 9 with status 0 matches app status 0 in OrdersRulesTest's table.
		assertEquals(Arrays.asList("9", "0", "不想买了"), Arrays.asList(row.get("order_status"), row.get("status"), row.get("cancel_reason")));

		// 待收货: 两件商品都列出, 确认收货后转到待评价
		tab(list, R.id.tv_order_wait_take, "确认收货");
		// Both goods of the shipped order show on one row together with its count and its 477.00
		// total.
		assertTrue(texts(list).containsAll(Arrays.asList("花王纸尿裤 M号", "花王纸尿裤 L号 箱装", "共2件商品", "合计￥477.00", "待收货")));
		row(lv, "花王纸尿裤 M号").findViewById(R.id.tv_order_delivery).performClick();
		confirm();
		AppRun.waitFor(() -> texts(list).contains("评价"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.iv_order_wait_comment).getVisibility());
		assertTrue(texts(list).contains("待评价"));
		// Confirming receipt moves the order to status 4, the wait-comment state.
		assertEquals("4", server.store.find("orders", "order_sn", shipped).get("status"));

		// 全部: 已取消的可删除
		tab(list, R.id.tv_order_all, "已取消");
		row(lv, "花王纸尿裤 L号").findViewById(R.id.tv_order_delete).performClick();
		confirm();
		AppRun.waitFor(() -> !texts(list).contains("已取消"));
		// Deleting removes the row from the store, so two of the three orders remain.
		assertNull(server.store.find("orders", "order_sn", unpaid));
		assertEquals(2, server.store.list("orders").size());

		// 待付款的可去支付
		tab(list, R.id.tv_order_wait_pay, "去支付");
		row(lv, "澳洲润唇口红").findViewById(R.id.tv_pay).performClick();
		Activity pay = next(list);
		// The pay screen shows 108.54 for the remaining unpaid order; toString lets the amount
		// match inside a longer text.
		AppRun.waitFor(() -> texts(pay).toString().contains("108.54"));
	}

	/** J42: buy again puts the order's goods in the cart; with one sold out, the dialog names it and the rest go in. */
	@Test
	public void buyAgain() throws Exception {
		String two = order(true, "5", "6"), one = order(true, "4");
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_send).performClick();
		OrderListActivity list = next(main);
		AbsListView lv = list.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> texts(list).contains("澳洲润唇口红"));
		row(lv, "澳洲润唇口红").findViewById(R.id.tv_again).performClick();
		AppRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Activity cart = next(list);
		AppRun.waitFor(() -> texts(cart).contains("澳洲润唇口红"));
		// The cart then holds exactly goods 4, so the rows order() put in for checkout are gone by
		// now.
		assertEquals("[4]", cartGoods());

		// Sold-out goods 6 makes the second buy-again open the dialog instead of going straight to
		// the cart.
		server.store.find("goods", "goods_id", "6").put("storage", "0");
		row(lv, "花王纸尿裤 M号").findViewById(R.id.tv_again).performClick();
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AgainBuyDialog);
		List<String> t = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(t.toString(), t.contains("以下商品库存不足:\n花王纸尿裤 L号 箱装\n是否将其余商品加入购物车?"));
		confirm();
		AppRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Activity cart2 = next(list);
		AppRun.waitFor(() -> texts(cart2).contains("花王纸尿裤 M号"));
		// Goods 5 joins goods 4 and goods 6 is left out, and buying again creates no new order.
		assertEquals("[4, 5]", cartGoods());
		assertEquals(2, server.store.list("orders").size());
	}

	/**
	 * Goods ids of all cart rows in store order, printed as a list such as [4, 5].
	 */
	private String cartGoods() {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> c : server.store.list("carts"))
			ids.add(c.get("goods_id"));
		return ids.toString();
	}

	/** Opens the order the list row shows, as a tap on the row does. */
	private static Activity open(Activity list, String text) {
		AbsListView lv = list.findViewById(R.id.lv_listview);
		View row = row(lv, text);
		// Position comes from getPositionForView and id 0, as an item click from a tap on the row.
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return next(list);
	}

	/** J43: the shipped order's details show its latest step; 查看物流 lists the steps. */
	@Test
	public void logistics() throws Exception {
		String sn = order(true, "5", "6");
		order(true, "4");
		Orders.ship(server.store, sn);
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_take).performClick();
		OrderListActivity list = next(main);
		AppRun.waitFor(() -> texts(list).contains("查看物流"));
		Activity details = open(list, "花王纸尿裤 M号");
		// The expected latest step embeds the order number after SF, which ties the text to this
		// order.
		String shipped = "您的订单已由顺丰速运揽收，运单号：SF" + sn;
		AppRun.waitFor(() -> texts(details).contains(shipped));
		assertTrue(texts(details).containsAll(Arrays.asList("待收货", "小明", "广东省 广州市 天河区 天河路100号", "花王纸尿裤 L号 箱装", sn)));
		details.findViewById(R.id.tv_logistics).performClick();
		Activity logistics = next(details);
		AppRun.waitFor(() -> texts(logistics).contains("物流状态:运输中"));
		List<String> t = texts(logistics);
		assertTrue(t.toString(), t.containsAll(Arrays.asList("承运来源:顺丰速运", "运单编号:SF" + sn, shipped, "订单已付款，国内仓正在备货", "您提交了订单，请等待付款")));
		// The latest step sits above the first one, so the log lists steps newest first.
		assertTrue(t.indexOf(shipped) < t.indexOf("您提交了订单，请等待付款"));
	}

	/** Taps the text field, as the user does before typing, and types. */
	static void type(EditText field, String text) {
		// Down and up at (1,1) with the same time come before setText, so the field gets the touch
		// a user gives it before typing.
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		field.setText(text);
	}

	/**
	 * Returns the first comment row for the order and goods, or null when there is none; the
	 * callers' get on a null row would throw.
	 */
	private Map<String, Object> comment(String sn, String goodsId) {
		for (Map<String, Object> c : server.store.list("comments"))
			if (sn.equals(c.get("order_sn")) && goodsId.equals(c.get("goods_id")))
				return c;
		return null;
	}

	/** J44: comment both goods of a received order with stars and text, the goods page lists it; then add a follow-up. */
	@Test
	public void commentAndFollowUp() throws Exception {
		String sn = order(true, "5", "6");
		order(true, "4");
		Orders.ship(server.store, sn);
		// Confirms receipt through the endpoint, so the order starts out in the wait-comment tab.
		call("Order/orderOperate", "mid", "1", "order_sn", sn, "type", "delivery");
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_comment).performClick();
		OrderListActivity list = next(main);
		AppRun.waitFor(() -> texts(list).contains("花王纸尿裤 M号"));
		row(list.findViewById(R.id.lv_listview), "花王纸尿裤 M号").findViewById(R.id.tv_order_comment).performClick();
		Activity comment = next(list);
		ListView goods = comment.findViewById(R.id.lv_listview);
		goods.getChildAt(0).findViewById(R.id.iv_star5).performClick();
		type(goods.getChildAt(0).findViewById(R.id.et_content), "尺码合适，很透气");
		goods.getChildAt(1).findViewById(R.id.iv_star3).performClick();
		type(goods.getChildAt(1).findViewById(R.id.et_content), "箱装划算");
		comment.findViewById(R.id.tv_apply).performClick();
		// Waits until the submission starts the next activity.
		AppRun.waitFor(() -> shadowOf(comment).peekNextStartedActivity() != null);
		// Stars become main_score, 5 for goods 5 and 3 for goods 6, and the text becomes
		// content_one; the order moves to status 5.
		assertEquals(Arrays.asList("5", "尺码合适，很透气", "3", "箱装划算", "5"), Arrays.asList(comment(sn, "5").get("main_score"),
				comment(sn, "5").get("content_one"), comment(sn, "6").get("main_score"), comment(sn, "6").get("content_one"),
				server.store.find("orders", "order_sn", sn).get("status")));

		// 订单列表(全部)中为已完成; 详情里点商品, 商品页列出评价
		Activity all = next(comment);
		// The activity started after commenting lists the order as 已完成.
		AppRun.waitFor(() -> texts(all).contains("已完成"));
		Activity details = open(all, "花王纸尿裤 M号");
		AppRun.waitFor(() -> texts(details).contains("已完成"));
		ListView lines = details.findViewById(R.id.lv_listview);
		View line = row(lines, "花王纸尿裤 M号");
		// Tapping the goods line in the details opens the goods page, which lists the new comment.
		lines.performItemClick(line, lines.getPositionForView(line), 0);
		Activity page = next(details);
		AppRun.waitFor(() -> texts(page).contains("尺码合适，很透气"));

		// 追加评价
		line.findViewById(R.id.tv_comment).performClick();
		// The follow-up screen is started by the details activity, because the tapped line belongs
		// to it.
		Activity after = next(details);
		AppRun.waitFor(() -> texts(after).contains("尺码合适，很透气"));
		((EditText) after.findViewById(R.id.et_content)).setText("用了一个月，依然很好");
		after.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> shadowOf(after).peekNextStartedActivity() != null);
		// The expected reply carries the current time formatted as yyyy-MM-dd HH:mm, the follow-up
		// text and an empty photo list.
		assertEquals("[{parent_id=0, add_time_one=" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())
				+ ", content_one=用了一个月，依然很好, show_pic2=[]}]", comment(sn, "5").get("reply").toString());
	}

	/** J45: apply for a refund with a reason, the progress page and the after-sale list show it; cancel it there. */
	@Test
	public void refund() throws Exception {
		String sn = order(true, "5", "6");
		order(true, "4");
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_send).performClick();
		OrderListActivity list = next(main);
		AppRun.waitFor(() -> texts(list).contains("花王纸尿裤 M号"));
		row(list.findViewById(R.id.lv_listview), "花王纸尿裤 M号").findViewById(R.id.tv_order_refund).performClick();
		// The intent is kept so the list can later receive the refund page's result for it.
		Intent apply = shadowOf(list).getNextStartedActivity();
		Activity refund = AppRun.follow(apply);
		// The paid total shows here as 477.0, unlike the 477.00 the other screens print.
		assertEquals("477.0", ((TextView) refund.findViewById(R.id.tv_amount)).getText().toString());
		refund.findViewById(R.id.tv_reason).performClick();
		// tv_reason1 picks the reason stored below as return_reason 质量问题.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_reason1).performClick();
		((EditText) refund.findViewById(R.id.et_explain)).setText("尺码买错了");
		refund.findViewById(R.id.tv_photo).performClick();
		AppRun.pickPhoto(refund);
		// 长按照片出删除框, 松手不再开选照片框
		View photo = refund.findViewById(R.id.iv_image1);
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppRun.idleFor(ViewConfiguration.getLongPressTimeout() + 200);
		// The up event carries the later uptime, so the gesture lasts past the long-press timeout
		// plus 200.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		AppRun.waitFor(() -> true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogStyle1);
		// Cancelling the delete dialog keeps the photo for the application.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		refund.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(refund::isFinishing);
		Map<String, Object> order = server.store.find("orders", "order_sn", sn);
		// Applying sets order_status 4 and status 6, which is app status 6 in OrdersRulesTest's
		// table.
		assertEquals(Arrays.asList("4", "6", "质量问题"), Arrays.asList(order.get("order_status"), order.get("status"),
				((Map<?, ?>) order.get("refund")).get("return_reason")));
		// The progress page is the activity the refund page started as it finished.
		Activity progress = next(refund);
		AppRun.waitFor(() -> texts(progress).toString().contains("若商家在"));
		assertTrue(texts(progress).containsAll(Arrays.asList("您提交了退款申请，等待商家审核：质量问题，退款金额477.00元", "撤销申请", "修改申请")));
		// 修改申请: 仍是未收到货、仅退款; 先前的照片留着 (长按不删), 点它选的新照片添上
		progress.findViewById(R.id.tv_apply).performClick();
		Activity edit = next(progress);
		assertEquals("未收到货", AppRun.text(edit, R.id.tv_state));
		assertEquals("仅退款", AppRun.text(edit, R.id.tv_server));
		edit.findViewById(R.id.tv_reason).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_reason1).performClick();
		((EditText) edit.findViewById(R.id.et_explain)).setText("尺码买错了");
		Dialog shown = ShadowDialog.getLatestDialog();
		edit.findViewById(R.id.iv_image1).performLongClick();
		// The long press opened no new dialog: the latest dialog is still the same object.
		assertEquals(shown, ShadowDialog.getLatestDialog());
		// A plain tap on the photo starts picking, which adds a second photo.
		edit.findViewById(R.id.iv_image1).performClick();
		AppRun.pickPhoto(edit);
		edit.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(edit::isFinishing);
		Map<?, ?> applied = (Map<?, ?>) order.get("refund");
		// take_status and type keep 0 and 2, and proof_image now holds both photos.
		assertEquals(Arrays.asList("0", "2"), Arrays.asList(applied.get("take_status"), applied.get("type")));
		assertEquals(2, ((List<?>) order.get("proof_image")).size());
		// 订单列表收到申请结果, 在全部中显示
		shadowOf(list).receiveResult(apply, Activity.RESULT_OK, shadowOf(refund).getResultIntent());
		// Handing the earlier intent's result to the list makes it show the after-sale status.
		AppRun.waitFor(() -> texts(list).contains("待商家审核"));

		// 退款/售后列表, 退款详情里撤销
		main.findViewById(R.id.tv_after_sale).performClick();
		Activity afterSale = next(main);
		AppRun.waitFor(() -> texts(afterSale).contains("花王纸尿裤 M号"));
		assertTrue(texts(afterSale).containsAll(Arrays.asList("待商家审核", "共2件商品")));
		row(afterSale.findViewById(R.id.lv_listview), "花王纸尿裤 M号").findViewById(R.id.tv_order_refund_result).performClick();
		// Kept so the result can be fed back to the after-sale list later.
		Intent detail = shadowOf(afterSale).getNextStartedActivity();
		Activity progress2 = AppRun.follow(detail);
		AppRun.waitFor(() -> texts(progress2).toString().contains("您提交了退款申请"));
		progress2.findViewById(R.id.tv_cancel).performClick();
		confirm();
		AppRun.waitFor(progress2::isFinishing);
		assertEquals("已撤销退款申请", ShadowToast.getTextOfLatestToast());
		// Revoking restores order_status 1 and status 2 and removes the refund entry.
		assertEquals(Arrays.asList("1", "2", null), Arrays.asList(order.get("order_status"), order.get("status"), order.get("refund")));
		shadowOf(afterSale).receiveResult(detail, Activity.RESULT_OK, shadowOf(progress2).getResultIntent());
		// The after-sale list shows its empty view once its only refund is gone.
		AppRun.waitFor(() -> afterSale.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
		AppRun.waitFor(() -> !texts(afterSale).contains("花王纸尿裤 M号"));
	}

	/** J46: paid orders and comments earn points; the log lists them, the redeemed tab is empty. */
	@Test
	public void points() throws Exception {
		String sn = order(true, "5", "6");
		order(true, "4");
		order(false, "1");
		Orders.ship(server.store, sn);
		call("Order/orderOperate", "mid", "1", "order_sn", sn, "type", "delivery");
		// Comments on both goods through the endpoint with fixed scores and text.
		call("Order/doComment", "mid", "1", "order_sn", sn, "anon", "0", "goodscomment",
				"[{\"goods_id\":\"5\",\"score\":5,\"content\":\"好\",\"img\":[]},{\"goods_id\":\"6\",\"score\":4,\"content\":\"不错\",\"img\":[]}]");
		MainActivity main = mine();
		main.findViewById(R.id.rl_score).performClick();
		Activity score = next(main);
		// 605 equals 477 + 108 + 10 + 10: the two payment entries plus a +10 for each of the two
		// goods commented.
		AppRun.waitFor(() -> texts(score).contains("605"));
		score.findViewById(R.id.tv_score_details).performClick();
		Activity log = next(score);
		AppRun.waitFor(() -> texts(log).contains("+477"));
		assertTrue(texts(log).containsAll(Arrays.asList("订单" + sn + "付款", "+108", "评价商品", "+10")));
		log.findViewById(R.id.tv_exchange).performClick();
		// The exchange tab shows its no-data view, and none of the earned entries stay visible.
		AppRun.waitFor(() -> log.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
		assertTrue(!texts(log).contains("+477"));
	}

	/** J47: the message dot shows unread messages; opening them lists order and coupon messages and clears it; a tap routes. */
	@Test
	public void messages() throws Exception {
		// One paid and shipped order, so the message list has a shipping notice for it.
		String sn = order(true, "5");
		Orders.ship(server.store, sn);
		MainActivity main = AppRun.home();
		View home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).getView();
		AppRun.waitFor(() -> home.findViewById(R.id.iv_message_hint).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.ll_message).performClick();
		Activity messages = next(main);
		AppRun.waitFor(() -> texts(messages).contains("物流通知"));
		assertTrue(texts(messages).containsAll(Arrays.asList("您的订单" + sn + "已发货，顺丰速运运单号SF" + sn, "优惠券", "全场满100减10优惠券已放入您的账户")));
		// Opening the list marks every stored message as read; this is waited for because the
		// update can land after the list shows.
		AppRun.waitFor(() -> server.store.list("messages").stream().allMatch(m -> "1".equals(m.get("is_read"))));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_message_hint).getVisibility());
		// The endpoint's count confirms the server side too, returned as the string 0.
		Map<?, ?> hint = (Map<?, ?>) call("Index/newMessage", "mid", "1").get("data");
		assertEquals("0", hint.get("messageCount"));

		ListView lv = messages.findViewById(R.id.lv_listview);
		View r = row(lv, "物流通知");
		// Tapping the logistics notice opens the logistics page for the order it names.
		lv.performItemClick(r, lv.getPositionForView(r), 0);
		Activity logistics = next(messages);
		AppRun.waitFor(() -> texts(logistics).contains("运单编号:SF" + sn));
	}
}
