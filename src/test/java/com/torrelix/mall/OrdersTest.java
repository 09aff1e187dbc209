package com.torrelix.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.OrderListActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.stub.Orders;
import com.torrelix.mall.weight.AgainBuyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class OrdersTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.loginAs("1");
		server.store.find("cards", "account", "8800000000000001").put("balance", "5000.00");
	}

	static List<String> texts(Activity a) {
		List<String> t = new ArrayList<>();
		AppRun.texts(a.getWindow().getDecorView(), t);
		return t;
	}

	private Map<?, ?> call(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection http = (HttpURLConnection) new URL(server.base() + "/Interfaces/" + path).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
		}
	}

	/** Member 1 checks the goods (one of each) out of the cart through checkout's endpoints, and pays with the shopping card if asked; the order number. */
	private String order(boolean pay, String... goods) throws Exception {
		for (String id : goods)
			server.store.list("carts").add(new HashMap<>(Map.of("cart_id", "c" + id, "mid", "1", "goods_id", id, "goods_num", "1")));
		String ids = new Gson().toJson(goods);
		Map<?, ?> data = (Map<?, ?>) call("Cart/orderConfirm", "mid", "1", "ids", ids, "type", "2").get("data");
		String sn = (String) call("Cart/createOrderToDb", "mid", "1", "token", (String) data.get("token"), "address_id",
				(String) ((Map<?, ?>) data.get("member_address")).get("id"), "ids", ids, "type", "2", "source", "4", "delivery", "0").get("data");
		if (pay)
			call("Payment/pay", "mid", "1", "order_sn", sn, "type", "mlmgpay", "account", "8800000000000001", "password", "123456");
		return sn;
	}

	private MainActivity mine() {
		MainActivity main = (MainActivity) AppRun.launch(new Intent());
		AppRun.idleFor(3500);
		AppRun.waitFor(() -> true);
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.waitFor(() -> true);
		return main;
	}

	/** The row of the list that shows the text. */
	private static View row(AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> t = new ArrayList<>();
			AppRun.texts(list.getChildAt(i), t);
			if (t.contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + texts((Activity) list.getContext()));
	}

	/** Taps the tab and waits for its list to show the text. */
	private static void tab(Activity list, int id, String text) {
		list.findViewById(id).performClick();
		AppRun.waitFor(() -> true);
		AppRun.waitFor(() -> texts(list).contains(text));
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
	}

	/** J41: cancel an unpaid order with a reason, confirm receipt of a shipped one, delete the cancelled one. */
	@Test
	public void cancelConfirmAndDeleteOrders() throws Exception {
		String unpaid = order(false, "1"), shipped = order(true, "5", "6");
		order(false, "4");
		Orders.ship(server.store, shipped);
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_pay).performClick();
		OrderListActivity list = AppRun.follow(shadowOf(main).getNextStartedActivity());
		AbsListView lv = list.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> texts(list).contains("澳洲润唇口红"));
		assertTrue(texts(list).contains("花王纸尿裤 L号"));
		row(lv, "花王纸尿裤 L号").findViewById(R.id.tv_order_cancel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView reasons = dialog.findViewById(R.id.lv_listview);
		reasons.performItemClick(reasons.getChildAt(8), 8, 8);
		dialog.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> !texts(list).contains("花王纸尿裤 L号"));
		assertTrue(texts(list).contains("澳洲润唇口红"));
		Map<String, Object> row = server.store.find("orders", "order_sn", unpaid);
		assertEquals(Arrays.asList("9", "0", "不想买了"), Arrays.asList(row.get("order_status"), row.get("status"), row.get("cancel_reason")));

		// 待收货: 两件商品都列出, 确认收货后转到待评价
		tab(list, R.id.tv_order_wait_take, "确认收货");
		assertTrue(texts(list).containsAll(Arrays.asList("花王纸尿裤 M号", "花王纸尿裤 L号 箱装", "共2件商品", "合计￥477.00", "待收货")));
		row(lv, "花王纸尿裤 M号").findViewById(R.id.tv_order_delivery).performClick();
		confirm();
		AppRun.waitFor(() -> texts(list).contains("评价"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.iv_order_wait_comment).getVisibility());
		assertTrue(texts(list).contains("待评价"));
		assertEquals("4", server.store.find("orders", "order_sn", shipped).get("status"));

		// 全部: 已取消的可删除
		tab(list, R.id.tv_order_all, "已取消");
		row(lv, "花王纸尿裤 L号").findViewById(R.id.tv_order_delete).performClick();
		confirm();
		AppRun.waitFor(() -> !texts(list).contains("已取消"));
		assertNull(server.store.find("orders", "order_sn", unpaid));
		assertEquals(2, server.store.list("orders").size());

		// 待付款的可去支付
		tab(list, R.id.tv_order_wait_pay, "去支付");
		row(lv, "澳洲润唇口红").findViewById(R.id.tv_pay).performClick();
		Activity pay = AppRun.follow(shadowOf(list).getNextStartedActivity());
		AppRun.waitFor(() -> texts(pay).toString().contains("108.54"));
	}

	/** J42: buy again puts the order's goods in the cart; with one sold out, the dialog names it and the rest go in. */
	@Test
	public void buyAgain() throws Exception {
		String two = order(true, "5", "6"), one = order(true, "4");
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_send).performClick();
		OrderListActivity list = AppRun.follow(shadowOf(main).getNextStartedActivity());
		AbsListView lv = list.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> texts(list).contains("澳洲润唇口红"));
		row(lv, "澳洲润唇口红").findViewById(R.id.tv_again).performClick();
		AppRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Activity cart = AppRun.follow(shadowOf(list).getNextStartedActivity());
		AppRun.waitFor(() -> texts(cart).contains("澳洲润唇口红"));
		assertEquals("[4]", cartGoods());

		server.store.find("goods", "goods_id", "6").put("storage", "0");
		row(lv, "花王纸尿裤 M号").findViewById(R.id.tv_again).performClick();
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AgainBuyDialog);
		List<String> t = new ArrayList<>();
		AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), t);
		assertTrue(t.toString(), t.contains("以下商品库存不足:\n花王纸尿裤 L号 箱装\n是否将其余商品加入购物车?"));
		confirm();
		AppRun.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Activity cart2 = AppRun.follow(shadowOf(list).getNextStartedActivity());
		AppRun.waitFor(() -> texts(cart2).contains("花王纸尿裤 M号"));
		assertEquals("[4, 5]", cartGoods());
		assertEquals(2, server.store.list("orders").size());
	}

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
		lv.performItemClick(row, lv.getPositionForView(row), 0);
		return AppRun.follow(shadowOf(list).getNextStartedActivity());
	}

	/** J43: the shipped order's details show its latest step; 查看物流 lists the steps. */
	@Test
	public void logistics() throws Exception {
		String sn = order(true, "5", "6");
		order(true, "4");
		Orders.ship(server.store, sn);
		MainActivity main = mine();
		main.findViewById(R.id.tv_wait_take).performClick();
		OrderListActivity list = AppRun.follow(shadowOf(main).getNextStartedActivity());
		AppRun.waitFor(() -> texts(list).contains("查看物流"));
		Activity details = open(list, "花王纸尿裤 M号");
		String shipped = "您的订单已由顺丰速运揽收，运单号：SF" + sn;
		AppRun.waitFor(() -> texts(details).contains(shipped));
		assertTrue(texts(details).containsAll(Arrays.asList("待收货", "小明", "广东省 广州市 天河区 天河路100号", "花王纸尿裤 L号 箱装", sn)));
		details.findViewById(R.id.tv_logistics).performClick();
		Activity logistics = AppRun.follow(shadowOf(details).getNextStartedActivity());
		AppRun.waitFor(() -> texts(logistics).contains("物流状态:运输中"));
		List<String> t = texts(logistics);
		assertTrue(t.toString(), t.containsAll(Arrays.asList("承运来源:顺丰速运", "运单编号:SF" + sn, shipped, "订单已付款，国内仓正在备货", "您提交了订单，请等待付款")));
		assertTrue(t.indexOf(shipped) < t.indexOf("您提交了订单，请等待付款"));
	}
}
