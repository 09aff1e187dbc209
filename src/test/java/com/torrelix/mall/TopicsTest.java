/*
 * Drives the topic, discover, seckill, coupon and link-routing journeys under Robolectric. Each
 * starts from the screen AppRun.home returns, against the MallServer that setUp gets before every
 * test. Tests first seed or edit rows in server.store, then tap through the screens. They run the
 * main looper with AppRun.waitFor until the expected texts show, and they check the intent each
 * tap starts. The static helpers here are shared: TopicsRulesTest imports shown and waitShown.
 * page() reads the server field, so it is an instance method.
 */
package com.torrelix.mall;

import static com.torrelix.mall.AppRun.find;
import static com.torrelix.mall.AppRun.home;
import static com.torrelix.mall.AppRun.next;
import static com.torrelix.mall.AppRun.open;
import static com.torrelix.mall.AppRun.row;
import static com.torrelix.mall.AppRun.started;
import static com.torrelix.mall.AppRun.tap;
import static com.torrelix.mall.AppRun.tapView;
import static com.torrelix.mall.AppRun.texts;
import static com.torrelix.mall.AppRun.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.torrelix.mall.activity.ActivePageActivity;
import com.torrelix.mall.activity.ActivityActivity;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.activity.CardBillDetailsActivity;
import com.torrelix.mall.activity.CountryActivity;
import com.torrelix.mall.activity.CouponActivity;
import com.torrelix.mall.activity.CouponGetActivity;
import com.torrelix.mall.activity.FindDetailActivity;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.LogisticsActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.SearchResultActivity;
import com.torrelix.mall.activity.SecKillActivity;
import com.torrelix.mall.activity.SecKillBrandActivity;
import com.torrelix.mall.activity.SecKillRemindActivity;
import com.torrelix.mall.activity.ShopActivity;
import com.torrelix.mall.activity.ShopGoodsActivity;
import com.torrelix.mall.activity.TemplateStyle1Activity;
import com.torrelix.mall.activity.ThemeActivity;
import com.torrelix.mall.stub.MallServer;
import com.torrelix.mall.utils.RemindUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J23-J35: topic pages, discover, seckill, coupons and link routing, each from its real start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TopicsTest {

	/**
	 * Set in setUp. Its store holds the rows the replacement serves, so edits made before a screen
	 * requests them change what that screen shows.
	 */
	private MallServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	/** Runs the main looper until the app has started a screen (a reply came). */
	static void waitStarted(Activity a) {
		AppRun.waitFor(() -> {
			Intent next = shadowOf(a).peekNextStartedActivity();
			// peekNextStartedActivity only looks at the head of the queue. An intent naming no
			// component is popped, so it cannot stay in front of the explicit start being waited
			// for.
			if (next != null && next.getComponent() == null)
				shadowOf(a).getNextStartedActivity();
			return next != null && next.getComponent() != null;
		});
	}

	/**
	 * Takes the intent AppRun.started returns and checks its target class. When key is given, the
	 * extra is compared through String.valueOf, so an int extra 2 matches the expected "2".
	 */
	static void assertStarted(Activity from, Class<?> screen, String key, String value) {
		Intent intent = started(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		if (key != null)
			assertEquals(value, String.valueOf(intent.getExtras().get(key)));
	}

	/**
	 * Joins every text AppRun.texts collects with "|", so a single contains check can look for any
	 * text on the screen.
	 */
	static String shown(Activity a) {
		return String.join("|", texts(a));
	}

	/**
	 * Matches substrings of the joined text. For example, "花王" is already satisfied by "花王纸尿裤 L号".
	 */
	static void waitShown(Activity a, String... texts) {
		AppRun.waitFor(() -> {
			String s = shown(a);
			for (String t : texts)
				if (!s.contains(t))
					return false;
			return true;
		});
	}

	/** Swipes the home banner pager to banner {@code index} and taps it. */
	static void tapBanner(MainActivity main, int index, int count) {
		ViewPager pager = main.findViewById(R.id.vp_banner);
		AppRun.waitFor(() -> pager.getChildCount() > 0); // 首页的回复已到
		// Pager positions can run past count, so the current item is rounded down to a multiple of
		// count and index is added. With count 4, current 9 and index 2, this gives 8 + 2 = 10.
		// Passing false jumps without a scroll animation.
		pager.setCurrentItem(pager.getCurrentItem() / count * count + index, false); // 轮播会自己翻页
		AppRun.waitFor(() -> true);
		// The pager also keeps neighbouring pages as children, so the child to tap is found by its
		// tag, which holds the banner index.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getTag().equals(index)) {
				pager.getChildAt(i).performClick();
				return;
			}
		// Reached when no attached child carries that index after the jump.
		throw new AssertionError("banner " + index + " not shown");
	}

	/** Simulates the web page finishing its load, as the WebView reports it. */
	static WebView pageLoaded(Activity a) {
		WebView web = a.findViewById(R.id.wv_webview);
		// Runs the success callbacks on the WebView's client, so the activity's page-loaded
		// handling runs as it would after a real load.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		return web;
	}

	/** The page the WebView was told to load, fetched from the replacement. */
	String page(WebView web) throws Exception {
		// Keeps only the path and raw query of the URL the WebView last loaded and asks the local
		// replacement for them. A page addressed to the public host is therefore read from the
		// server.
		URI uri = URI.create(shadowOf(web).getLastLoadedUrl());
		try (InputStream in = new URL(server.base() + uri.getRawPath() + "?" + uri.getRawQuery()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the page's javascript call to the app (app.jump / app.addCart) with its argument. */
	static void js(WebView web, String method, String arg) throws Exception {
		// Gets the object the page registered as "app" and calls its one-String method by
		// reflection. setAccessible lets invoke work even when that object's class is not public.
		Object app = shadowOf(web).getJavascriptInterface("app");
		Method m = app.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(app, arg);
	}

	/**
	 * Returns group 1 of the first match and fails with the regex as the message when nothing
	 * matches, so each pattern needs one capture group.
	 */
	static String group(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@Test
	public void j23ThemeArea() {
		MainActivity main = home();
		Activity theme = open(main, main.findViewById(R.id.tv_baby));
		waitShown(theme, "纸尿裤", "爱他美奶粉 3段");
		String s = shown(theme);
		assertTrue(s, s.contains("母婴用品") && s.contains("奶粉") && s.contains("花王纸尿裤 M号"));
		// The baby theme lists only its own category, so makeup goods such as lipstick must not
		// appear.
		assertFalse(s.contains("口红"));
		tap(theme, "纸尿裤");
		assertStarted(theme, SearchResultActivity.class, "class_id", "12");
		// 其余快捷入口各开其专题 (专题 id 即顶级分类 id)
		int[] shortcuts = {R.id.tv_healthcare, R.id.tv_makeup, R.id.tv_furnishings, R.id.tv_food, R.id.tv_bag, R.id.tv_fresh};
		String[] subs = {"维生素", "面膜", "收纳", "零食", "女包", "水果"};
		Activity page = null;
		// After the loop, page is the last shortcut opened (fresh food), and the in-topic search
		// below runs on it.
		for (int i = 0; i < shortcuts.length; i++)
			waitShown(page = open(main, main.findViewById(shortcuts[i])), subs[i]);
		// 专题页内搜索只找本专题的: 生鲜里的"澳洲"只有车厘子
		TextView search = page.findViewById(R.id.et_search);
		search.setText("澳洲");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search starts a result screen; next follows that intent into it.
		Activity result = next(page);
		waitShown(result, "澳洲车厘子 2斤装");
		assertFalse(shown(result).contains("口红"));
	}

	@Test
	public void j24SpecialSaleAndTemplate() {
		MainActivity main = home();
		Activity sale = open(main, main.findViewById(R.id.tv_special_sale));
		waitShown(sale, "全部", "美妆", "花王纸尿裤 L号", "澳洲润唇口红");
		tap(sale, "美妆");
		// Choosing 美妆 reloads the list, and waiting for the nappies to vanish shows the reload
		// landed before the makeup goods are checked.
		AppRun.waitFor(() -> !shown(sale).contains("花王纸尿裤 L号"));
		assertTrue(shown(sale).contains("花王蒸汽面膜"));

		// Banner 2 of the 4 home banners opens the template page.
		tapBanner(main, 2, 4);
		Activity template = next(main);
		waitShown(template, "七夕礼遇", "花王纸尿裤 L号", "澳洲润唇口红 豆沙色");
		assertFalse(shown(template).contains("爱他美奶粉"));
		tap(template, "母婴");
		AppRun.waitFor(() -> !shown(template).contains("口红"));
		assertTrue(shown(template).contains("花王纸尿裤 L号"));
		template.findViewById(R.id.iv_logo).performClick();
		assertStarted(template, CouponGetActivity.class, null, null);
	}

	@Test
	public void j25CrossBorder() {
		MainActivity main = home();
		Activity cross = open(main, main.findViewById(R.id.tv_cross));
		waitShown(cross, "爱他美奶粉 3段", "花王纸尿裤 L号");
		AdapterView<?> brands = cross.findViewById(R.id.gv_index);
		// The page must show two brand cells before the second is tapped; it opens brand 2.
		AppRun.waitFor(() -> brands.getChildCount() == 2);
		tapView(brands.getChildAt(1));
		assertStarted(cross, BrandActivity.class, "extra", "2");
	}

	@Test
	public void j26CountryPavilions() {
		MainActivity main = home();
		Activity country = open(main, main.findViewById(R.id.tv_country));
		waitShown(country, "日本馆", "澳洲馆");
		tap(country, "澳洲馆");
		// Lets the main looper apply the switch to the Australian pavilion before the grid count
		// is read.
		AppRun.waitFor(() -> true);
		AdapterView<?> brands = country.findViewById(R.id.gv_gridview);
		// The pavilion has one brand. The checks below cover three links: the cell opens brand 2,
		// the logo searches country 2, and the first advert opens goods 2.
		assertEquals(1, brands.getCount());
		tapView(brands.getChildAt(0));
		assertStarted(country, BrandActivity.class, "extra", "2");
		country.findViewById(R.id.iv_logo).performClick();
		assertStarted(country, SearchResultActivity.class, "country_id", "2");
		country.findViewById(R.id.iv_adv1).performClick();
		assertStarted(country, GoodsActivity.class, "id", "2");
	}

	@Test
	public void j27Bonded() {
		MainActivity main = home();
		Activity border = open(main, main.findViewById(R.id.tv_border));
		waitShown(border, "全场最低59元起", "花王纸尿裤 L号", "花王纸尿裤 M号");
		// Each tap is followed by one check: the brand banner opens brand 1, the self-run image
		// opens shop 1, and the second image opens goods 5.
		tap(border, "全场最低59元起");
		assertStarted(border, BrandActivity.class, "extra", "1");
		border.findViewById(R.id.iv_self).performClick();
		assertStarted(border, ShopActivity.class, "extra", "1");
		border.findViewById(R.id.iv_image2).performClick();
		assertStarted(border, GoodsActivity.class, "id", "5");
	}

	@Test
	public void j28Flagship() {
		MainActivity main = home();
		Activity flagship = open(main, main.findViewById(R.id.tv_flagship));
		waitShown(flagship, "全场最低59元起", "全场最低89元起", "爱他美奶粉 3段", "花王", "爱他美");
		tap(flagship, "爱他美");
		assertStarted(flagship, BrandActivity.class, "extra", "2");
	}

	@Test
	public void j29DirectMail() {
		MainActivity main = home();
		Activity direct = open(main, main.findViewById(R.id.tv_direct_post));
		waitShown(direct, "母婴", "/奶粉", "美妆", "/口红", "澳洲润唇口红 豆沙色");
		// Direct mail lists per category, and no 花王 goods appear on it.
		assertFalse(shown(direct).contains("花王"));
		tap(direct, "爱他美奶粉 3段");
		assertStarted(direct, GoodsActivity.class, "id", "2");
	}

	@Test
	public void j30PromotionAndWebPage() throws Exception {
		for (int i = 14; i <= 20; i++) { // 自营店再上 7 件, 共 12 件
			// Each copy of goods 3 is a new LinkedHashMap, so the ids 14 to 20 and the sales
			// values can be changed without touching the original row.
			Map<String, Object> goods = new LinkedHashMap<>(server.store.find("goods", "goods_id", "3"));
			goods.put("goods_id", i + "");
			goods.put("sales", i + "");
			server.store.list("goods").add(goods);
		}
		AppRun.loginAs("1");
		MainActivity main = home();
		tapBanner(main, 3, 4);
		Activity web = next(main);
		assertTrue(web instanceof ActivePageActivity);
		WebView view = pageLoaded(web);
		// The JavaScript arguments below are cut out of this html, the same page the WebView was
		// told to load.
		String html = page(view);
		// 站外链接交给浏览器, 不在本页打开
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.other.example/");
		assertEquals("https://www.other.example/", shadowOf(web).getNextStartedActivity().getDataString());
		// Handing the outside link to the browser leaves the WebView's last loaded URL on the mall
		// host.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://m.mall.example/"));
		// Takes the goods id from the first app.addCart('…') in the page and calls the bridge as
		// the page would; one cart row must result.
		js(view, "addCart", group(html, "app.addCart\\('(\\d+)'\\)"));
		waitToast("商品已加入购物车");
		assertEquals(1, server.store.list("carts").size());
		// The jump argument is the one on the link whose text is 全部活动商品.
		js(view, "jump", group(html, "app.jump\\('([^']+)'\\)\">全部活动商品"));
		// The jump starts its screen only after a reply arrives, so wait for an intent that names
		// a component.
		waitStarted(web);
		Activity promotion = next(web);
		assertTrue(promotion instanceof ActivityActivity);
		waitShown(promotion, "满199减20", "花王纸尿裤 L号", "花王蒸汽面膜");
		// The promotion lists this shop's goods only, and the ActivityActivity grid shows all 12
		// without paging.
		assertFalse(shown(promotion).contains("爱他美"));
		// 不分页: 本店 12 件全列出
		AppRun.waitFor(() -> ((WrapperListAdapter) ((GridView) promotion.findViewById(R.id.gv_gridview)).getAdapter()).getWrappedAdapter().getCount() == 12);
	}

	@Test
	public void j31Discover() {
		MainActivity main = home();
		main.findViewById(R.id.rl_find).performClick();
		waitShown(main, "秋冬唇部护理", "澳洲奶粉怎么选", "新手妈妈纸尿裤挑选指南");
		String s = shown(main);
		// Order check: the lip-care article is listed above the nappy guide.
		assertTrue(s.indexOf("秋冬唇部护理") < s.indexOf("新手妈妈纸尿裤挑选指南"));
		Activity detail = open(main, "澳洲奶粉怎么选");
		assertTrue(detail instanceof FindDetailActivity);
		pageLoaded(detail);
		// The detail page loads article 2, the one tapped.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.wv_webview)).getLastLoadedUrl().endsWith("id=2"));
		tap(main, "品牌");
		waitShown(main, "花王", "爱他美");
		tap(main, "爱他美");
		assertStarted(main, BrandActivity.class, "extra", "2");
	}

	@Test
	public void j32Seckill() {
		MainActivity main = home();
		Activity seckill = open(main, main.findViewById(R.id.tv_compare));
		AppRun.waitFor(() -> ((AdapterView<?>) seckill.findViewById(R.id.lv_listview)).getCount() > 1
				&& seckill.findViewById(R.id.iv_banner).hasOnClickListeners()); // 列表与横幅各有其请求
		assertEquals(null, shadowOf(seckill).peekNextStartedActivity()); // 横幅只在点击时打开
		seckill.findViewById(R.id.iv_banner).performClick();
		// The banner opens the seckill screen with index 1.
		assertStarted(seckill, SecKillActivity.class, "index", "1");
		// 第二场总是即将开始: 列表换成该场的商品
		String start = ((TextView) seckill.findViewById(R.id.tv_seckill_time2)).getText().toString();
		// The second slot's start-time label is the key used to look up its goods in the store.
		List<String> goods = slotGoods(start);
		seckill.findViewById(R.id.ll_seckill_time2).performClick();
		waitShown(seckill, goods.toArray(new String[0]));
		waitShown(seckill, "活动还未开始，请耐心等待"); // 场次状态随另一个回复 (Seckill/index) 而来
		View first = row(seckill, goods.get(0));
		// Tapping remind on a slot that has not begun switches the button to 取消提醒 and stores one
		// reminder in RemindUtils.
		tapView(first.findViewById(R.id.tv_apply));
		AppRun.waitFor(() -> true);
		assertEquals("取消提醒", ((TextView) row(seckill, goods.get(0)).findViewById(R.id.tv_apply)).getText());
		assertEquals(1, RemindUtils.getInstance().getRemindList().size());

		seckill.findViewById(R.id.tv_extend).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_seckill_remind).performClick();
		// The reminder list is opened from its intent, so its result can be handed back to the
		// seckill page by hand below.
		Intent intent = started(seckill);
		Activity remind = AppRun.follow(intent);
		assertTrue(remind instanceof SecKillRemindActivity);
		waitShown(remind, goods.get(0), start);
		tap(remind, "取消提醒");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		AppRun.waitFor(() -> true);
		assertEquals(0, RemindUtils.getInstance().getRemindList().size());
		assertFalse(shown(remind).contains(goods.get(0)));
		// Delivers the reminder list's result to the seckill page, which must then show 提醒我 again
		// for the cancelled goods.
		shadowOf(seckill).receiveResult(intent, Activity.RESULT_OK, remind.getIntent());
		AppRun.waitFor(() -> true);
		assertEquals("提醒我", ((TextView) row(seckill, goods.get(0)).findViewById(R.id.tv_apply)).getText());

		// 品牌秒杀: 品牌块 -> 该品牌的秒杀商品, 横幅打开品牌页
		seckill.findViewById(R.id.ll_seckill_brand).performClick();
		View brandTab = seckill.findViewById(R.id.fragment_seckill_brand);
		AppRun.waitFor(() -> ((AdapterView<?>) brandTab.findViewById(R.id.lv_listview)).getChildCount() > 2);
		// Opens the brand seckill page from the image of child 1 in the brand list, once it has
		// more than two children.
		Activity brand = open(seckill, ((ViewGroup) brandTab.findViewById(R.id.lv_listview)).getChildAt(1).findViewById(R.id.iv_image));
		assertTrue(brand instanceof SecKillBrandActivity);
		waitShown(brand, "花王纸尿裤 M号", "花王纸尿裤 L号 箱装", "花王纸尿裤 L号");
		brand.findViewById(R.id.iv_banner).performClick();
		assertStarted(brand, BrandActivity.class, "extra", "1");
	}

	/** The names of the goods of the seckill slot that starts at the time. */
	private List<String> slotGoods(String start) {
		// Looks up the slot id by start time, then collects the names of the seckill_goods rows
		// with that time_id in store order. goods.get(0) is therefore that slot's first row in the
		// store.
		String time = server.store.find("seckill_times", "start", start).get("id").toString();
		List<String> names = new ArrayList<>();
		for (Map<String, Object> row : server.store.list("seckill_goods"))
			if (time.equals(row.get("time_id")))
				names.add(server.store.find("goods", "goods_id", (String) row.get("goods_id")).get("name").toString());
		return names;
	}

	@Test
	public void j33CouponCentre() {
		MainActivity main = home();
		Activity centre = open(main, main.findViewById(R.id.tv_coupon));
		waitShown(centre, "全部分类", "母婴", "美妆", "自营旗舰店券", "全场通用券", "母婴品类券", "美妆品类券");
		assertFalse(shown(centre).contains("口红尝鲜券"));
		// 未登录: 先登录, 再领已有的券: 服务器说已领过
		tapView(row(centre, "全场通用券").findViewById(R.id.ll_apply));
		// While logged out, the claim starts login. After loginAs, the login result is handed back
		// so the centre continues as user 1.
		Intent login = started(centre);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		AppRun.loginAs("1");
		shadowOf(centre).receiveResult(login, Activity.RESULT_OK, new Intent());
		tapView(row(centre, "全场通用券").findViewById(R.id.ll_apply));
		waitToast("你已领取过该优惠券了");
		// Still three user coupons: the server refused the repeat claim and added none.
		assertEquals(3, server.store.list("user_coupons").size());

		tapView(row(centre, "母婴品类券").findViewById(R.id.ll_apply));
		waitToast("领取成功");
		assertEquals("立即使用", ((TextView) row(centre, "母婴品类券").findViewById(R.id.tv_apply)).getText());
		// A successful claim adds one row, taking the count from 3 to 4.
		assertEquals(4, server.store.list("user_coupons").size());
		tapView(row(centre, "母婴品类券").findViewById(R.id.ll_apply));
		// Once claimed, the same button opens search for the coupon's class, 4.
		assertStarted(centre, SearchResultActivity.class, "class_id", "4");

		// 换分类后重载: 全场券为"立即使用", 回首页
		tap(centre, "美妆");
		AppRun.waitFor(() -> !shown(centre).contains("全场通用券"));
		tap(centre, "全部分类");
		waitShown(centre, "全场通用券");
		tapView(row(centre, "全场通用券").findViewById(R.id.ll_apply));
		Intent back = started(centre);
		// The intent carries jump 16. Handed to onNewIntent after switching to the mine tab, it
		// must leave the home fragment showing.
		assertEquals(16, back.getIntExtra("jump", 0));
		main.findViewById(R.id.rl_mine).performClick();
		// onNewIntent is protected, so it is reached by reflection, as if the intent arrived at
		// the running main screen.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
		AppRun.waitFor(() -> true);
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).isHidden());

		// 商品页领券: 只剩一张的美妆券, 在美妆商品页上 (横幅 -> 品牌页 -> 口红)
		tapBanner(main, 1, 4);
		// Banner 1 leads to the brand page, whose lipstick opens a goods page offering coupons.
		Activity brand = next(main);
		waitShown(brand, "澳洲润唇口红");
		Activity goods = open(brand, "澳洲润唇口红");
		AppRun.waitFor(() -> goods.findViewById(R.id.ll_coupon_get).getVisibility() == View.VISIBLE);
		goods.findViewById(R.id.ll_coupon_get).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		AdapterView<?> list = dialog.findViewById(R.id.lv_listview);
		list.setSelection(list.getCount() - 1); // 划到底
		AppRun.waitFor(() -> find(dialog, "美妆品类券") != null);
		tapView(row(list, "美妆品类券").findViewById(R.id.ll_apply));
		waitToast("领取成功");
		// That claim took the last makeup coupon, so its surplus is now 0.
		assertEquals(0, ((Number) server.store.find("coupons", "id", "4").get("surplus")).intValue());

		// 我的优惠券: 未使用里有刚领的券
		main.findViewById(R.id.rl_mine).performClick();
		// The mine fragment builds its views after the click, so wait for the voucher row to
		// exist.
		AppRun.waitFor(() -> main.findViewById(R.id.rl_voucher) != null);
		Activity mine = open(main, main.findViewById(R.id.rl_voucher));
		waitShown(mine, "母婴满199减20", "美妆满99减10", "全场满100减10");
	}

	@Test
	public void j34MyCoupons() {
		AppRun.loginAs("1");
		MainActivity main = home();
		main.findViewById(R.id.rl_mine).performClick();
		AppRun.waitFor(() -> true);
		Activity coupons = open(main, main.findViewById(R.id.rl_voucher));
		assertTrue(coupons instanceof CouponActivity);
		waitShown(coupons, "全场满100减10", "全场通用");
		// The expired coupon stays off the unused list until 已过期 is chosen.
		assertFalse(shown(coupons).contains("口红满50减5"));
		tap(coupons, "全场满100减10");
		// An unused all-store coupon returns with jump 16, like the one in the coupon centre.
		assertEquals(16, started(coupons).getIntExtra("jump", 0));
		tap(coupons, "已使用");
		waitShown(coupons, "自营店满199减20");
		tap(coupons, "自营店满199减20");
		assertStarted(coupons, ShopActivity.class, "extra", "1");
		tap(coupons, "已过期");
		waitShown(coupons, "口红满50减5", "已到期");
	}

	/** url_type, url_param (key, value pairs), the screen it opens, the extra and its value. */
	private static final Object[][] LINKS = {{"brand", "id", "2", BrandActivity.class, "extra", "2"},
			{"shop", "id", "1", ShopActivity.class, "extra", "1"},
			{"shopclass", "id", "1", "class_id", "12", ShopGoodsActivity.class, "class_id", "12"},
			{"theme", "id", "12", SearchResultActivity.class, "class_id", "12"},
			{"themeCountry", "id", "2", SearchResultActivity.class, "country_id", "2"},
			{"country", CountryActivity.class}, {"goods", "id", "5", GoodsActivity.class, "id", "5"},
			{"themeArea", "id", "59", ThemeActivity.class, "extra", "59"}, {"find", "id", "3", FindDetailActivity.class, "extra", "3"},
			{"coupon", CouponGetActivity.class}, {"activity", "id", "1", ActivityActivity.class, "extra", "1"},
			{"seckill", SecKillActivity.class}, {"seckillBrand", SecKillActivity.class, "index", "1"},
			{"activityPage", "web_url", "m.mall.example/Wap/Activity/page?id=1", ActivePageActivity.class, "extra", "m.mall.example/Wap/Activity/page?id=1"},
			{"qixi", "api_url", "Topic/template?id=1", "web_title", "七夕礼遇", TemplateStyle1Activity.class, "api_url", "Topic/template?id=1"},
			{"logistics", "id", "2024010100001", LogisticsActivity.class, "extra", "2024010100001"},
			{"shoppingCardDetail", "id", "1", CardBillDetailsActivity.class, "extra", "1"}};

	@Test
	public void j35LinkRouting() {
		// Replaces every home banner with one per LINKS row, in order, so banner k routes
		// LINKS[k].
		List<Map<String, Object>> banners = server.store.list("banners");
		banners.clear();
		for (Object[] link : LINKS) {
			Map<String, Object> param = new java.util.LinkedHashMap<>();
			int i = 1;
			// Entries after url_type, up to the Class, are url_param key/value pairs; for example,
			// shopclass gives {id: 1, class_id: 12}.
			for (; !(link[i] instanceof Class); i += 2)
				param.put((String) link[i], link[i + 1]);
			// Banner ids run 1, 2, … in insertion order. Name and url_type both take the type
			// string.
			banners.add(Map.of("id", String.valueOf(banners.size() + 1), "name", link[0], "url_type", link[0], "url_param", param));
		}
		MainActivity main = home();
		for (int k = 0; k < LINKS.length; k++) {
			Object[] link = LINKS[k];
			int i = 1;
			// i stops at the screen class; when the row has them, i + 1 and i + 2 hold the
			// expected extra key and value.
			while (!(link[i] instanceof Class))
				i += 2;
			tapBanner(main, k, LINKS.length);
			Intent intent = started(main);
			assertEquals(String.valueOf(link[0]), ((Class<?>) link[i]).getName(), intent.getComponent().getClassName());
			// Rows that end at the class (country, coupon, seckill) check only the screen.
			if (i + 1 < link.length)
				assertEquals(String.valueOf(link[0]), link[i + 2], String.valueOf(intent.getExtras().get((String) link[i + 1])));
			if (link[0].equals("seckillBrand")) { // 打开在品牌秒杀页签
				SecKillActivity seckill = AppRun.follow(intent);
				// Following the intent starts SecKillActivity, so the test can see the brand-tab
				// fragment become visible.
				AppRun.waitFor(() -> !seckill.getSupportFragmentManager().findFragmentById(R.id.fragment_seckill_brand).isHidden());
			}
		}
		// 分类页第二个分类的横幅
		main.findViewById(R.id.rb_sort).performClick();
		View sort = main.getSupportFragmentManager().findFragmentById(R.id.fragment_sort).getView();
		AppRun.waitFor(() -> find(sort, "母婴") != null);
		tapView(find(sort, "母婴"));
		ViewPager pager = sort.findViewById(R.id.vp_banner);
		// After 母婴 is chosen, wait until the sort page's banner pager is visible and has a page to
		// tap.
		AppRun.waitFor(() -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		assertStarted(main, BrandActivity.class, "extra", "2");
	}
}
