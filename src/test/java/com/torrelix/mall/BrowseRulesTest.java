/*
 * Checks the rules under the browsing screens, each test against a fresh MallServer: price-sort
 * toggling, search history in the prefs and which SKU tags are offered. It also checks coupon rows
 * after scrolling, the brand page's back-to-top button, custom views' measured sizes, and how
 * refused or failed requests are shown. Each test opens one screen directly through open(), which
 * wraps AppRun.follow, or the home screen through AppRun or BrowseTest. It then waits on the main
 * looper with AppRun.waitFor until the server's replies are drawn. order(), tags(), tapTag() and
 * pickSize() turn grid rows and SKU tags into short strings or taps, and the 2000dp-high screen
 * lets long lists lay out more rows.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.texts;
import static com.torrelix.mall.BrowseTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelix.mall.activity.CartActivity;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.SearchActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.weight.BannerViewPager;
import com.torrelix.mall.weight.PercentTextViewStyle1;
import com.torrelix.mall.weight.RectImageViewStyle1;
import com.torrelix.mall.weight.RectImageViewStyle2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the browsing jobs rest on: sort toggles, search history, SKU availability, claimable coupons, the back-to-top button, custom views' sizes, refused and failed requests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BrowseRulesTest {

	/**
	 * Fresh from AppRun.server() before each test; tests add coupons, comments and cart rows to
	 * its store.
	 */
	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		// Tests read and write the prefs directly, so DataUtils is initialized up front.
		DataUtils.getInstance().initPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds the screen from an explicit intent with one string extra; going through follow() puts
	 * it among the screens the next server() closes.
	 */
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
		// Five results for 花王 come first in the default order, with no price arrow.
		AppRun.waitFor(() -> rows(grid).size() == 5);
		assertEquals("L号,面膜,M号,L号 箱装,XL号,", order(grid));
		assertEquals(View.GONE, arrow.getVisibility());
		// Three price taps alternate between one order and its reverse with the arrow shown;
		// expected[0] and expected[2] are the same.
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
		// Back on price after 新品, the first tap gives expected[0] again, not the reversed order
		// that was active before.
		AppRun.waitFor(() -> order(grid).equals(expected[0]));
	}

	@Test
	public void searchHistoryIsKeptInPrefsNewestFirstWithoutRepeats() {
		SearchActivity search = open(SearchActivity.class, "x", "");
		TextView box = search.findViewById(R.id.et_search);
		search.findViewById(R.id.tv_search).performClick();
		// An empty box is refused with a toast and adds nothing to the history.
		assertEquals("请输入查找关键词", ShadowToast.getTextOfLatestToast());
		// Twelve searches with k5 twice: the list is capped at ten, so k11 pushes k1 out, leaving
		// k11..k2; the second k5 moves to the front instead of appearing twice.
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
		// Child 3 is k9 (k5, k11, k10, k9); tapping it starts the result screen with key k9 and
		// moves k9 to the front of the stored list.
		history.getChildAt(3).performClick();
		assertEquals("k9", shadowOf(again).getNextStartedActivity().getStringExtra("key"));
		assertEquals("k9,k5,k11,k10,k8,k7,k6,k4,k3,k2", DataUtils.getInstance().loadPreferences("history"));
		// 清空要确认
		again.findViewById(R.id.tv_delete).performClick();
		// Cancel keeps all ten tags; only tv_sure empties the pref and the shown tags.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		assertEquals(10, texts(history).size());
		again.findViewById(R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertEquals("", DataUtils.getInstance().loadPreferences("history"));
		assertTrue(texts(history).isEmpty());
	}

	/** The tags of one attribute row of the SKU dialog: their text colours (red chosen, white sold out, black free). */
	static String tags(Dialog dialog, int row) {
		// Idles first so the tags reflect the last tap; the output reads like "M L* XL-", one mark
		// per tag.
		AppRun.waitFor(() -> true);
		// Rows are taken from the ListView's laid-out children, so a row index matches only while
		// that row is on screen.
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
		// Uses the same indexes as tags() but doesn't idle; the next tags() call does.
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
		// Choosing 箱装 prices the L box at ¥359.00 with stock 10 and marks M white, as no M box
		// exists.
		tapTag(dialog, 1, 1);
		assertEquals("¥359.00", text(window, R.id.tv_amount));
		assertEquals("库存:10", text(window, R.id.tv_storage));
		assertEquals("M- L* XL-", tags(dialog, 0));
		// Tapping the white M changes nothing: the price stays ¥359.00.
		tapTag(dialog, 0, 0);
		assertEquals("¥359.00", text(window, R.id.tv_amount));
		// Back on 单包, M is free again; choosing M marks 箱装 white and prices M 单包 at ¥118.00.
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

	/** Switching to another size redraws the goods page for it: sold-out mark, comment block, share of good ratings and stars. */
	@Test
	public void sizeSwitchRedrawsTheGoodsState() {
		// A copy of goods 1's comment is added under goods 5, leaving the original row as it was;
		// switching to M later shows this comment's five stars.
		Map<String, Object> fiveStars = new HashMap<>(server.store.find("comments", "goods_id", "1"));
		fiveStars.put("goods_id", "5");
		server.store.list("comments").add(fiveStars);
		GoodsActivity goods = open(GoodsActivity.class, "id", "7"); // XL号: 售罄, 无评价
		View page = goods.findViewById(R.id.fragment_goods);
		// Goods 7, the XL size, opens sold out and without the comment block, as it has no
		// comments.
		AppRun.waitFor(() -> text(page, R.id.tv_price).equals("￥138.00"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_sell_out).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ll_comment).getVisibility());
		// Switching to L hides the sold-out mark and shows the comment block and rating share;
		// with one star, the second star stays hidden.
		pickSize(goods, 1, "￥128.00"); // L号: 最新一条一星
		assertEquals(View.GONE, page.findViewById(R.id.iv_sell_out).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_comment).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.tv_comment_percent).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.iv_score2).getVisibility());
		pickSize(goods, 0, "￥118.00"); // M号: 五星
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_score5).getVisibility());
	}

	static void pickSize(GoodsActivity goods, int tag, String price) {
		// Opens the SKU dialog, waits for its rows, taps the size in row 0, applies, then waits
		// for the page to show that size's price.
		goods.findViewById(R.id.ll_select).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		AppRun.waitFor(() -> ((ListView) dialog.findViewById(R.id.lv_listview)).getChildCount() > 0);
		tapTag(dialog, 0, tag);
		dialog.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> text(goods, R.id.tv_price).equals(price));
	}

	/** Home data from an older cache, then from the network: an empty down banner, the activity banners back, no day count left, banner dots for the new count. */
	@Test
	public void homeFromCacheThenNetwork() throws Exception {
		// A first run fills pref "home" from the network; that value is then edited into an
		// older-looking cache.
		AppRun.home();
		AppRun.waitFor(() -> !DataUtils.getInstance().loadPreferences("home").isEmpty());
		// 上次的缓存: 多一张轮播图, 没有活动, 空的下方横幅, 秒杀还有两天多
		JSONObject cache = new JSONObject(DataUtils.getInstance().loadPreferences("home"));
		JSONArray banners = cache.getJSONArray("banner");
		// The first banner is copied under id "5", giving the cache one banner more than the
		// network sends.
		banners.put(new JSONObject(banners.getJSONObject(0).toString()).put("id", "5"));
		cache.remove("activity");
		cache.put("banner_down_adv", new JSONArray());
		cache.getJSONObject("seckill").getJSONObject("time").put("seckill_time", 200000);
		DataUtils.getInstance().savePreferences("home", cache.toString());
		// The second home() draws the edited cache first; the pref changing marks the network
		// reply replacing it.
		View home = AppRun.home().findViewById(R.id.fragment_home);
		AppRun.waitFor(() -> !DataUtils.getInstance().loadPreferences("home").equals(cache.toString()));
		// After the reply the down banner is hidden, the activity pager is shown again and the day
		// field hides.
		assertEquals(View.GONE, home.findViewById(R.id.iv_banner_down).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.vp_banner_discount).getVisibility());
		AppRun.waitFor(() -> home.findViewById(R.id.tv_day).getVisibility() == View.GONE);
		// 4张新图: 翻到缓存时的第5张所在页, 圆点仍是4个
		((ViewPager) home.findViewById(R.id.vp_banner)).setCurrentItem(29, false);
		assertEquals(4, ((ViewGroup) home.findViewById(R.id.ll_indicator)).getChildCount());
	}

	/** The SKU dialog closed without applying opens again on the page's choice; a cleared quantity counts as 1. */
	@Test
	public void skuDialogReopensOnThePageChoiceAndTakesAClearedQuantity() {
		GoodsActivity goods = open(GoodsActivity.class, "id", "1");
		AppRun.waitFor(() -> text(goods, R.id.tv_price).equals("￥128.00"));
		goods.findViewById(R.id.ll_select).performClick();
		Dialog closed = ShadowDialog.getLatestDialog();
		// Called only to idle until the dialog's rows exist.
		tags(closed, 1);
		tapTag(closed, 1, 1); // 选了箱装, 未确定就关
		// iv_close applies nothing, so the reopened dialog must show the page's 单包, not the 箱装
		// picked before.
		closed.findViewById(R.id.iv_close).performClick();
		goods.findViewById(R.id.ll_select).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("单包* 箱装", tags(dialog, 1));
		tapTag(dialog, 0, 0);
		assertEquals("单包* 箱装-", tags(dialog, 1)); // 没有M号箱装
		// Tapping the white 箱装 is ignored: M 单包 stays at ¥118.00.
		tapTag(dialog, 1, 1);
		View window = dialog.getWindow().getDecorView();
		assertEquals("¥118.00", text(window, R.id.tv_amount));
		// 数量清空后点减、点加
		TextView num = window.findViewById(R.id.et_goods_num);
		// A blank quantity counts as 1: minus leaves it at 1 and plus makes "2", which the page
		// then records as 2件.
		num.setText("");
		window.findViewById(R.id.tv_minus).performClick();
		window.findViewById(R.id.tv_add).performClick();
		assertEquals("2", num.getText().toString());
		window.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> text(goods, R.id.tv_price).equals("￥118.00"));
		assertEquals("已选:    2件  M  单包  ", text(goods, R.id.tv_select));
	}

	/** Goods page coupons: rows scrolled into view in the rows of claimed coupons still offer their claim. */
	@Test
	public void goodsCouponsScrolledIntoClaimedRowsOfferTheClaim() {
		// Copies of coupon 3 under ids 6, 7 and 8 make the dialog's list taller than the dialog.
		AppRun.loginAs("1"); // 已领自营店券和全场券
		for (String id : new String[] {"6", "7", "8"}) { // 再三张母婴券, 列表要滚动
			Map<String, Object> coupon = new HashMap<>(server.store.find("coupons", "id", "3"));
			coupon.put("id", id);
			server.store.list("coupons").add(coupon);
		}
		GoodsActivity goods = open(GoodsActivity.class, "id", "1");
		AppRun.waitFor(() -> text(goods, R.id.tv_price).equals("￥128.00"));
		goods.findViewById(R.id.ll_coupon_get).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> list.getChildCount() > 0);
		// Scrolling a third of the height at a time makes ListView reuse the views of rows
		// scrolled out, until position 5 is shown.
		while (list.getLastVisiblePosition() < 5) {
			list.scrollListBy(list.getHeight() / 3);
			AppRun.waitFor(() -> true);
		}
		// Every shown row must show tv_apply, whichever view it reuses.
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.tv_apply).getVisibility());
	}

	/** Brand page: after the description is opened at the top, the rows scrolled past count again and the back-to-top button shows. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void brandTopButtonAfterTheDescriptionOpens() {
		BrandActivity brand = open(BrandActivity.class, "extra", "2");
		GridView grid = brand.findViewById(R.id.gv_gridview);
		AppRun.waitFor(() -> rows(grid).size() == 8);
		View top = brand.findViewById(R.id.iv_top);
		// Two rounds: the second runs after iv_more opened the description at the top, and the
		// button must still appear when the grid is scrolled again.
		for (int i = 0; i < 2; i++) {
			grid.setSelection(4); // 第二行商品在顶
			AppRun.waitFor(() -> true);
			assertEquals(View.VISIBLE, top.getVisibility());
			// The button scrolls the grid back to the top; iv_more then opens the description
			// before the next round.
			top.performClick();
			AppRun.waitFor(() -> true);
			brand.findViewById(R.id.iv_more).performClick();
			AppRun.waitFor(() -> true);
		}
	}

	/** The ratio views size themselves on their first measure; the banner and the percent text view made in code measure too. */
	@Test
	public void customViewsSizeOnTheFirstMeasure() {
		Context context = RuntimeEnvironment.getApplication();
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// A 3:2 ratio: Style1 takes the exact width and derives the height, 300 × 2 / 3 = 200;
		// Style2 takes the exact height and derives the width, 200 × 3 / 2 = 300.
		AttributeSet ratio = Robolectric.buildAttributeSet().addAttribute(R.attr.widthScale, "3").addAttribute(R.attr.heightScale, "2").build();
		View wide = new RectImageViewStyle1(context, ratio);
		wide.measure(exactly(300), unspecified);
		assertEquals(200, wide.getMeasuredHeight());
		View tall = new RectImageViewStyle2(context, ratio);
		tall.measure(unspecified, exactly(200));
		assertEquals(300, tall.getMeasuredWidth());
		// Views built in code get no attributes; each must still measure to the exact width of
		// 300.
		for (View made : new View[] {new BannerViewPager(context), new PercentTextViewStyle1(context)}) {
			made.measure(exactly(300), unspecified);
			assertEquals(300, made.getMeasuredWidth());
		}
	}

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void refusedAndFailedAddsAndFollows() {
		MainActivity main = BrowseTest.main();
		View list = main.findViewById(R.id.fragment_home).findViewById(R.id.lv_listview);
		// 未登录收藏: 去登录
		GoodsActivity goods = BrowseTest.goods(main, 4, R.id.ll_goods2);
		// Still logged out, so the concern button must start LoginActivity.
		goods.findViewById(R.id.tv_concern).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(goods).getNextStartedActivity().getComponent().getClassName());
		goods.finish();
		// 售罄的不发请求; 超出库存时显示服务器的提示
		AppRun.loginAs("1");
		View row = BrowseTest.row(list, 6);
		// Row 6's first goods is sold out: its cart button toasts 库存不足 at once, checked without
		// waiting since no request is made.
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_sell_out1).getVisibility());
		row.findViewById(R.id.iv_join_cart1).performClick();
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		// Member 1 already holds 10 of goods 6; the server refuses the add with a limit of 10, and
		// the cart row stays at "10".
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
