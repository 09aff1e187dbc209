package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.row;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.texts;
import static com.torrelix.mall.CheckoutTest.cart;
import static com.torrelix.mall.CheckoutTest.cartTab;
import static com.torrelix.mall.CheckoutTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torrelix.mall.activity.CompleteActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.OrderListActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.vo.Global;
import com.torrelix.mall.weight.WxpayWaitDialog;
import com.torrelix.mall.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the cart, checkout, address and payment screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CheckoutRulesTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.loginAs("1");
	}

	/** Delivers an intent to a running activity, as the system does for singleTask / SINGLE_TOP. */
	static void newIntent(Activity activity, Intent intent) {
		ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, intent));
		AppRun.waitFor(() -> true);
	}

	/** The cart refuses: adding beyond the stock, a bonded group over 2000, checking out nothing. */
	@Test
	public void cartRefusals() {
		cart(server, "1", "2", 11);
		cart(server, "2", "1", 50);
		View cart = cartTab("爱他美奶粉 3段");
		ListView list = cart.findViewById(R.id.lv_listview);
		row(list, "花王纸尿裤 L号").findViewById(R.id.tv_add).performClick();
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list).contains("商品总计(不含税):￥2178.00"));
		cart.findViewById(R.id.tv_apply).performClick();
		assertEquals("保税商品总金额不能大于2000，请分开结算", ShadowToast.getTextOfLatestToast());
		cart.findViewById(R.id.cb_select_all).performClick();
		assertEquals("结算(0)", text(cart, R.id.tv_apply));
		cart.findViewById(R.id.tv_apply).performClick();
		assertEquals("你还没有选择任何商品!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) cart.getContext()).getNextStartedActivity());
		assertEquals("50", server.store.find("carts", "cart_id", "2").get("goods_num"));
	}

	/** A flash-sale line within its flash stock counts at its sale price in the total; a bonded group over 2000 below the screen still stops the checkout. */
	@Test
	@Config(qualifiers = "w360dp-h480dp")
	public void cartSeckillTotalAndBondedLimitOffScreen() {
		cart(server, "1", "1", 2);
		server.store.find("carts", "cart_id", "1").put("event_goods_id", "7"); // 秒杀¥95, 余20件
		cart(server, "2", "5", 1);
		cart(server, "3", "6", 1);
		cart(server, "4", "2", 11);
		View cart = cartTab("花王纸尿裤 L号");
		assertEquals("总计: ￥2845.00", text(cart, R.id.tv_money));
		assertFalse(texts(cart).contains("商品总计(不含税):￥2178.00")); // 保税合计行在屏幕下方, 未画出
		cart.findViewById(R.id.tv_apply).performClick();
		assertEquals("保税商品总金额不能大于2000，请分开结算", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A cart holding every goods gets no recommendations; it is drawn all the same, emptied in CartActivity (opened
	 * from a goods page) and its empty page leads back to the home tab.
	 */
	@Test
	public void fullCartEmptiedInCartActivity() {
		for (Map<String, Object> goods : server.store.list("goods"))
			cart(server, (String) goods.get("goods_id"), (String) goods.get("goods_id"), 1);
		View tab = cartTab("花王纸尿裤 XL号");
		MainActivity main = (MainActivity) tab.getContext();
		row((ListView) tab.findViewById(R.id.lv_listview), "花王纸尿裤 L号").findViewById(R.id.ll_cart_goods).performClick();
		Activity goods = next(main);
		AppRun.waitFor(() -> line(goods.getWindow().getDecorView()).contains("花王纸尿裤 L号 自营"));
		goods.findViewById(R.id.tv_cart).performClick();
		Activity cartActivity = next(goods);
		AppRun.waitFor(() -> texts(cartActivity.findViewById(R.id.lv_listview)).contains("花王纸尿裤 XL号"));
		cartActivity.findViewById(R.id.tv_edit).performClick();
		assertEquals("完成", text(cartActivity, R.id.tv_edit));
		View fragment = cartActivity.findViewById(R.id.fragment_cart);
		assertEquals("删除(" + server.store.list("goods").size() + ")", text(fragment, R.id.tv_apply));
		fragment.findViewById(R.id.tv_apply).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> !texts(fragment).contains("花王纸尿裤 XL号"));
		assertTrue(server.store.list("carts").isEmpty());

		fragment.findViewById(R.id.tv_go_home).performClick();
		assertTrue(cartActivity.isFinishing());
		newIntent(main, shadowOf(cartActivity).getNextStartedActivity());
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isHidden());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_cart).isHidden());
	}

	/** OrderSureActivity's sums: continued weight, tax on price and freight share; a coupon moved and dropped. */
	@Test
	public void orderSureMoneyAndCoupons() {
		cart(server, "1", "1", 1);
		cart(server, "2", "4", 2);
		cart(server, "3", "8", 1);
		Activity sure = CheckoutTest.confirm(cartTab("澳洲润唇口红 豆沙色"));
		View screen = sure.getWindow().getDecorView();
		ListView list = sure.findViewById(R.id.lv_listview);
		// 1.5kg: 首重8元 + 续重5元; 税 = Σ(价 + 运费分摊) × 11.9%
		assertTrue(line(screen).contains("商品金额 ¥395.00 运费 ¥13.00 税费 ¥33.32 优惠 -¥0.00 合计： ¥441.32"));
		ShadowDialog.getLatestDialog().dismiss();
		sure.findViewById(R.id.iv_tax_hint).performClick();
		assertTrue(line(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("商品税费 ¥31.77 运费税费 ¥1.55"));

		chooseCoupon(list, "自营旗舰店");
		assertEquals("¥10", text(row(list, "自营旗舰店"), R.id.tv_coupon));
		chooseCoupon(list, "海外直邮店");
		assertEquals("", text(row(list, "自营旗舰店"), R.id.tv_coupon));
		assertEquals("¥10", text(row(list, "海外直邮店"), R.id.tv_coupon));
		// 运费按券后金额分摊
		assertTrue(line(screen).contains("税费 ¥33.38 优惠 -¥10.00 合计： ¥431.38"));
		chooseCoupon(list, "海外直邮店");
		assertEquals("", text(row(list, "海外直邮店"), R.id.tv_coupon));
		assertTrue(line(screen).contains("优惠 -¥0.00 合计： ¥441.32"));
	}

	/** Taps the group's coupon row and, in CouponDialog, the one coupon offered. */
	static void chooseCoupon(ListView list, String shop) {
		row(list, shop).findViewById(R.id.rl_coupon).performClick();
		ListView coupons = ShadowDialog.getLatestDialog().findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> true);
		shadowOf(coupons).performItemClick(0);
		AppRun.waitFor(() -> true);
	}

	/** The address form refuses a wrong ID card or phone number locally; an edit goes to My/EditAddress. */
	@Test
	public void addressFormChecks() {
		Activity address = CheckoutTest.addressList();
		ListView list = address.findViewById(R.id.lv_listview);
		row(list, "广东省 深圳市 南山区 科技园路8号").findViewById(R.id.tv_modify).performClick();
		Intent edit = shadowOf(address).getNextStartedActivity();
		Activity form = AppRun.follow(edit);
		assertEquals("修改地址", text(form, R.id.tv_title));
		EditText idCard = form.findViewById(R.id.et_id_card), phone = form.findViewById(R.id.et_phone);
		assertEquals("440106199001011235", idCard.getText().toString());
		String[][] refused = {{"440106199001011234", "13800000001", "请填写正确的身份证号码！"}, // 校验码
				{"440106199002301235", "13800000001", "请填写正确的身份证号码！"}, // 日期
				{"440106199001011235", "12800000001", "请填写正确的手机号码！"}, {"440106199001011235", "1380000000", "请填写正确的手机号码！"}};
		for (String[] input : refused) {
			idCard.setText(input[0]);
			phone.setText(input[1]);
			form.findViewById(R.id.tv_apply).performClick();
			assertEquals(input[0] + " " + input[1], input[2], ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
		}
		phone.setText("13800000009");
		((EditText) form.findViewById(R.id.et_address)).setText("科技园路9号");
		form.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(form::isFinishing);
		shadowOf(address).receiveResult(edit, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		AppRun.waitFor(() -> texts(list).contains("广东省 深圳市 南山区 科技园路9号"));
		assertTrue(texts(list).contains("13800000009"));
		assertEquals("科技园路9号", server.store.find("addresses", "id", "2").get("address"));
	}

	/** Two deletions confirmed before the first reply: each removes its own address. */
	@Test
	public void twoDeletionsBeforeTheReplies() throws Exception {
		Activity address = CheckoutTest.addressList();
		ListView list = address.findViewById(R.id.lv_listview);
		for (String shown : new String[] {"广东省 广州市 天河区 天河路100号", "广东省 深圳市 南山区 科技园路8号"}) {
			row(list, shown).findViewById(R.id.tv_delete).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
			Thread.sleep(200); // 回复已到, 尚未处理
		}
		AppRun.waitFor(() -> server.store.list("addresses").isEmpty());
		AppRun.waitFor(() -> texts(list).isEmpty());
	}

	/** Alipay's stand-in answering paid, as only a test may make it. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
			Map<String, String> result = new HashMap<>();
			result.put("resultStatus", "9000");
			result.put("result", orderInfo);
			return result;
		}
	}

	/**
	 * WeChat: a wait dialog while the SDK pays; a cancelled result brings the payment back and closes it, a paid one
	 * leads to CompleteActivity. Alipay answering paid leads there too. Leaving asks first, then shows the unpaid tab.
	 */
	@Test
	@Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
	public void paymentResults() {
		Activity payment = CheckoutTest.payment();
		String sn = (String) server.store.list("orders").get(0).get("order_sn");
		payment.findViewById(R.id.ll_wxpay).performClick();
		payment.findViewById(R.id.tv_apply).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof WxpayWaitDialog && wait.isShowing());
		AppRun.waitFor(() -> Global.getInstance().getContext() == payment);
		assertEquals("wxpay", server.store.list("orders").get(0).get("pay_type"));

		// 微信把结果交给 WXPayEntryActivity (本机没有微信, handleIntent 不认, 测试直接交给 onResp)
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		PayResp cancelled = new PayResp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		entry.onResp(cancelled);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(entry).getNextStartedActivity();
		assertEquals(payment.getClass().getName(), back.getComponent().getClassName());
		newIntent(payment, back);
		assertFalse(wait.isShowing());
		entry.onResp(new PayResp());
		Intent paid = shadowOf(entry).getNextStartedActivity();
		assertEquals(CompleteActivity.class.getName(), paid.getComponent().getClassName());
		assertEquals(sn, paid.getStringExtra("extra"));
		assertTrue(payment.isFinishing());

		Activity again = CheckoutTest.payment();
		again.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(again::isFinishing);
		Intent complete = shadowOf(again).getNextStartedActivity();
		assertEquals(CompleteActivity.class.getName(), complete.getComponent().getClassName());
		assertEquals(server.store.list("orders").get(1).get("order_sn"), complete.getStringExtra("extra"));

		Activity third = CheckoutTest.payment();
		third.findViewById(R.id.tv_return).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		Intent list = shadowOf(third).getNextStartedActivity();
		assertEquals(OrderListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("index", 0));
		assertEquals("0", server.store.list("orders").get(2).get("order_status"));
	}

	/** The confirmed order's groups, with their goods' tax and the freight rule, can be written as a Serializable extra. */
	@Test
	public void orderSureSerializable() throws Exception {
		cart(server, "1", "2", 1);
		Activity sure = CheckoutTest.confirm(cartTab("爱他美奶粉 3段"));
		AppRun.waitFor(() -> line(sure.getWindow().getDecorView()).contains("爱他美奶粉 3段"));
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new ArrayList<>((List<?>) ReflectionHelpers.getField(sure, "mList")));
	}
}
