/*
 * Drives the launcher and the pages it opens under Robolectric, tapping views as a user would and
 * checking both what is drawn and what ends up in the server's store tables. Each test takes the
 * server from AppRun in setUp, may seed or read its store directly, then starts from main(), which
 * waits until the home list has loaded. The static helpers read list and grid contents either
 * through adapters (rows, row) or through laid-out children (shown, tapRow), and the tests use
 * them both to wait for and to assert screen state. An activity opened by a tap is taken with
 * AppRun.next on the activity that started it, so steps must run in the order a user would follow.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.tap;
import static com.torrelix.mall.AppRun.text;
import static com.torrelix.mall.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.ConcernActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.ImageActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.MarkActivity;
import com.torrelix.mall.activity.SearchActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.activity.ShopActivity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J14-J22: browsing from the launcher against the replacement, as a user taps through it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BrowseTest {

	/**
	 * The store behind this server is what the tests seed before opening pages and inspect after
	 * taps.
	 */
	private MallServer server;

	@Before
	public void setUp() throws Exception {
		// Taken again before every test, so each test works against whatever AppRun.server()
		// returns at that point.
		server = AppRun.server();
	}

	/** The launcher, past the splash, with the home tab and its "guess you like" rows loaded. */
	static MainActivity main() {
		// Waiting for the lipstick text in the home list means the "guess you like" rows have
		// arrived, so callers can address rows by fixed positions such as row 4.
		MainActivity main = AppRun.home();
		AppRun.waitFor(() -> rows(main.findViewById(R.id.fragment_home).findViewById(R.id.lv_listview)).toString().contains("口红"));
		return main;
	}

	/** The texts of each row of a list or grid as its adapter draws them (header views left out). */
	static List<String> rows(View list) {
		// Builds each row through the adapter rather than from children, so rows scrolled out of
		// view or not yet laid out still count.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter(list).getCount(); i++)
			out.add(String.join(" ", texts(row(list, i))).trim());
		return out;
	}

	static Adapter adapter(View list) {
		// A ListView with header views hands out a WrapperListAdapter; unwrapping it makes index i
		// the i-th data row with headers left out. On the home list, for example, row 4 is the
		// first pair of "guess you like" goods.
		Adapter adapter = ((AbsListView) list).getAdapter();
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Row i as the adapter draws it, with its click listeners. */
	static View row(View list, int i) {
		// A null convertView makes the adapter build a fresh view each time, with the click
		// listeners it sets. Clicking that detached view still runs those listeners.
		return adapter(list).getView(i, null, (ViewGroup) list);
	}

	/** The shown row or cell whose texts are the text, or else hold it. */
	static View shown(View view, String text) {
		// Unlike rows, this reads only laid-out children, so it relies on the tall screen from
		// @Config to fit the rows it looks for.
		AbsListView list = (AbsListView) view;
		AppRun.waitFor(() -> true);
		// Two passes: the first pass accepts only a row whose joined texts equal the text. The
		// second accepts any row that contains it. So in j16 the query matches one suggestion
		// exactly, and that row is picked even though a longer suggestion that contains it comes
		// first.
		for (int exact = 1; exact >= 0; exact--)
			for (int i = 0; i < list.getChildCount(); i++) {
				String texts = String.join(" ", texts(list.getChildAt(i))).trim();
				if (texts.equals(text) || exact == 0 && texts.contains(text))
					return list.getChildAt(i);
			}
		// The message lists every adapter row, not just the shown ones, to make a mismatch easy to
		// read.
		throw new AssertionError(text + " not shown in " + rows(list));
	}

	/** Taps the shown row or cell whose texts are the text, or else hold it. */
	static void tapRow(View view, String text) {
		AbsListView list = (AbsListView) view;
		View child = shown(list, text);
		// getPositionForView counts header views, and so does the id lookup. The item click
		// listener therefore gets the same position a real tap would, which matters for the header
		// grid in j20.
		int position = list.getPositionForView(child);
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void j14Home() throws Exception {
		// 再上架4件, 猜你喜欢共12件, 分两页
		for (int i = 9; i <= 12; i++) {
			// Copies goods 3 into a new map so the seeded goods stays unchanged. Ids and sales are
			// strings like the store's other values: i = 9 gives sales "19", and i = 12 gives
			// "112".
			Map<String, Object> goods = new java.util.HashMap<>(server.store.find("goods", "goods_id", "3"));
			goods.put("goods_id", i + "");
			goods.put("name", "花王面膜" + i);
			goods.put("sales", "1" + i);
			// With these 4 added to the 8 existing goods there are 12, enough for a second page.
			// By sales the new ones sort 112 > 111 > 110, and 19 comes last, which is why goods 9
			// appears only after scrolling.
			server.store.list("goods").add(goods);
		}
		MainActivity main = main();
		View home = main.findViewById(R.id.fragment_home);
		List<String> head = texts(home);
		assertTrue(head.toString(), head.containsAll(Arrays.asList("新人专享优惠券", "日本馆上新", "限时秒杀")));
		// 轮播图: 划到第一张 (指向商品1) 点开
		ViewPager banner = home.findViewById(R.id.vp_banner);
		// Rounds the current item down to a multiple of four, for example 1002 to 1000. With the
		// banner images repeating in groups of four, this lands on the image tagged 0.
		banner.setCurrentItem(banner.getCurrentItem() / 4 * 4, false);
		AppRun.waitFor(() -> true);
		View shown = null;
		for (int i = 0; i < banner.getChildCount(); i++)
			if (banner.getChildAt(i).getTag().equals(0))
				shown = banner.getChildAt(i);
		// If no child carries tag 0, shown stays null and this call fails the test.
		shown.performClick();
		GoodsActivity goods = next(main);
		assertEquals("1", goods.getIntent().getStringExtra("id"));
		// 秒杀条: 当前场次的秒杀价, 倒计时在走
		String state = text(home, R.id.tv_seckill_state);
		assertTrue(state, state.equals("后结束") || state.equals("后开始"));
		List<String> prices = new ArrayList<>();
		for (Map<String, Object> row : server.store.list("seckill_goods"))
			prices.add("¥" + row.get("event_price"));
		assertTrue(prices.containsAll(texts(home.findViewById(R.id.rv_recyclerview)).subList(0, 1)));
		String second = text(home, R.id.tv_second);
		// Sleeping more than a second before waiting makes the later change in the seconds text
		// show the countdown is running.
		Thread.sleep(1100);
		AppRun.waitFor(() -> !text(home, R.id.tv_second).equals(second));
		// 活动横幅自己轮播
		ViewPager discount = home.findViewById(R.id.vp_banner_discount);
		AppRun.waitFor(() -> discount.getCurrentItem() > 0);
		// 快捷入口: 母婴秀专题
		home.findViewById(R.id.tv_baby).performClick();
		assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("extra"));
		// 全球好货每个品牌一行; 猜你喜欢按销量两个一行, 划到底时第二页接在后面
		ListView list = home.findViewById(R.id.lv_listview);
		// Selecting the last row scrolls to the bottom, which triggers the second page. The
		// lowest-selling goods, 9, marks its arrival.
		list.setSelection(list.getCount() - 1);
		AppRun.waitFor(() -> rows(list).toString().contains("面膜9"));
		String rows = String.join("|", rows(list));
		// Expected order: a section header, one row per brand with three prices each, then the
		// "guess you like" header.
		assertTrue(rows, rows.matches("全球好货\\|¥128.00 ¥168.00 ¥59.00 .*\\|¥198.00 ¥238.00 ¥89.00 .*\\|猜你喜欢\\|.*"));
		assertTrue(rows, rows.matches(".*爱他美奶粉 3段.*花王纸尿裤 L号.*花王纸尿裤 M号.*XL号.*蒸汽面膜.*面膜12.*面膜11.*面膜10.*箱装.*口红 .*豆沙色.*面膜9.*"));
		// The home response is expected to be cached in preferences under "home".
		assertTrue(DataUtils.getInstance().loadPreferences("home").contains("花王"));
	}

	@Test
	public void j15Categories() {
		MainActivity main = main();
		tap(main, R.id.rb_sort);
		View sort = main.findViewById(R.id.fragment_sort);
		// Nine hot subcategories mark the sort tab as loaded.
		AppRun.waitFor(() -> rows(sort.findViewById(R.id.gv_sort_goods)).size() == 9);
		assertEquals(Arrays.asList("热门分类", "母婴", "美妆", "保健品", "家具", "美食", "名品包袋", "生鲜"), rows(sort.findViewById(R.id.lv_index)));
		// 热门: 子分类按销量
		assertEquals(Arrays.asList("奶粉", "纸尿裤", "面膜", "口红", "零食", "维生素", "水果", "收纳", "女包"), rows(sort.findViewById(R.id.gv_sort_goods)));
		tapRow(sort.findViewById(R.id.lv_index), "美妆");
		AppRun.waitFor(() -> rows(sort.findViewById(R.id.gv_sort_goods)).size() == 2);
		assertEquals(Arrays.asList("面膜", "口红"), rows(sort.findViewById(R.id.gv_sort_goods)));
		assertEquals(Arrays.asList("花王", "爱他美"), rows(sort.findViewById(R.id.gv_sort_brand)));
		// 本类的广告 (爱他美) 点开品牌页
		ViewPager banner = sort.findViewById(R.id.vp_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The size is checked right after the first display, with no extra layout pass.
		assertEquals(banner.getWidth(), banner.getHeight()); // 广告按宽高比1:1, 首次显示即是
		banner.getChildAt(0).performClick();
		BrandActivity brand = next(main);
		assertEquals("2", brand.getIntent().getStringExtra("extra"));
		// 子分类 口红 打开搜索结果
		tapRow(sort.findViewById(R.id.gv_sort_goods), "口红");
		SearchResultActivity result = next(main);
		View grid = result.findViewById(R.id.gv_gridview);
		AppRun.waitFor(() -> rows(grid).size() == 2);
		assertTrue(rows(grid).toString(), rows(grid).get(0).contains("澳洲润唇口红") && rows(grid).get(1).contains("豆沙色"));
	}

	@Test
	public void j16Search() {
		MainActivity main = main();
		tap(main, R.id.tv_search);
		SearchActivity search = next(main);
		AppRun.waitFor(() -> texts(search.findViewById(R.id.ftl_search_hot)).size() > 0);
		assertEquals(Arrays.asList("爱他美", "奶粉", "花王", "纸尿裤"), texts(search.findViewById(R.id.ftl_search_hot)).subList(0, 4));
		((TextView) search.findViewById(R.id.et_search)).setText("花王");
		// Lets 500 ms pass after typing before waiting for suggestions to show.
		AppRun.idleFor(500);
		ListView suggest = search.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> suggest.getVisibility() == View.VISIBLE && rows(suggest).size() > 0);
		assertEquals(Arrays.asList("花王纸尿裤 L号", "花王", "花王蒸汽面膜", "花王纸尿裤 M号", "花王纸尿裤 L号 箱装", "花王纸尿裤 XL号"), rows(suggest));
		tapRow(suggest, "花王");
		// Tapping a suggestion stores that word as the search history.
		assertEquals("花王", DataUtils.getInstance().loadPreferences("history"));
		SearchResultActivity result = next(search);
		View grid2 = result.findViewById(R.id.gv_gridview);
		AppRun.waitFor(() -> rows(grid2).size() == 5);
		// 按价格升序, 再降序
		tap(result, R.id.ll_price);
		// The first tap on price sorts ascending, so the cheapest goods at 59.00 comes first. The
		// second tap reverses the order and puts the case pack first.
		AppRun.waitFor(() -> rows(grid2).get(0).contains("面膜"));
		assertTrue(String.join("|", rows(grid2)).matches(".*59.00.*\\|.*118.00.*\\|.*128.00.*\\|.*138.00.*\\|.*359.00.*"));
		tap(result, R.id.ll_price);
		AppRun.waitFor(() -> rows(grid2).get(0).contains("箱装"));
		// 筛选: 分类 纸尿裤
		tap(result, R.id.ll_sort);
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View box = popup.getContentView();
		View tags = box.findViewById(R.id.gv_gridview);
		assertEquals(Arrays.asList("纸尿裤", "面膜"), rows(tags));
		// Checks the first filter tag by clicking its checkbox in a freshly built row, then
		// applies the filter. Four of the five results are left.
		row(tags, 0).findViewById(R.id.cb_tag).performClick();
		box.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> rows(grid2).size() == 4);
		assertTrue(String.join("|", rows(grid2)).matches(".*箱装.*\\|.*XL号.*\\|.*L号.*\\|.*M号.*"));
		// The keyword's times counter becomes "1", so the search was counted once.
		assertEquals("1", server.store.find("keywords", "keyword", "花王").get("times"));
		// 列表模式: 同样的结果
		tap(result, R.id.iv_mode);
		View list = result.findViewById(R.id.fragment_search_result_list).findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(list).size() == 4);
		for (int i = 0; i < 4; i++)
			assertTrue(rows(grid2).get(i).endsWith(rows(list).get(i)));
		// 没有匹配的词: 上一个词的建议不留
		((TextView) search.findViewById(R.id.et_search)).setText("润唇");
		AppRun.idleFor(500);
		AppRun.waitFor(() -> rows(suggest).contains("澳洲润唇口红"));
		((TextView) search.findViewById(R.id.et_search)).setText("巧克力");
		AppRun.idleFor(500);
		AppRun.waitFor(() -> rows(suggest).isEmpty());
	}

	/** Opens the goods page of a "guess you like" cell on the home tab. */
	static GoodsActivity goods(MainActivity main, int row, int cell) {
		View list = main.findViewById(R.id.fragment_home).findViewById(R.id.lv_listview);
		row(list, row).findViewById(cell).performClick();
		GoodsActivity goods = next(main);
		AppRun.waitFor(() -> text(goods, R.id.tv_price).startsWith("￥"));
		return goods;
	}

	@Test
	public void j17GoodsPage() {
		MainActivity main = main();
		// Row 4 holds the first pair of "guess you like" goods, and its second cell is the L-size
		// diaper with goods id 1.
		GoodsActivity goods = goods(main, 4, R.id.ll_goods2);
		View page = goods.findViewById(R.id.fragment_goods);
		assertEquals("￥128.00", text(page, R.id.tv_price));
		assertTrue(text(page, R.id.tv_goods_name).endsWith("花王纸尿裤 L号"));
		assertEquals("评价(3)", text(page, R.id.tv_comment_num));
		assertEquals("已选:    1件  L  单包  ", text(page, R.id.tv_select));
		// 可领的券: 本店、全场、母婴类; 不含美妆类和过期的
		tap(goods, R.id.ll_coupon_get);
		Dialog coupons = ShadowDialog.getLatestDialog();
		// Expects three coupons: the shop's, the store-wide one and the baby-category one.
		assertEquals(3, rows(coupons.findViewById(R.id.lv_listview)).size());
		assertTrue(rows(coupons.findViewById(R.id.lv_listview)).toString().matches(".*自营旗舰店券.*全场通用券.*母婴品类券.*"));
		coupons.dismiss();
		// 大图
		ViewPager banner = page.findViewById(R.id.vp_banner);
		banner.getChildAt(0).performClick();
		ImageActivity image = next(goods);
		assertEquals("1/2", text(image, R.id.tv_index));
		// 评价页: 全部3条新的在前, 差评1条
		tap(goods, R.id.tv_title_right);
		View comment = goods.findViewById(R.id.fragment_comment);
		AppRun.waitFor(() -> rows(comment.findViewById(R.id.lv_listview)).size() == 3);
		assertTrue(rows(comment.findViewById(R.id.lv_listview)).toString().matches(".*物流太慢了.*还行.*很柔软.*"));
		assertEquals("1", text(comment, R.id.tv_comment_bad_num));
		comment.findViewById(R.id.ll_comment_bad).performClick();
		AppRun.waitFor(() -> rows(comment.findViewById(R.id.lv_listview)).size() == 1);
		assertTrue(rows(comment.findViewById(R.id.lv_listview)).get(0).contains("物流太慢了"));
		// 详情页: 图文与规格网页
		tap(goods, R.id.tv_title);
		WebView web = goods.findViewById(R.id.wv_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/Goods/goodsContentForApp/goods_id/1"));
		tap(goods, R.id.tv_goods_params);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/Goods/goodsSpecForApp/goods_id/1"));
		// 选规格: M号 价格变为118, XL号无货不可选; 确定后页面换成M号
		tap(goods, R.id.tv_title_left);
		tap(goods, R.id.ll_select);
		Dialog select = ShadowDialog.getLatestDialog();
		ListView attrs = select.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> attrs.getChildCount() > 0);
		ViewGroup sizes = attrs.getChildAt(0).findViewById(R.id.ftl_tag);
		// Tag 0 is size M, which changes the amount to 118.00. Tag 2 is the sold-out XL, and
		// clicking it leaves the amount at 118.00.
		sizes.getChildAt(0).performClick();
		assertEquals("¥118.00", text(select.getWindow().getDecorView(), R.id.tv_amount));
		sizes.getChildAt(2).performClick();
		assertEquals("¥118.00", text(select.getWindow().getDecorView(), R.id.tv_amount));
		select.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> text(page, R.id.tv_price).equals("￥118.00"));
		assertEquals("已选:    1件  M  单包  ", text(page, R.id.tv_select));
		assertTrue(text(page, R.id.tv_goods_name).endsWith("花王纸尿裤 M号"));
		// 推荐里的口红 (直邮店, 未满包邮): 运费按送至省份
		View list = page.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(list).toString().contains("口红"));
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains("澳洲润唇口红 ¥89.00"))
				row(list, i).findViewById(rows.get(i).startsWith("保税 澳洲润唇口红 ¥") ? R.id.ll_goods1 : R.id.ll_goods2).performClick();
		GoodsActivity lipstick = next(goods);
		AppRun.waitFor(() -> text(lipstick, R.id.tv_price).equals("￥89.00"));
		assertEquals("运费:    ￥6起", text(lipstick, R.id.tv_freight));
		tap(lipstick, R.id.ll_address);
		// Confirming the address dialog with its current selection changes the province, which
		// raises the freight from 6 to 8.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> text(lipstick, R.id.tv_freight).equals("运费:    ￥8起"));
		assertEquals("送至:    广东省,广州市,天河区", text(lipstick, R.id.tv_address));
		// 售罄的 XL号 换选 L号: 页面换成 L号, 又可购买与加购
		GoodsActivity xl = goods(main, 5, R.id.ll_goods2);
		assertEquals("库存不足", text(xl, R.id.tv_apply));
		tap(xl, R.id.ll_select);
		Dialog pick = ShadowDialog.getLatestDialog();
		ListView specs = pick.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> specs.getChildCount() > 0);
		((ViewGroup) specs.getChildAt(0).findViewById(R.id.ftl_tag)).getChildAt(1).performClick();
		pick.findViewById(R.id.tv_apply).performClick();
		AppRun.waitFor(() -> text(xl, R.id.tv_price).equals("￥128.00"));
		assertEquals("立即购买", text(xl, R.id.tv_apply));
		assertTrue(xl.findViewById(R.id.tv_apply).isClickable() && xl.findViewById(R.id.tv_join_cart).isClickable());
	}

	@Test
	public void j18Follows() {
		AppRun.loginAs("1");
		MainActivity main = main();
		GoodsActivity goods = goods(main, 4, R.id.ll_goods2);
		tap(goods, R.id.tv_concern);
		AppRun.waitFor(() -> text(goods, R.id.tv_concern).equals("已收藏"));
		goods.findViewById(R.id.tv_join_brand).performClick();
		BrandActivity brand = next(goods);
		AppRun.waitFor(() -> text(brand, R.id.tv_name).equals("花王"));
		tap(brand, R.id.tv_concern);
		AppRun.waitFor(() -> text(brand, R.id.tv_concern).equals("已关注"));
		goods.findViewById(R.id.tv_shop).performClick();
		ShopActivity shop = next(goods);
		AppRun.waitFor(() -> text(shop, R.id.tv_title).equals("自营旗舰店"));
		tap(shop, R.id.tv_home);
		shown(shop.findViewById(R.id.lv_listview), "关注").findViewById(R.id.tv_concern).performClick();
		AppRun.waitFor(() -> text(shown(shop.findViewById(R.id.lv_listview), "关注"), R.id.tv_concern).equals("已关注"));
		// Three favorites: the goods, the brand and the shop followed above.
		assertEquals(3, server.store.list("favorites").size());
		// 我的 -> 关注的商品、店铺、品牌
		tap(main, R.id.rl_mine);
		View mine = main.findViewById(R.id.fragment_mine);
		AppRun.waitFor(() -> texts(mine).contains("小明"));
		mine.findViewById(R.id.ll_concern_goods).performClick();
		ConcernActivity concern = next(main);
		View grid = concern.findViewById(R.id.fragment_concern_product).findViewById(R.id.gv_gridview);
		AppRun.waitFor(() -> rows(grid).size() == 1);
		assertTrue(rows(grid).get(0).contains("花王纸尿裤 L号"));
		tap(concern, R.id.tv_title);
		View shops = concern.findViewById(R.id.fragment_concern_shop).findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(shops).size() == 1);
		assertEquals("自营旗舰店 1人关注", rows(shops).get(0));
		tap(concern, R.id.tv_title_right);
		View brands = concern.findViewById(R.id.fragment_concern_brand).findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(brands).size() == 1);
		assertTrue(rows(brands).get(0).contains("花王"));
		// 长按取消关注商品
		tap(concern, R.id.tv_title_left);
		AbsListView cells = (AbsListView) grid;
		AppRun.waitFor(() -> cells.getChildCount() > 0);
		// Calls the long-click listener directly with the first cell at position 0. Confirming
		// removes the only followed goods, leaving 2 favorites.
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> rows(grid).isEmpty());
		assertEquals(2, server.store.list("favorites").size());
	}

	@Test
	public void j19History() {
		AppRun.loginAs("1");
		MainActivity main = main();
		// Opens and closes both goods of row 4 in turn, so two browse records exist: milk powder
		// first, then L.
		goods(main, 4, R.id.ll_goods1).finish();
		goods(main, 4, R.id.ll_goods2).finish();
		tap(main, R.id.rl_mine);
		View mine = main.findViewById(R.id.fragment_mine);
		AppRun.waitFor(() -> texts(mine).contains("小明"));
		mine.findViewById(R.id.rl_my_mark).performClick();
		MarkActivity mark = next(main);
		View list = mark.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(list).size() == 2);
		String today = java.time.LocalDate.now().toString();
		// Newest first: the L goods, opened last, comes before the milk powder. Dates follow
		// LocalDate.now() in the JVM's default zone.
		assertEquals(Arrays.asList("花王纸尿裤 L号 ¥128.00 " + today, "爱他美奶粉 3段 ¥198.00 " + today), rows(list));
		tapRow(list, "爱他美");
		// The milk powder row opens goods id 2.
		assertEquals("2", shadowOf(mark).getNextStartedActivity().getStringExtra("id"));
		AbsListView rowsView = (AbsListView) list;
		// Long-press on position 0 deletes the newest record, the L goods, so only goods_id 2 is
		// left.
		rowsView.getOnItemLongClickListener().onItemLongClick(rowsView, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> rows(list).size() == 1);
		assertEquals(1, server.store.list("records").size());
		assertEquals("2", server.store.list("records").get(0).get("goods_id"));
	}

	@Test
	public void j20Brand() {
		MainActivity main = main();
		tap(main, R.id.rb_sort);
		View sort = main.findViewById(R.id.fragment_sort);
		AppRun.waitFor(() -> rows(sort.findViewById(R.id.gv_sort_brand)).size() == 2);
		tapRow(sort.findViewById(R.id.gv_sort_brand), "花王");
		BrandActivity brand = next(main);
		View grid = brand.findViewById(R.id.gv_gridview);
		AppRun.waitFor(() -> rows(grid).size() == 5);
		assertEquals("花王", text(brand, R.id.tv_title));
		assertEquals("商品5件", text(brand, R.id.tv_goods_num));
		assertEquals("JP日本", text(brand, R.id.tv_country));
		tap(brand, R.id.tv_sales);
		// Sorting by sales puts M second. Sorting by price then puts the mask first, with M 118
		// before L 128.
		AppRun.waitFor(() -> rows(grid).get(1).contains("M号"));
		assertTrue(String.join("|", rows(grid)).matches(".*L号.*\\|.*M号.*\\|.*XL号.*\\|.*蒸汽面膜.*\\|.*箱装.*"));
		tap(brand, R.id.ll_price);
		AppRun.waitFor(() -> rows(grid).get(0).contains("蒸汽面膜"));
		assertTrue(String.join("|", rows(grid)).matches(".*面膜.*\\|.*M号.*\\|.*L号 .*\\|.*XL号.*\\|.*箱装.*"));
		// 带头部的网格: 点到哪件开哪件
		tapRow(grid, "XL号");
		// The grid has a header, and tapping XL must still open its own goods, id 7.
		assertEquals("7", shadowOf(brand).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void j21Shop() {
		MainActivity main = main();
		GoodsActivity goods = goods(main, 4, R.id.ll_goods2);
		goods.findViewById(R.id.tv_shop).performClick();
		ShopActivity shop = next(goods);
		View list = shop.findViewById(R.id.lv_listview);
		AppRun.waitFor(() -> rows(list).size() == 3);
		assertEquals("自营旗舰店", text(shop, R.id.tv_title));
		assertTrue(String.join("|", rows(list)).matches(".*L号.*面膜.*\\|.*M号.*箱装.*\\|.*XL号.*"));
		tap(shop, R.id.tv_sales);
		AppRun.waitFor(() -> rows(list).get(0).contains("M号"));
		tap(shop, R.id.tv_home);
		AppRun.waitFor(() -> true);
		assertTrue(String.join("|", texts(list)).matches(".*关注.*\\|母婴.*L号.*M号.*\\|美妆.*面膜.*"));
		// 店内分类 -> 纸尿裤
		tap(shop, R.id.tv_sort);
		Activity sorts = next(shop);
		android.widget.ExpandableListView groups = sorts.findViewById(R.id.elv_expandablelistview);
		// Two groups before expansion. Expanding group 0 adds its child rows, so rows lists the
		// children right after their group.
		AppRun.waitFor(() -> rows(groups).size() == 2);
		groups.expandGroup(0);
		assertEquals(Arrays.asList("母婴", "全部分类", "纸尿裤", "美妆"), rows(groups));
		tapRow(groups, "纸尿裤");
		Activity classGoods = next(sorts);
		AppRun.waitFor(() -> rows(classGoods.findViewById(R.id.gv_gridview)).size() == 4);
		assertTrue(String.join("|", rows(classGoods.findViewById(R.id.gv_gridview))).matches(".*L号.*\\|.*M号.*\\|.*箱装.*\\|.*XL号.*"));
		// 店内搜索
		TextView search = shop.findViewById(R.id.et_search);
		search.setText("面膜");
		// Sending IME_ACTION_SEARCH to the box starts the search the way the keyboard's search key
		// would.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		Activity found = next(shop);
		AppRun.waitFor(() -> rows(found.findViewById(R.id.gv_gridview)).size() == 1);
		assertTrue(rows(found.findViewById(R.id.gv_gridview)).get(0).contains("花王蒸汽面膜"));
		// 店铺推荐: 有货的按销量
		tap(shop, R.id.tv_recommend);
		Activity recommend = next(shop);
		// Only in-stock goods are recommended, ordered by sales, so the sold-out XL is left out.
		AppRun.waitFor(() -> rows(recommend.findViewById(R.id.gv_gridview)).size() == 3);
		assertTrue(String.join("|", rows(recommend.findViewById(R.id.gv_gridview))).matches(".*L号 .*\\|.*M号.*\\|.*箱装.*"));
	}

	@Test
	public void j22AddToCart() {
		MainActivity main = main();
		View list = main.findViewById(R.id.fragment_home).findViewById(R.id.lv_listview);
		// 未登录: 去登录
		row(list, 4).findViewById(R.id.iv_join_cart1).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.store.list("carts").isEmpty());
		// 登录后: 首页一行里加入爱他美, 搜索结果网格里再加入两次纸尿裤
		AppRun.loginAs("1");
		// The first cell of row 4 is the milk powder. Adding it sets the cart hint to 1.
		row(list, 4).findViewById(R.id.iv_join_cart1).performClick();
		AppRun.waitFor(() -> "商品已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		AppRun.waitFor(() -> text(main, R.id.tv_cart_hint).equals("1"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_cart_hint).getVisibility());
		tap(main, R.id.tv_search);
		SearchActivity search = next(main);
		((TextView) search.findViewById(R.id.et_search)).setText("纸尿裤");
		tap(search, R.id.tv_search);
		SearchResultActivity result = next(search);
		View grid = result.findViewById(R.id.gv_gridview);
		AppRun.waitFor(() -> rows(grid).size() == 4);
		// Adds the M diaper twice from the same shown cell.
		for (int i = 0; i < 2; i++)
			shown(grid, "M号").findViewById(R.id.iv_join_cart).performClick();
		// The hint shows total quantity: 1 milk powder plus 2 M diapers gives 3. The store keeps 2
		// cart rows, and the M goods, id 5, has goods_num 2.
		AppRun.waitFor(() -> text(main, R.id.tv_cart_hint).equals("3"));
		assertEquals(2, server.store.list("carts").size());
		assertEquals("2", server.store.find("carts", "goods_id", "5").get("goods_num"));
	}
}
