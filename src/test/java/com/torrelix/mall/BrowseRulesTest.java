package com.torrelix.mall;

import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.texts;
import static com.torrelix.mall.BrowseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelix.mall.activity.CartActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.SearchActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the browsing jobs rest on: sort toggles, search history, SKU availability, refused and failed requests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BrowseRulesTest {

	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		DataUtils.getInstance().initPreferences(RuntimeEnvironment.getApplication());
	}

	static <T extends Activity> T open(Class<T> type, String key, String value) {
		return AppRun.follow(new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value));
	}

	static String order(View grid) {
		StringBuilder names = new StringBuilder();
		for (String row : rows(grid))
			names.append(row.replaceAll(".*?(L号 箱装|XL号|M号|L号|面膜).*", "$1")).append(',');
		return names.toString();
	}

	@Test
	public void priceSortTogglesAndOtherTabsReset() {
		SearchResultActivity result = open(SearchResultActivity.class, "key", "花王");
		View grid = result.findViewById(R.id.gv_gridview);
		View arrow = result.findViewById(R.id.iv_arrow);
		AppRun.waitFor(() -> rows(grid).size() == 5);
		assertEquals("L号,面膜,M号,L号 箱装,XL号,", order(grid));
		assertEquals(View.GONE, arrow.getVisibility());
		String[] expected = {"面膜,M号,L号,XL号,L号 箱装,", "L号 箱装,XL号,L号,M号,面膜,", "面膜,M号,L号,XL号,L号 箱装,"};
		for (String want : expected) {
			result.findViewById(R.id.ll_price).performClick();
			AppRun.waitFor(() -> order(grid).equals(want));
			assertEquals(View.VISIBLE, arrow.getVisibility());
		}
		// 其他排序后再点价格, 从升序开始
		result.findViewById(R.id.ll_price).performClick();
		AppRun.waitFor(() -> order(grid).startsWith("L号 箱装"));
		result.findViewById(R.id.tv_new).performClick();
		AppRun.waitFor(() -> order(grid).equals("L号 箱装,面膜,L号,M号,XL号,"));
		assertEquals(View.GONE, arrow.getVisibility());
		result.findViewById(R.id.ll_price).performClick();
		AppRun.waitFor(() -> order(grid).equals(expected[0]));
	}

	@Test
	public void searchHistoryIsKeptInPrefsNewestFirstWithoutRepeats() {
		SearchActivity search = open(SearchActivity.class, "x", "");
		TextView box = search.findViewById(R.id.et_search);
		search.findViewById(R.id.tv_search).performClick();
		assertEquals("请输入查找关键词", ShadowToast.getTextOfLatestToast());
		for (String key : "k1 k2 k3 k4 k5 k6 k7 k8 k9 k10 k11 k5".split(" ")) {
			box.setText(key);
			search.findViewById(R.id.tv_search).performClick();
		}
		assertEquals("k5,k11,k10,k9,k8,k7,k6,k4,k3,k2", DataUtils.getInstance().loadPreferences("history"));
		// 重开搜索页, 历史从prefs读出; 点历史词即搜它并移到最前
		search.finish();
		SearchActivity again = open(SearchActivity.class, "x", "");
		ViewGroup history = again.findViewById(R.id.ftl_search_history);
		assertEquals(Arrays.asList("k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), texts(history));
		history.getChildAt(3).performClick();
		assertEquals("k9", shadowOf(again).getNextStartedActivity().getStringExtra("key"));
		assertEquals("k9,k5,k11,k10,k8,k7,k6,k4,k3,k2", DataUtils.getInstance().loadPreferences("history"));
		// 清空要确认
		again.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		assertEquals(10, texts(history).size());
		again.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertEquals("", DataUtils.getInstance().loadPreferences("history"));
		assertTrue(texts(history).isEmpty());
	}

	/** The tags of one attribute row of the SKU dialog: their text colours (red chosen, white sold out, black free). */
	static String tags(Dialog dialog, int row) {
		AppRun.waitFor(() -> true);
		ViewGroup tags = ((ListView) dialog.findViewById(R.id.lv_listview)).getChildAt(row).findViewById(R.id.ftl_tag);
		StringBuilder out = new StringBuilder();
		int red = RuntimeEnvironment.getApplication().getColor(R.color.text_color_red);
		int white = RuntimeEnvironment.getApplication().getColor(R.color.white);
		for (int i = 0; i < tags.getChildCount(); i++) {
			TextView tag = (TextView) tags.getChildAt(i);
			int color = tag.getCurrentTextColor();
			out.append(tag.getText()).append(color == red ? "*" : color == white ? "-" : "").append(' ');
		}
		return out.toString().trim();
	}

	static void tapTag(Dialog dialog, int row, int tag) {
		ViewGroup tags = ((ListView) dialog.findViewById(R.id.lv_listview)).getChildAt(row).findViewById(R.id.ftl_tag);
		tags.getChildAt(tag).performClick();
	}

	@Test
	public void skuDialogGreysCombinationsWithoutStockAndCapsTheQuantity() {
		GoodsActivity goods = open(GoodsActivity.class, "id", "1");
		AppRun.waitFor(() -> text(goods, R.id.tv_price).equals("￥128.00"));
		goods.findViewById(R.id.ll_select).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		AppRun.waitFor(() -> ((ListView) dialog.findViewById(R.id.lv_listview)).getChildCount() > 1);
		View window = dialog.getWindow().getDecorView();
		// XL号无货; 箱装只有L号
		assertEquals("M L* XL-", tags(dialog, 0));
		assertEquals("单包* 箱装", tags(dialog, 1));
		tapTag(dialog, 1, 1);
		assertEquals("¥359.00", text(window, R.id.tv_amount));
		assertEquals("库存:10", text(window, R.id.tv_storage));
		assertEquals("M- L* XL-", tags(dialog, 0));
		tapTag(dialog, 0, 0);
		assertEquals("¥359.00", text(window, R.id.tv_amount));
		tapTag(dialog, 1, 0);
		assertEquals("M L* XL-", tags(dialog, 0));
		tapTag(dialog, 0, 0);
		assertEquals("单包* 箱装-", tags(dialog, 1));
		assertEquals("¥118.00", text(window, R.id.tv_amount));
		// 数量超过该规格库存时按库存算
		((TextView) window.findViewById(R.id.et_goods_num)).setText("41");
		window.findViewById(R.id.tv_apply).performClick();
		assertEquals("库存不足，你最多可以购买40个", ShadowToast.getTextOfLatestToast());
		AppRun.waitFor(() -> text(goods, R.id.tv_price).equals("￥118.00"));
		assertEquals("已选:    40件  M  单包  ", text(goods, R.id.tv_select));
	}

	@Test
	public void refusedAndFailedAddsAndFollows() {
		MainActivity main = BrowseTest.main();
		View list = main.findViewById(R.id.fragment_home).findViewById(R.id.lv_listview);
		// 未登录收藏: 去登录
		GoodsActivity goods = BrowseTest.goods(main, 4, R.id.ll_goods2);
		goods.findViewById(R.id.tv_concern).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(goods).getNextStartedActivity().getComponent().getClassName());
		goods.finish();
		// 售罄的不发请求; 超出库存时显示服务器的提示
		AppRun.loginAs("1");
		View row = BrowseTest.row(list, 6);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_sell_out1).getVisibility());
		row.findViewById(R.id.iv_join_cart1).performClick();
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		Map<String, Object> cart = new HashMap<>();
		cart.put("cart_id", "1");
		cart.put("mid", "1");
		cart.put("goods_id", "6");
		cart.put("goods_num", "10");
		server.store.list("carts").add(cart);
		row.findViewById(R.id.iv_join_cart2).performClick();
		AppRun.waitFor(() -> "库存不足，你最多可以购买10件".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("10", server.store.find("carts", "goods_id", "6").get("goods_num"));
		// 商品页没能加载时, 购物车仍可进
		GoodsActivity missing = open(GoodsActivity.class, "id", "99");
		AppRun.waitFor(() -> true);
		missing.findViewById(R.id.tv_cart).performClick();
		assertEquals(CartActivity.class.getName(), shadowOf(missing).getNextStartedActivity().getComponent().getClassName());
	}
}
