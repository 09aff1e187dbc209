/*
 * Checks the order list and order details screens under Robolectric against seven orders of member
 * 1, one per app status 0..6, which setUp creates through OrdersTest's checkout helper and then
 * rewrites in the stub server's store. Each test opens a screen with start. The status tests read
 * rows or button bars with shown and compare the visible labels with an expected table per status.
 * The comment and refund tests walk their forms through each input check, one refusal at a time.
 * The static OrdersTest.server, set when OrdersTest.setUp runs, is the state every test reads and
 * changes.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.row;
import static com.torrelix.mall.AppRun.texts;
import static com.torrelix.mall.OrdersTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelix.mall.activity.OrderDetailsActivity;
import com.torrelix.mall.activity.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The order screens' rules: status texts and buttons per state, cancel, comment and refund checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class OrdersRulesTest {

	/** order_status for the app's status 0..6 */
	private static final String[] ORDER_STATUS = {"9", "0", "1", "2", "3", "5", "4"};
	/**
	 * Button labels the list rows can show; shown keeps only texts found in this list, so titles,
	 * prices and status text drop out.
	 */
	private static final List<String> LIST_BUTTONS = Arrays.asList("查看物流", "取消订单", "去支付", "确认收货", "评价", "退款", "退款详情", "删除订单", "再次购买");
	/**
	 * The details screen's label set, which uses 立即支付 where the list uses 去支付.
	 */
	private static final List<String> DETAIL_BUTTONS = Arrays.asList("查看物流", "取消订单", "立即支付", "确认收货", "评价", "退款", "删除订单", "退款详情", "再次购买");

	/**
	 * Order numbers indexed by app status and filled by setUp; index 4 is the two-goods order that
	 * the comment test needs.
	 */
	private final String[] mOrders = new String[7];

	/** One order of member 1 in each of the app's states 0..6 (the one awaiting comment has two goods). */
	@Before
	public void setUp() throws Exception {
		// Runs OrdersTest's setup first, so OrdersTest.server, the login as member 1, the funded
		// card and the permission are in place before order() is called, which needs that server.
		new OrdersTest().setUp();
		for (int status = 0; status < 7; status++) {
			// Status 4 gets goods 5 and 6, so the comment form has two goods rows to fill; every
			// other order holds only goods 1.
			mOrders[status] = status == 4 ? order(false, "5", "6") : order(false, "1");
			// Both fields are overwritten directly in the stub store instead of through paying,
			// shipping or cancelling, so each order lands in its state at once.
			Map<String, Object> row = OrdersTest.server.store.find("orders", "order_sn", mOrders[status]);
			// order_status comes from the ORDER_STATUS table and status is the index as text; for
			// example, status 5 gets order_status "5" and status 6 gets "4".
			row.put("order_status", ORDER_STATUS[status]);
			row.put("status", status + "");
		}
	}

	/**
	 * A String value goes in as a String extra, and anything else is cast to Integer, so a value
	 * of any other type throws ClassCastException.
	 */
	private static Activity start(Class<?> type, String extra, Object value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		return AppRun.follow(value instanceof String ? intent.putExtra(extra, (String) value) : intent.putExtra(extra, (Integer) value));
	}

	/**
	 * retainAll keeps duplicates and the order that texts returned, so a label shown twice appears
	 * twice and fails the comparison with the expected list.
	 */
	private static List<String> shown(View view, List<String> labels) {
		List<String> t = texts(view);
		t.retainAll(labels);
		return t;
	}

	@Test
	public void listStatusTextsAndButtons() {
		// Entry i holds the row's status text for the order of app status i, followed by its
		// buttons in display order.
		String[][] expected = {{"已取消", "删除订单"}, {"待付款", "取消订单", "去支付"}, {"待发货", "退款", "再次购买"},
				{"待收货", "查看物流", "确认收货", "退款", "再次购买"}, {"待评价", "查看物流", "评价", "再次购买"},
				{"已完成", "查看物流", "删除订单", "再次购买"}, {"待商家审核", "查看物流", "退款详情"}};
		Activity list = start(OrderListActivity.class, "index", 0);
		AbsListView lv = list.findViewById(R.id.lv_listview);
		// Waits for the status-6 text before reading any row.
		AppRun.waitFor(() -> texts(list).contains("待商家审核"));
		// 切换标签再回来, 行被复用时按钮仍随状态
		for (int pass = 0; pass < 2; pass++) {
			// The assert message is the status text, so a failure names the row whose buttons
			// differ.
			for (String[] e : expected)
				assertEquals(e[0], Arrays.asList(e).subList(1, e.length), shown(row(lv, e[0]), LIST_BUTTONS));
			// Each switch waits for its tab's text (确认收货, then the status-6 text), so the next
			// pass reads a reloaded list.
			OrdersTest.tab(list, R.id.tv_order_wait_take, "确认收货");
			OrdersTest.tab(list, R.id.tv_order_all, "待商家审核");
		}

		// 取消订单须选一个原因
		row(lv, "待付款").findViewById(R.id.tv_order_cancel).performClick();
		// Applies without picking any reason from the dialog's list.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_apply).performClick();
		assertEquals("请选择一个取消原因", ShadowToast.getTextOfLatestToast());
		// The dialog stays open, and the server's copy of the unpaid order keeps status 1, so no
		// cancellation was applied.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1", OrdersTest.server.store.find("orders", "order_sn", mOrders[1]).get("status"));
	}

	@Test
	public void detailsStatusTextsAndButtons() {
		// Details-screen table indexed by app status; the wording for statuses 0, 1 and 6 differs
		// from the list, and status 6 shows no 查看物流 here.
		String[][] expected = {{"订单已关闭", "删除订单"}, {"等待买家付款", "取消订单", "立即支付"}, {"待发货", "退款", "再次购买"},
				{"待收货", "查看物流", "确认收货", "退款", "再次购买"}, {"待评价", "查看物流", "评价", "再次购买"},
				{"已完成", "查看物流", "删除订单", "再次购买"}, {"待售后", "退款详情"}};
		for (int status = 0; status < 7; status++) {
			// A fresh details activity for each status, keyed by order number in the extra named
			// extra.
			Activity details = start(OrderDetailsActivity.class, "extra", mOrders[status]);
			// Waits until the text 小明 shows before reading the status text and buttons.
			AppRun.waitFor(() -> texts(details).contains("小明"));
			assertEquals(expected[status][0], ((TextView) details.findViewById(R.id.tv_order_stata)).getText().toString());
			// The bar is taken as the parent of the again button, so only that bar's labels count,
			// not matching text elsewhere on the page.
			assertEquals(Arrays.asList(expected[status]).subList(1, expected[status].length),
					shown((View) details.findViewById(R.id.tv_again).getParent(), DETAIL_BUTTONS));
			// 待付款的显示自动关闭倒计时
			assertEquals(status == 1, details.findViewById(R.id.tv_time).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void commentNeedsStarsAndText() {
		// Opens the list with index 4 and waits for the first goods name of the two-goods order.
		Activity list = start(OrderListActivity.class, "index", 4);
		AppRun.waitFor(() -> texts(list).contains("花王纸尿裤 M号"));
		row(list.findViewById(R.id.lv_listview), "花王纸尿裤 M号").findViewById(R.id.tv_order_comment).performClick();
		Activity comment = next(list);
		ListView goods = comment.findViewById(R.id.lv_listview);
		View apply = comment.findViewById(R.id.tv_apply);
		// First apply with no stars and no text: the star check answers first.
		apply.performClick();
		assertEquals("请给商品评分!", ShadowToast.getTextOfLatestToast());
		goods.getChildAt(0).findViewById(R.id.iv_star4).performClick();
		// The toast is reset so the next assertion sees a toast raised by this apply, not the one
		// left over from before.
		ShadowToast.reset();
		apply.performClick();
		// One rated goods is not enough while the second still has no stars.
		assertEquals("请给商品评分!", ShadowToast.getTextOfLatestToast());
		goods.getChildAt(1).findViewById(R.id.iv_star2).performClick();
		apply.performClick();
		// With both goods rated, the text check takes over.
		assertEquals("请填写评价内容!", ShadowToast.getTextOfLatestToast());
		OrdersTest.type(goods.getChildAt(0).findViewById(R.id.et_content), "很好");
		ShadowToast.reset();
		apply.performClick();
		// Text on one of the two goods still fails; each goods needs its own text.
		assertEquals("请填写评价内容!", ShadowToast.getTextOfLatestToast());
		// 全选删掉的评价不算
		OrdersTest.type(goods.getChildAt(1).findViewById(R.id.et_content), "不错");
		// Clearing the first after filling the second leaves only one text again, so apply must
		// still refuse.
		OrdersTest.type(goods.getChildAt(0).findViewById(R.id.et_content), "");
		ShadowToast.reset();
		apply.performClick();
		assertEquals("请填写评价内容!", ShadowToast.getTextOfLatestToast());
		AppRun.waitFor(() -> true);
		// No next activity was started and the order keeps status 4, so none of the refused
		// applies submitted a comment.
		assertNull(shadowOf(comment).getNextStartedActivity());
		assertEquals("4", OrdersTest.server.store.find("orders", "order_sn", mOrders[4]).get("status"));
	}

	/** A row of a status without buttons (60, 金额不一致) shows none, also in a row view another order used before. */
	@Test
	@Config(qualifiers = "w400dp-h500dp")
	public void rowWithoutButtonsWhenReused() throws Exception {
		// An eighth order on top of setUp's seven, with only its status set to 60 in the store.
		OrdersTest.server.store.find("orders", "order_sn", order(false, "1")).put("status", "60"); // 列表首行
		// The short 500dp screen from this method's Config keeps most rows off screen, so
		// scrolling makes the list reuse row views.
		Activity list = start(OrderListActivity.class, "index", 0);
		AbsListView lv = list.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> texts(list).contains("金额不一致"));
		for (int step = 0; step < 40; step++) // 滚到底再回顶, 首行换用别的订单用过的行
			lv.scrollListBy(step < 20 ? 150 : -150);
		AppRun.idleFor(100);
		// Back at position 0, so the row found below is the top one, drawn in a recycled view.
		assertEquals(0, lv.getFirstVisiblePosition());
		// An empty list: the reused row must not keep any button from the order it showed before.
		assertEquals(Arrays.asList(), shown(row(lv, "金额不一致"), LIST_BUTTONS));
	}

	@Test
	public void refundNeedsReasonAndText_serverRefusalShown() {
		// Opens the list with index 2 and waits for a refund label to appear.
		Activity list = start(OrderListActivity.class, "index", 2);
		AppRun.waitFor(() -> texts(list).contains("退款"));
		row(list.findViewById(R.id.lv_listview), "待发货").findViewById(R.id.tv_order_refund).performClick();
		Activity refund = next(list);
		View apply = refund.findViewById(R.id.tv_apply);
		apply.performClick();
		// Apply with nothing chosen trips the reason check first.
		assertEquals("请选择退货原因", ShadowToast.getTextOfLatestToast());
		refund.findViewById(R.id.tv_reason).performClick();
		// The reasons sit in a popup window, reached through the application shadow's latest
		// popup; tv_reason3 picks the reason asserted next.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_reason3).performClick();
		assertTrue(texts(refund).contains("拍错了/订单信息错误"));
		apply.performClick();
		// A reason alone still fails because the explanation is missing.
		assertEquals("请填写退货说明", ShadowToast.getTextOfLatestToast());
		// 其间订单已转入售后: 服务器拒绝, 提示其消息, 页面留下
		OrdersTest.server.store.find("orders", "order_sn", mOrders[2]).put("status", "6");
		((EditText) refund.findViewById(R.id.et_explain)).setText("下错单了");
		apply.performClick();
		// The server's refusal is waited for rather than read at once, and its message is what the
		// toast shows.
		AppRun.waitFor(() -> "该订单不能申请售后".equals(ShadowToast.getTextOfLatestToast()));
		// The refund page is not finishing, so after a refusal the user stays on the form.
		assertFalse(refund.isFinishing());
	}
}
