/*
 * Registers handlers on a MallServer for topic areas, sales, templates, cross-border goods,
 * countries, bonded and direct-mail goods, shop activities, discover, seckill and coupons. They
 * read rows from the shared Store and shape them with the Browse and Catalog helpers. At
 * registration each coupon gets a surplus: an existing value is kept, otherwise it is storage
 * minus get_num. receiveCoupon then lowers that surplus and raises get_num on each claim. Seckill
 * slot times come from "HH:mm" start strings laid over yesterday, today and tomorrow in the system
 * time zone, and a slot ends when the next one starts. parse maps a shop web URL onto a LINKS
 * entry, checking the id against the named Store list, and turns any path that matches no entry
 * into an activityPage web view.
 */
package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.Browse.goods;
import static com.torrelix.mall.stub.Browse.num;
import static com.torrelix.mall.stub.Browse.slice;
import static com.torrelix.mall.stub.Browse.tree;
import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import com.google.gson.Gson;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replacement's topic pages, discover, seckill and coupon endpoints and link routing. A topic's id is its top class's id. Rows:
 * "templates" {id, title, banner, bc_color, link, goods}, "finds" {id, title, pic, content, add_time, goods},
 * "seckill_times" {id, event_id, start "HH:mm"; a slot lasts until the next starts}, "seckill_events" {id, start, end}
 * (brand seckill, daily), "seckill_brands" {tpl_id, event_id, brand_id, tpl_name, bg_color}, "seckill_goods"
 * {event_goods_id, event_id, time_id or tpl_id, goods_id, event_price, goods_num, buy_num}, "coupons" (CouponGet's
 * fields plus class_id), "user_coupons" {mid, coupon_id, status "1" unused, "2" used, "3" expired}, "area_banners" {area, pic}.
 */
class Topics {

	/** 网页路径 (控制器/动作) 对应的 url_type, 及核对 id 的列表与键. */
	private static final String[][] LINKS = {{"goods", "goods", "goods", "goods_id"}, {"brand", "brand", "brands", "brand_id"},
			{"shop", "shop", "shops", "id"}, {"find", "find", "finds", "id"}, {"activity", "activity", "shop_activities", "id"},
			{"topic/area", "themeArea", "classes", "id"}, {"topic/template", "qixi", "templates", "id"},
			{"card", "shoppingCardDetail", "card_bills", "id"}, {"order", "logistics"}, {"country", "country"}, {"coupon", "coupon"},
			{"seckill/brand", "seckillBrand"}, {"seckill", "seckill"}, {"search", "theme"}};

	static void register(MallServer server) {
		// 余量 = 发行量 - 已领
		for (Map<String, Object> c : server.store.list("coupons"))
			c.put("surplus", (int) (c.containsKey("surplus") ? num(c.get("surplus")) : num(c.get("storage")) - num(c.get("get_num"))));

		// 专题馆: 专题 id 即顶级分类 id, 列其子分类与商品
		server.on("Topic/area", req -> {
			Map<String, Object> theme = theme(req);
			if (theme == null)
				return fail("专题不存在");
			List<Object> classify = new ArrayList<>();
			for (Map<String, Object> c : req.store.list("classes"))
				if (theme.get("id").equals(c.get("parent")))
					classify.add(map("id", c.get("id"), "name", c.get("name"), "url_type", "theme", "url_param", map("id", c.get("id"))));
			return ok("成功", map("output", map("master_map", map("id", theme.get("id")), "classify", classify)));
		});
		server.on("Topic/toLoadAreaGoods", req -> {
			Map<String, Object> theme = theme(req);
			if (theme == null)
				return fail("专题不存在");
			Set<String> tree = tree(req.store, (String) theme.get("id"));
			return ok("成功", map("list", Catalog.page(req, bySales(goods(req.store, g -> tree.contains(g.get("class_id")))))));
		});
		// 特卖: 低于市场价的商品, 折扣大的在前
		server.on("Theme/saleArea", req -> {
			List<Map<String, Object>> rows = goods(req.store, g -> num(g.get("price")) < num(g.get("market_price")));
			rows.sort(Comparator.comparingDouble(g -> num(g.get("price")) / num(g.get("market_price"))));
			Map<String, Object> data = area(req, rows);
			data.put("banner", map("pic", "sale.jpg"));
			return ok("成功", data);
		});
		// 模板活动页, 由 url_type "qixi" 的 api_url "Topic/template?id=N" 打开
		server.on("Topic/template", req -> {
			Map<String, Object> t = req.store.find("templates", "id", req.s("id"));
			if (t == null)
				return fail("活动不存在");
			Map<String, Object> data = area(req, goods(req.store, g -> ((List<?>) t.get("goods")).contains(g.get("goods_id"))));
			data.put("banner", t.get("banner"));
			data.put("banner_url", new Gson().toJson(t.get("link")));
			data.put("bc_color", t.get("bc_color"));
			return ok("成功", data);
		});
		// 跨境: 有产地国的进口商品
		server.on("Topic/cross_border", req -> {
			Map<Object, Object> brands = new LinkedHashMap<>();
			for (Map<String, Object> g : cross(req.store))
				brands.putIfAbsent(g.get("brand_id"), map("id", g.get("brand_id"), "name", Browse.brand(req.store, g).get("brand_name")));
			return ok("成功", map("banner", map("pic", "banner.jpg"), "brandList", new ArrayList<>(brands.values())));
		});
		server.on("Topic/getCrossBorderGoods", req -> ok("成功", map("goods", Catalog.page(req, bySales(cross(req.store))))));
		server.on("Country/index", req -> {
			Store store = req.store;
			List<Object> nav = new ArrayList<>(), list = new ArrayList<>();
			for (Map<String, Object> c : store.list("countries")) {
				List<Map<String, Object>> rows = bySales(goods(store, g -> c.get("id").equals(g.get("country_id"))));
				if (rows.isEmpty())
					continue;
				List<Object> brands = new ArrayList<>(), adv = new ArrayList<>();
				for (Map<String, Object> b : store.list("brands"))
					if (c.get("id").equals(b.get("country_id")))
						brands.add(map("brand_id", b.get("brand_id"), "name", b.get("brand_name")));
				// 广告: 该国热销的两件商品
				for (Map<String, Object> g : rows.subList(0, Math.min(2, rows.size())))
					adv.add(map("pic", c.get("id") + "_" + g.get("goods_id") + ".jpg", "url_type", "goods", "url_param", map("id", g.get("goods_id"))));
				nav.add(map("id", c.get("id"), "name", c.get("name")));
				list.add(map("id", c.get("id"), "img", "https://cdn.shop.example/uploads/wap/country/" + c.get("shorthand") + ".jpg",
						"brand", brands, "adv", adv));
			}
			return nav.isEmpty() ? fail("暂无国家馆") : ok("成功", map("nav", nav, "list", list));
		});
		// 保税: 国内保税仓发货的商品 (is_normal "1")
		server.on("Topic/yuxi", req -> {
			Store store = req.store;
			List<Map<String, Object>> rows = bySales(goods(store, g -> "1".equals(g.get("is_normal"))));
			List<Object> self = new ArrayList<>();
			for (Map<String, Object> shop : store.list("shops"))
				if ("0".equals(shop.get("type")) && rows.stream().anyMatch(g -> shop.get("id").equals(g.get("shop_id"))))
					self.add(link("self_" + shop.get("id") + ".jpg", "shop", shop.get("id")));
			return ok("成功", map("banner", List.of(map("pic", "yuxi.jpg")), "self_run", self, "brand_shop", featured(store, rows),
					"more_shop", map("adv3", countries(store, rows), "adv4", shops(store, rows))));
		});
		server.on("Topic/flagship", req -> {
			Store store = req.store;
			List<Map<String, Object>> rows = bySales(goods(store, g -> true));
			List<Object> brands = new ArrayList<>();
			for (Map<String, Object> b : store.list("brands"))
				brands.add(map("id", b.get("brand_id"), "name", b.get("brand_name")));
			return ok("成功", map("banner", banners(store, "flagship"), "featured_brand", featured(store, rows),
					"brand_flagship", map("adv_up", shops(store, rows), "adv_down", countries(store, rows)), "more_brand", brands));
		});
		// 直邮: 海外发货的商品 (is_normal "0"), 按顶级分类分楼层
		server.on("DirectMail/index", req -> {
			Store store = req.store;
			List<Map<String, Object>> rows = bySales(goods(store, g -> "0".equals(g.get("is_normal"))));
			List<Object> floors = new ArrayList<>();
			for (Map<String, Object> top : store.list("classes"))
				if ("0".equals(top.get("parent"))) {
					Set<String> tree = tree(store, (String) top.get("id"));
					List<Object> list = new ArrayList<>();
					List<String> subs = new ArrayList<>();
					for (Map<String, Object> g : rows)
						if (tree.contains(g.get("class_id"))) {
							list.add(Catalog.goods(g));
							String sub = (String) store.find("classes", "id", (String) g.get("class_id")).get("name");
							if (!subs.contains(sub))
								subs.add(sub);
						}
					if (!list.isEmpty())
						floors.add(map("class_show_name", top.get("name"), "class_sub_name", String.join("·", subs),
								"floor_logo", top.get("id") + ".png", "floor_adv", top.get("id") + ".jpg", "goods", list));
				}
			return ok("成功", map("banner", banners(store, "direct"), "floor", floors));
		});
		server.on("DirectMail/getGoodsList", req -> ok("成功", map("good",
				Catalog.page(req, bySales(goods(req.store, g -> "0".equals(g.get("is_normal"))))))));
		// 促销活动: 店铺活动与该店商品
		server.on("Activity/index", req -> {
			Map<String, Object> a = activity(req);
			if (a == null)
				return fail("活动不存在或已结束");
			List<Map<String, Object>> rows = bySales(goods(req.store, g -> a.get("shop_id").equals(g.get("shop_id"))));
			// ActivityActivity 不传 page, 也不加载更多: 不传时答整个列表
			List<Object> list = new ArrayList<>();
			rows.forEach(g -> list.add(Catalog.goods(g)));
			return ok("成功", map("name", a.get("name"), "banner", a.get("id") + ".jpg",
					"list", req.s("page").isEmpty() ? list : Catalog.page(req, rows)));
		});
		// 活动网页 (ActivePageActivity 载入), 商品可跳转与加购
		server.on("Activity/page", req -> {
			Map<String, Object> a = activity(req);
			if (a == null)
				return Browse.page("活动已结束", "<p>活动不存在或已结束</p>");
			StringBuilder html = new StringBuilder("<img src=\"https://cdn.shop.example/uploads/activity/banner/wap/" + a.get("id") + ".jpg\" width=\"100%\"/>"
					+ "<p><a href=\"javascript:app.jump('https://m.mall.example/Wap/Activity/index?id=" + a.get("id") + "')\">全部活动商品</a></p>");
			for (Map<String, Object> g : bySales(goods(req.store, g -> a.get("shop_id").equals(g.get("shop_id")))))
				html.append(card(g));
			return Browse.page((String) a.get("name"), html.toString());
		});
		server.on("Index/parseUrl", req -> {
			Map<String, Object> model = parse(req.store, req.s("url"));
			return model == null ? fail("链接已失效") : ok("成功", map("parse_url", model));
		});

		// 发现
		server.on("Find/getFindData", req -> {
			List<Map<String, Object>> rows = new ArrayList<>(req.store.list("finds"));
			rows.sort(Comparator.comparingDouble(f -> -num(f.get("add_time"))));
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> f : slice(req, rows))
				list.add(map("id", f.get("id"), "title", f.get("title"), "pic", f.get("pic"), "content", f.get("content"), "add_time", f.get("add_time")));
			return map("discovery", list);
		});
		server.on("Find/getBrandData", req -> {
			// 关注多的品牌在前
			List<Map<String, Object>> rows = new ArrayList<>(req.store.list("brands"));
			rows.sort(Comparator.comparingInt(b -> -Browse.follows(req.store, "brand", b.get("brand_id"))));
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> b : slice(req, rows))
				list.add(map("id", b.get("brand_id"), "name", b.get("brand_name")));
			return map("brand_info", list);
		});
		MallServer.Api article = req -> {
			Map<String, Object> f = req.store.find("finds", "id", req.s("id"));
			if (f == null)
				return Browse.page("文章不存在", "<p>文章不存在</p>");
			StringBuilder html = new StringBuilder("<h3>" + f.get("title") + "</h3><p>"
					+ Instant.ofEpochSecond((long) num(f.get("add_time"))).atZone(ZoneId.systemDefault()).toLocalDate()
					+ "</p><img src=\"https://cdn.mall.example/uploads/wap/find/" + f.get("id") + "/" + f.get("pic") + "\" width=\"100%\"/><p>"
					+ f.get("content") + "</p>");
			for (Object id : (List<?>) f.get("goods"))
				html.append(card(req.store.find("goods", "goods_id", (String) id)));
			return Browse.page((String) f.get("title"), html.toString());
		};
		server.on("Find/detail", article);
		server.on("Find/detailForApp", article);

		// 秒杀
		server.on("Seckill/index", req -> {
			List<Map<String, Object>> slots = slots(req.store);
			boolean brand = !tpls(req.store).isEmpty();
			if (slots.isEmpty() && !brand)
				return fail("暂无秒杀活动");
			return ok("成功", map("timeList", slots, "hasBrandSeckill", brand ? 1 : 0,
					"banner", map("wap_adv_pic", "seckill.jpg", "url_type", brand ? "seckillBrand" : "", "url_param", map())));
		});
		server.on("Seckill/getTimeGoods", req -> {
			for (Map<String, Object> slot : slots(req.store))
				if (req.s("time_id").equals(slot.get("id")) && req.s("event_id").equals(slot.get("event_id")))
					return ok("成功", map("seckillGoods", slice(req, seckill(req.store, "time_id", req.s("time_id"), req.s("event_id"), slot.get("start_time")))));
			return fail("该场次不存在");
		});
		server.on("Seckill/brandSeckillIndex", req -> {
			Store store = req.store;
			List<Map<String, Object>> tpls = tpls(store);
			if (tpls.isEmpty())
				return fail("暂无品牌秒杀");
			Map<String, Object> info = brandTime(store.find("seckill_events", "id", (String) tpls.get(0).get("event_id")));
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> t : slice(req, tpls)) {
				List<Map<String, Object>> goods = seckill(store, "tpl_id", (String) t.get("tpl_id"), (String) t.get("event_id"), info.get("start_time"));
				list.add(map("tpl_id", t.get("tpl_id"), "event_id", t.get("event_id"), "tpl_name", t.get("tpl_name"),
						"wap_tpl_pic", "tpl_" + t.get("tpl_id") + ".jpg", "wap_tpl_link", "https://m.mall.example/Wap/Brand/index?id=" + t.get("brand_id"),
						"status", info.get("seckill_status") + "", "bg_color", t.get("bg_color"), "url_type", "brand", "url_param", map("id", t.get("brand_id")),
						"goods", goods.subList(0, Math.min(3, goods.size()))));
			}
			return ok("成功", map("brandSeckill", map("tpl", list, "event_info", info,
					"banner", map("wap_adv_pic", "brand_seckill.jpg", "url_type", "coupon", "url_param", map()))));
		});
		server.on("Seckill/getBrandSeckillGoods", req -> {
			Map<String, Object> event = req.store.find("seckill_events", "id", req.s("event_id"));
			if (event == null || req.store.find("seckill_brands", "tpl_id", req.s("tpl_id")) == null)
				return fail("该品牌秒杀不存在");
			return ok("成功", map("seckillGoods", slice(req, seckill(req.store, "tpl_id", req.s("tpl_id"), req.s("event_id"), brandTime(event).get("start_time")))));
		});

		// 领券中心
		server.on("My/receiveCouponClass", req -> {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> c : req.store.list("classes"))
				if (coupons(req.store, (String) c.get("id")).size() > 0)
					list.add(map("id", c.get("id"), "name", c.get("name")));
			return ok("成功", list);
		});
		server.on("My/receiveCouponList", req -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> c : coupons(req.store, req.s("class_id"))) {
				Map<String, Object> row = new LinkedHashMap<>(c);
				row.put("is_use", claim(req.store, req.s("mid"), c) == null ? "0" : "1");
				rows.add(row);
			}
			return ok("成功", map("banner", "uploads/coupon/banner.jpg", "data", slice(req, rows)));
		});
		server.on("My/receiveCoupon", req -> {
			Map<String, Object> user = req.user(), c = req.store.find("coupons", "id", req.s("id"));
			if (user == null)
				return fail("请先登录");
			if (c == null)
				return fail("优惠券不存在");
			if (!valid(c))
				return fail("该优惠券不在领取时间内");
			if (claim(req.store, req.s("mid"), c) != null)
				return fail("你已领取过该优惠券了");
			int surplus = (int) num(c.get("surplus"));
			if (surplus <= 0)
				return fail("该优惠券已领完");
			req.store.list("user_coupons").add(map("mid", user.get("id"), "coupon_id", c.get("id"), "status", "1"));
			c.put("surplus", surplus - 1);
			c.put("get_num", (int) num(c.get("get_num")) + 1 + "");
			return ok("领取成功", map("surplus", surplus - 1));
		});
		// 我的优惠券: 1 未使用, 2 已使用, 3 已过期 (未用而过了期限的也算); log_id 即 coupon_id
		server.on("My/coupon", req -> {
			Store store = req.store;
			if (req.user() == null)
				return fail("请先登录");
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> u : store.list("user_coupons")) {
				Map<String, Object> c = store.find("coupons", "id", String.valueOf(u.get("coupon_id")));
				if (c == null || !req.s("mid").equals(u.get("mid")))
					continue;
				long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(String.valueOf(c.get("coupon_end")).substring(0, 10)));
				String status = "1".equals(u.get("status")) && days < 0 ? "3" : String.valueOf(u.get("status"));
				if (status.equals(req.s("type")))
					rows.add(0, map("log_id", String.valueOf(c.get("id")), "name", c.get("name"), "value", c.get("value"), "quota", c.get("quota"),
							"coupon_end", c.get("coupon_end"), "end_lastday", days, "scope", c.get("scope"), "shop_id", c.get("shop_id"),
							"goods_class", c.get("goods_class")));
			}
			return ok("成功", map("data", slice(req, rows)));
		});
	}

	static List<Map<String, Object>> bySales(List<Map<String, Object>> rows) {
		rows.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
		return rows;
	}

	static List<Map<String, Object>> cross(Store store) {
		return goods(store, g -> store.find("countries", "id", String.valueOf(g.get("country_id"))) != null);
	}

	/** A goods area: the class strip ("0" all, then the top classes it holds) when no class is chosen, and a page of its goods. */
	static Map<String, Object> area(MallServer.Req req, List<Map<String, Object>> rows) {
		Store store = req.store;
		String id = req.s("class_id");
		Map<String, Object> data = new LinkedHashMap<>();
		if (id.isEmpty()) {
			List<Object> classes = new ArrayList<>(List.of(map("id", "0", "name", "全部")));
			for (Map<String, Object> top : store.list("classes")) {
				Set<String> tree = tree(store, (String) top.get("id"));
				if ("0".equals(top.get("parent")) && rows.stream().anyMatch(g -> tree.contains(g.get("class_id"))))
					classes.add(map("id", top.get("id"), "name", top.get("name")));
			}
			data.put("class", classes);
		} else if (!id.equals("0")) {
			Set<String> tree = tree(store, id);
			rows.removeIf(g -> !tree.contains(g.get("class_id")));
		}
		data.put("list", Catalog.page(req, rows));
		return data;
	}

	static Map<String, Object> link(String pic, String type, Object id) {
		return map("pic", pic, "url_type", type, "url_param", map("id", id));
	}

	/** One block per brand with at least two of the goods: picture, lowest price, the goods, link to the brand. */
	static List<Object> featured(Store store, List<Map<String, Object>> rows) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> b : store.list("brands")) {
			List<Object> goods = new ArrayList<>();
			double low = Double.MAX_VALUE;
			for (Map<String, Object> g : rows)
				if (b.get("brand_id").equals(g.get("brand_id"))) {
					goods.add(Catalog.goods(g));
					low = Math.min(low, num(g.get("price")));
				}
			if (!goods.isEmpty()) {
				Map<String, Object> block = link("brand_" + b.get("brand_id") + ".jpg", "brand", b.get("brand_id"));
				block.put("goods_price", String.format("%.2f", low));
				block.put("lowest_price", String.format("%.2f", low));
				block.put("goods", goods);
				list.add(block);
			}
		}
		return list;
	}

	static List<Object> banners(Store store, String area) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> b : store.list("area_banners"))
			if (area.equals(b.get("area")))
				list.add(b);
		return list;
	}

	static List<Object> shops(Store store, List<Map<String, Object>> rows) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> s : store.list("shops"))
			if (rows.stream().anyMatch(g -> s.get("id").equals(g.get("shop_id"))))
				list.add(link("shop_" + s.get("id") + ".jpg", "shop", s.get("id")));
		return list;
	}

	static List<Object> countries(Store store, List<Map<String, Object>> rows) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> c : store.list("countries"))
			if (rows.stream().anyMatch(g -> c.get("id").equals(g.get("country_id"))))
				list.add(link("country_" + c.get("id") + ".jpg", "themeCountry", c.get("id")));
		return list;
	}

	static Map<String, Object> activity(MallServer.Req req) {
		Map<String, Object> a = req.store.find("shop_activities", "id", req.s("id"));
		return a == null || LocalDate.now().toString().compareTo((String) a.get("end_time")) > 0 ? null : a;
	}

	/** A goods in a web page: its name opens the goods screen (app.jump), the button adds it to the cart (app.addCart). */
	static String card(Map<String, Object> g) {
		return "<p><a href=\"javascript:app.jump('https://m.mall.example/Wap/Goods/detail?id=" + g.get("goods_id") + "')\">" + g.get("name")
				+ " ¥" + g.get("price") + "</a> <button onclick=\"app.addCart('" + g.get("goods_id") + "')\">加入购物车</button></p>";
	}

	/** Maps a shop web URL (…/Controller/action[/key/value]…[?key=value]) to the screen the app opens; other URLs open as a web page. */
	static Map<String, Object> parse(Store store, String url) {
		URI uri;
		try {
			uri = URI.create(url.contains("://") ? url : "http://" + url);
		} catch (IllegalArgumentException e) {
			return null;
		}
		List<String> parts = new ArrayList<>(List.of(String.valueOf(uri.getPath()).split("/")));
		parts.removeIf(p -> p.isEmpty() || p.equalsIgnoreCase("wap") || p.equalsIgnoreCase("interfaces"));
		Map<String, String> q = new LinkedHashMap<>();
		for (int i = 2; i + 1 < parts.size(); i += 2)
			q.put(parts.get(i), parts.get(i + 1));
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&"))
				q.put(pair.split("=")[0], pair.contains("=") ? pair.substring(pair.indexOf('=') + 1) : "");
		String path = String.join("/", parts).toLowerCase();
		for (String[] l : LINKS)
			if (path.startsWith(l[0])) {
				String type = l[1], id = q.getOrDefault("id", q.get("goods_id"));
				Map<String, Object> param = map();
				if (type.equals("shop") && q.containsKey("class_id")) {
					type = "shopclass";
					param.put("class_id", q.get("class_id"));
				} else if (type.equals("theme")) {
					type = q.containsKey("country_id") ? "themeCountry" : type;
					id = q.getOrDefault("country_id", q.get("class_id"));
				} else if (type.equals("logistics"))
					id = q.getOrDefault("order_sn", id);
				if (l.length > 2 && (id == null || store.find(l[2], l[3], id) == null) || type.startsWith("theme") && id == null)
					return null;
				if (type.equals("qixi")) {
					param.put("api_url", "Topic/template?id=" + id);
					param.put("web_title", store.find("templates", "id", id).get("title"));
				}
				if (id != null)
					param.put("id", id);
				return map("url_type", type, "url_param", param);
			}
		return map("url_type", "activityPage", "url_param", map("web_url", url.replaceFirst("^[a-zA-Z]+://", "")));
	}

	/** The topic named by "id": a top class, or null. */
	static Map<String, Object> theme(MallServer.Req req) {
		Map<String, Object> c = req.store.find("classes", "id", req.s("id"));
		return c != null && "0".equals(c.get("parent")) ? c : null;
	}

	static long now() {
		return Instant.now().getEpochSecond();
	}

	static long at(LocalDate day, Object time) {
		return day.atTime(LocalTime.parse((String) time)).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Up to four seckill slots from the current one on: a slot runs from its start until the next slot's start. */
	static List<Map<String, Object>> slots(Store store) {
		List<Map<String, Object>> all = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (int d = -1; d <= 1; d++)
			for (Map<String, Object> t : store.list("seckill_times"))
				all.add(map("row", t, "at", at(today.plusDays(d), t.get("start"))));
		all.sort(Comparator.comparingLong(s -> (long) s.get("at")));
		long now = now();
		int k = 0;
		while (k + 1 < all.size() && (long) all.get(k + 1).get("at") <= now)
			k++;
		List<Map<String, Object>> slots = new ArrayList<>();
		for (int i = k; i + 1 < all.size() && slots.size() < 4; i++) {
			Map<?, ?> t = (Map<?, ?>) all.get(i).get("row");
			long start = (long) all.get(i).get("at"), end = (long) all.get(i + 1).get("at");
			boolean on = start <= now;
			slots.add(map("id", t.get("id"), "event_id", t.get("event_id"), "start", t.get("start"), "status", on ? "抢购中" : "即将开始",
					"start_time", start + "", "seckill_time", (on ? end : start) - now, "seckill_status", on ? 2 : 1));
		}
		return slots;
	}

	/** The brand seckill's times today (or tomorrow once today's has ended): start, seconds to start or end, status (1 not started). */
	static Map<String, Object> brandTime(Map<String, Object> event) {
		LocalDate day = LocalDate.now();
		long now = now();
		if (now >= at(day, event.get("end")))
			day = day.plusDays(1);
		long start = at(day, event.get("start")), end = at(day, event.get("end"));
		boolean on = now >= start;
		return map("start_time", start + "", "seckill_time", (on ? end : start) - now, "seckill_status", on ? 2 : 1);
	}

	/** The brand blocks of the brand seckill events. */
	static List<Map<String, Object>> tpls(Store store) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> t : store.list("seckill_brands"))
			if (store.find("seckill_events", "id", (String) t.get("event_id")) != null)
				list.add(t);
		return list;
	}

	/** The seckill goods of a slot or brand block, as SecKill items with the sold percentage and the start (unix seconds). */
	static List<Map<String, Object>> seckill(Store store, String key, String value, String event, Object start) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> row : store.list("seckill_goods")) {
			Map<String, Object> g = store.find("goods", "goods_id", (String) row.get("goods_id"));
			if (g == null || !value.equals(row.get(key)) || !event.equals(row.get("event_id")))
				continue;
			int num = (int) num(row.get("goods_num")), buy = (int) num(row.get("buy_num"));
			list.add(map("event_goods_id", row.get("event_goods_id"), "goods_id", g.get("goods_id"), "name", g.get("name"),
					"cover", g.get("goods_id") + ".jpg", "event_price", row.get("event_price"), "market_price", g.get("market_price"),
					"percentage", num <= 0 ? 100 : buy * 100 / num, "buy_num", buy + "", "goods_num", num + "", "start_time", start));
		}
		return list;
	}

	/** A coupon can be claimed today. */
	static boolean valid(Map<String, Object> c) {
		String today = LocalDate.now().toString();
		return today.compareTo(String.valueOf(c.get("coupon_start"))) >= 0 && today.compareTo(String.valueOf(c.get("coupon_end"))) <= 0;
	}

	/** The coupons that can be claimed today in the class ("0" or none for all). */
	static List<Map<String, Object>> coupons(Store store, String classId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> c : store.list("coupons"))
			if (valid(c) && (classId.isEmpty() || classId.equals("0") || classId.equals(String.valueOf(c.get("class_id")))))
				list.add(c);
		return list;
	}

	/** The member's claim of the coupon, or null. */
	static Map<String, Object> claim(Store store, String mid, Map<String, Object> c) {
		for (Map<String, Object> u : store.list("user_coupons"))
			if (mid.equals(u.get("mid")) && String.valueOf(c.get("id")).equals(String.valueOf(u.get("coupon_id"))))
				return u;
		return null;
	}
}
