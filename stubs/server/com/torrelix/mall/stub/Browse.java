package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** The replacement's browsing endpoints: categories, search, goods page, follows, history, brand, shop, add to cart. */
class Browse {

	static void register(MallServer server) {
		// 分类
		server.on("Classify/getGoodsClass", req -> {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> row : req.store.list("classes"))
				if ("0".equals(row.get("parent")))
					list.add(map("id", row.get("id"), "name", row.get("name")));
			return map("goods_class", list);
		});
		server.on("Classify/getListIsClassId", req -> {
			Store store = req.store;
			String id = req.s("classid");
			// "0" 为热门分类: 全部子分类与品牌按销量排列
			Set<String> tree = id.equals("0") ? null : tree(store, id);
			List<Map<String, Object>> goods = goods(store, g -> tree == null || tree.contains(g.get("class_id")));
			goods.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
			Map<Object, Object> classes = new LinkedHashMap<>(), brands = new LinkedHashMap<>();
			for (Map<String, Object> g : goods) {
				Map<String, Object> c = store.find("classes", "id", (String) g.get("class_id"));
				if (tree == null || !id.equals(c.get("id")))
					classes.putIfAbsent(c.get("id"), map("id", c.get("id"), "name", c.get("name")));
				brands.putIfAbsent(g.get("brand_id"), map("brand_id", g.get("brand_id"), "brand_name", brand(store, g).get("brand_name")));
			}
			// 广告: 指向本分类下商品或品牌的
			List<Object> banners = new ArrayList<>();
			for (Map<String, Object> banner : store.list("banners")) {
				Object target = ((Map<?, ?>) banner.get("url_param")).get("id");
				for (Map<String, Object> g : goods)
					if (banner.get("url_type").equals("goods") && g.get("goods_id").equals(target)
							|| banner.get("url_type").equals("brand") && g.get("brand_id").equals(target)) {
						banners.add(banner);
						break;
					}
			}
			return map("class_info", new ArrayList<>(classes.values()), "brand_info", new ArrayList<>(brands.values()), "banner_info", banners);
		});

		// 搜索
		server.on("Theme/getHotKeyword", req -> {
			// 用户搜过的词按次数在前, 再补热销商品的品牌与分类名
			List<Map<String, Object>> words = new ArrayList<>(req.store.list("keywords"));
			words.sort(Comparator.comparingDouble(w -> -num(w.get("times"))));
			Set<String> hot = new LinkedHashSet<>();
			for (Map<String, Object> w : words)
				hot.add((String) w.get("keyword"));
			List<Map<String, Object>> goods = goods(req.store, g -> true);
			goods.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
			for (Map<String, Object> g : goods) {
				hot.add((String) brand(req.store, g).get("brand_name"));
				hot.add((String) req.store.find("classes", "id", (String) g.get("class_id")).get("name"));
			}
			return map("hotKeyword", new ArrayList<>(hot).subList(0, Math.min(10, hot.size())));
		});
		server.on("Theme/suggestKeyWord", req -> {
			String key = req.s("keyword").trim().toLowerCase();
			Set<String> names = new LinkedHashSet<>(), inner = new LinkedHashSet<>();
			for (Map<String, Object> g : req.store.list("goods"))
				for (Object name : new Object[] {g.get("name"), brand(req.store, g).get("brand_name")}) {
					String text = String.valueOf(name);
					if (text.toLowerCase().startsWith(key))
						names.add(text);
					else if (text.toLowerCase().contains(key))
						inner.add(text);
				}
			names.addAll(inner);
			// 以输入开头的在前
			return map("code", 1, "msg", "成功", "data", key.isEmpty() || names.isEmpty() ? null : new ArrayList<>(names));
		});
		server.on("Theme/searchInfo", req -> {
			Store store = req.store;
			String key = req.s("keyWord").trim(), id = req.s("id");
			if (!key.isEmpty()) {
				Map<String, Object> word = store.find("keywords", "keyword", key);
				if (word == null)
					store.list("keywords").add(word = map("keyword", key, "times", "0"));
				word.put("times", (int) num(word.get("times")) + 1 + "");
			}
			Set<String> tree = id.isEmpty() ? null : tree(store, id);
			Map<Object, Object> brands = new LinkedHashMap<>(), lower = new LinkedHashMap<>(), countries = new LinkedHashMap<>();
			for (Map<String, Object> g : goods(store, g -> matches(store, g, key) && (tree == null || tree.contains(g.get("class_id"))))) {
				brands.putIfAbsent(g.get("brand_id"), map("id", g.get("brand_id"), "name", brand(store, g).get("brand_name")));
				lower.putIfAbsent(g.get("class_id"), map("class_id", g.get("class_id"),
						"class_name", store.find("classes", "id", (String) g.get("class_id")).get("name")));
				Map<String, Object> country = store.find("countries", "id", (String) g.get("country_id"));
				countries.putIfAbsent(g.get("country_id"), map("id", country.get("id"), "name", country.get("name")));
			}
			return map("class_ids", tree == null ? "" : String.join(",", tree), "brand_info", new ArrayList<>(brands.values()),
					"lower_class", new ArrayList<>(lower.values()), "countries", new ArrayList<>(countries.values()));
		});
		server.on("Theme/callBack", req -> {
			Store store = req.store;
			List<Map<String, Object>> rows = goods(store, g -> matches(store, g, req.s("keyWord").trim())
					&& in(req.s("class_id"), g.get("class_id")) && in(req.s("lower"), g.get("class_id"))
					&& in(req.s("brand"), g.get("brand_id")) && in(req.s("countries"), g.get("country_id"))
					&& (req.s("isSelf").isEmpty() || "1".equals(g.get("is_zy"))));
			// quick_order1..5: 人气, 销量, 新品, 价格升序, 价格降序
			int order = 0;
			for (int n = 1; n <= 5; n++)
				if (req.params.containsKey("quick_order" + n))
					order = n;
			sort(store, rows, order);
			return map("total", rows.size(), "list", Catalog.page(req, rows));
		});

		// 商品页
		server.on("Goods/getGoodsDetail", req -> {
			Store store = req.store;
			Map<String, Object> row = store.find("goods", "goods_id", req.s("id"));
			if (row == null)
				return fail("商品不存在");
			Map<String, Object> user = req.user();
			if (user != null) {
				// 浏览即记入足迹, 同一商品只留最近一条
				List<Map<String, Object>> records = store.list("records");
				records.removeIf(r -> user.get("id").equals(r.get("mid")) && row.get("goods_id").equals(r.get("goods_id")));
				records.add(map("_id", nextId(records, "_id"), "mid", user.get("id"), "goods_id", row.get("goods_id"),
						"time", System.currentTimeMillis()));
			}
			Map<String, Object> data = Catalog.goods(row);
			boolean overseas = "0".equals(row.get("is_normal"));
			data.put("status", row.getOrDefault("status", "1"));
			data.put("is_store", "0");
			data.put("sku", row.get("code"));
			data.put("hint", overseas ? "海外直邮商品不支持7天无理由退货" : "支持7天无理由退货");
			Map<String, Object> shop = shop(store, (String) row.get("shop_id"));
			double minFreight = Double.MAX_VALUE;
			for (Map<String, Object> f : store.list("freights"))
				minFreight = Math.min(minFreight, num(f.get("freight")));
			String freight = num(row.get("price")) >= num(shop.get("postage_quota")) ? "0" : (int) minFreight + "";
			List<Map<String, Object>> comments = comments(store, row, "1");
			int good = 0;
			for (Map<String, Object> c : comments)
				good += num(c.get("main_score")) >= 4 ? 1 : 0;
			// 可领的优惠券: 在领取期内, 本店或全场, 不限品类或限本商品所在品类
			List<Object> coupons = new ArrayList<>();
			for (Map<String, Object> coupon : store.list("coupons")) {
				String cls = String.valueOf(coupon.getOrDefault("goods_class", "0"));
				if (Topics.valid(coupon) && (cls.equals("0") || tree(store, cls).contains(row.get("class_id")))
						&& (row.get("shop_id").equals(coupon.get("shop_id")) || "0".equals(String.valueOf(coupon.getOrDefault("shop_id", "0"))))) {
					Map<String, Object> c = new LinkedHashMap<>(coupon);
					boolean used = false;
					for (Map<String, Object> u : store.list("user_coupons"))
						used |= user != null && user.get("id").equals(u.get("mid")) && String.valueOf(coupon.get("id")).equals(String.valueOf(u.get("coupon_id")));
					c.put("is_use", used ? "1" : "0");
					coupons.add(c);
				}
			}
			Map<String, Object> brand = brand(store, row);
			return map("code", 1, "msg", "成功",
					"goods", map("goods_data", data, "postage_quota", num(shop.get("postage_quota")),
							"isFavorite", favorite(req, "goods", row.get("goods_id")) == null ? 0 : 1,
							"tax_info", map("taxs", overseas ? "11.9" : "0"), "duty_goods_id", -1, "freight", freight,
							"goods_image", Arrays.asList(row.get("goods_id") + ".jpg", row.get("goods_id") + "_2.jpg")),
					"comment", map("all", comments.size() + "", "good", good + ""),
					"coupon", coupons,
					"comment_list", map("list", slice(req, comments)),
					"goodSpec", spec(store, row),
					"shop", shop,
					"brand", map("brand_id", brand.get("brand_id"), "brand_name", brand.get("brand_name"),
							"brand_num", goods(store, g -> brand.get("brand_id").equals(g.get("brand_id"))).size() + ""));
		});
		server.on("Goods/alacfright", req -> {
			Map<String, Object> row = req.store.find("goods", "goods_id", req.s("goods_id"));
			if (row == null)
				return fail("商品不存在");
			// 满包邮额度以上免运费, 否则按省份计, 未列出的省份按 "0" 行
			int n = Math.max(1, req.i("num", 1));
			Map<String, Object> f = req.store.find("freights", "province_id", req.s("province_id"));
			if (f == null)
				f = req.store.find("freights", "province_id", "0");
			boolean free = num(row.get("price")) * n >= num(shop(req.store, (String) row.get("shop_id")).get("postage_quota"));
			return ok("成功", map("freight", free ? "0" : f.get("freight")));
		});
		server.on("Goods/getGoodsContent", req -> {
			Map<String, Object> row = req.store.find("goods", "goods_id", req.s("goods_id").isEmpty() ? req.s("id") : req.s("goods_id"));
			return row == null ? fail("商品不存在") : ok("成功", map("conment", content(req.store, row)));
		});
		server.on("Goods/goodsContentForApp", req -> {
			Map<String, Object> row = req.store.find("goods", "goods_id", req.s("goods_id"));
			return row == null ? page("商品不存在", "<p>商品不存在</p>") : page((String) row.get("name"), content(req.store, row));
		});
		server.on("Goods/goodsSpecForApp", req -> {
			Store store = req.store;
			Map<String, Object> row = store.find("goods", "goods_id", req.s("goods_id"));
			if (row == null)
				return page("商品不存在", "<p>商品不存在</p>");
			Map<String, Object> country = store.find("countries", "id", (String) row.get("country_id"));
			StringBuilder html = new StringBuilder("<table>");
			Object[] specs = {"商品名称", row.get("name"), "品牌", brand(store, row).get("brand_name"), "产地", country.get("name"),
					"分类", store.find("classes", "id", (String) row.get("class_id")).get("name"), "货号", row.get("code")};
			for (int i = 0; i < specs.length; i += 2)
				html.append("<tr><th>").append(specs[i]).append("</th><td>").append(specs[i + 1]).append("</td></tr>");
			Map<?, ?> spec = (Map<?, ?>) row.get("spec");
			if (spec != null)
				for (Map<String, Object> attr : store.list("specs"))
					for (Object option : (List<?>) attr.get("option"))
						if (((Map<?, ?>) option).get("id").equals(spec.get(attr.get("attr_id"))))
							html.append("<tr><th>").append(attr.get("attr_name")).append("</th><td>")
									.append(((Map<?, ?>) option).get("option_name")).append("</td></tr>");
			return page(row.get("name") + " 规格参数", html.append("</table>").toString());
		});
		server.on("Goods/getGoodsComment", req -> {
			Map<String, Object> row = req.store.find("goods", "goods_id", req.s("id"));
			Map<String, Object> counts = new LinkedHashMap<>();
			String[] keys = {"all", "good", "general", "bad", "img"};
			for (int i = 0; i < keys.length; i++)
				counts.put(keys[i], row == null ? "0" : comments(req.store, row, i + 1 + "").size() + "");
			List<Map<String, Object>> list = row == null ? new ArrayList<>() : comments(req.store, row, req.s("type"));
			return map("code", 1, "comment", counts, "comment_list", map("list", slice(req, list)));
		});

		// 关注
		server.on("Goods/addFavorite", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			String type = req.s("type"), id = req.s("id");
			boolean exists = type.equals("goods") ? req.store.find("goods", "goods_id", id) != null
					: type.equals("brand") ? req.store.find("brands", "brand_id", id) != null
					: type.equals("shop") && req.store.find("shops", "id", id) != null;
			if (!exists)
				return fail("关注失败");
			Map<String, Object> row = favorite(req, type, id);
			if (row != null) {
				req.store.list("favorites").remove(row);
				return map("code", 2, "msg", "已取消关注");
			}
			req.store.list("favorites").add(map("mid", user.get("id"), "type", type, "id", id, "time", System.currentTimeMillis()));
			return ok("关注成功", null);
		});
		server.on("My/goodsFavorite", req -> {
			if (req.user() == null)
				return fail("请先登录");
			// type 1: 有货, 2: 店铺有活动
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> f : favorites(req, "goods")) {
				Map<String, Object> g = req.store.find("goods", "goods_id", (String) f.get("id"));
				if (req.s("type").equals("1") && num(g.get("storage")) <= 0
						|| req.s("type").equals("2") && req.store.find("shop_activities", "shop_id", (String) g.get("shop_id")) == null)
					continue;
				list.add(Catalog.goods(g));
			}
			return ok("成功", map("goods", list));
		});
		server.on("My/shopFavorite", req -> {
			if (req.user() == null)
				return fail("请先登录");
			// type 1: 有活动, 2: 有优惠券
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> f : favorites(req, "shop")) {
				String id = (String) f.get("id");
				if (req.s("type").equals("1") && req.store.find("shop_activities", "shop_id", id) == null
						|| req.s("type").equals("2") && req.store.find("coupons", "shop_id", id) == null)
					continue;
				list.add(shop(req.store, id));
			}
			return ok("成功", map("list", list));
		});
		server.on("My/brandFavorite", req -> {
			if (req.user() == null)
				return fail("请先登录");
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> f : favorites(req, "brand")) {
				Map<String, Object> brand = req.store.find("brands", "brand_id", (String) f.get("id"));
				list.add(map("id", brand.get("brand_id"), "brand_id", brand.get("brand_id"), "name", brand.get("brand_name"),
						"foucs", follows(req.store, "brand", brand.get("brand_id")) + ""));
			}
			return ok("成功", map("list", list));
		});

		// 足迹
		server.on("Goods/goodsRecord", req -> {
			if (req.user() == null)
				return fail("请先登录");
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> r : req.store.list("records"))
				if (req.s("mid").equals(r.get("mid"))) {
					Map<String, Object> g = req.store.find("goods", "goods_id", (String) r.get("goods_id"));
					rows.add(0, map("_id", r.get("_id"), "id", g.get("goods_id"), "name", g.get("name"), "cover", g.get("goods_id") + ".jpg",
							"price", g.get("price"), "day", LocalDate.ofInstant(Instant.ofEpochMilli(((Number) r.get("time")).longValue()),
									ZoneId.systemDefault()).toString()));
				}
			return ok("成功", map("list", slice(req, rows)));
		});
		server.on("Goods/delRecord", req -> {
			boolean removed = req.store.list("records").removeIf(r -> req.s("mid").equals(r.get("mid")) && req.s("_id").equals(r.get("_id")));
			return removed ? ok("删除成功", null) : fail("记录不存在");
		});

		// 品牌
		server.on("Brand/getBrandInfo", req -> {
			Map<String, Object> brand = req.store.find("brands", "brand_id", req.s("brand_id"));
			if (brand == null)
				return fail("品牌不存在");
			Map<String, Object> country = req.store.find("countries", "id", (String) brand.get("country_id"));
			return map("goodstotal", goods(req.store, g -> brand.get("brand_id").equals(g.get("brand_id"))).size() + "",
					"brandInfo", map("name", brand.get("brand_name"), "content", brand.get("content")),
					"countryInfo", map("id", country.get("id"), "name", country.get("name"), "shorthand", country.get("shorthand")),
					"liked", favorite(req, "brand", brand.get("brand_id")) == null ? "0" : "1");
		});
		server.on("Brand/showGoods", req -> {
			List<Map<String, Object>> rows = goods(req.store, g -> req.s("brand_id").equals(g.get("brand_id")));
			sort(req.store, rows, order(req.s("type")));
			return ok("成功", map("list", Catalog.page(req, rows)));
		});

		// 店铺
		server.on("Shop/getShopInfo", req -> {
			Store store = req.store;
			String id = req.s("shop_id");
			if (store.find("shops", "id", id) == null)
				return fail("店铺不存在");
			// 按顶级分类分组的店内商品
			List<Object> groups = new ArrayList<>();
			for (Map<String, Object> top : store.list("classes"))
				if ("0".equals(top.get("parent"))) {
					Set<String> tree = tree(store, (String) top.get("id"));
					List<Object> list = new ArrayList<>();
					for (Map<String, Object> g : goods(store, g -> id.equals(g.get("shop_id")) && tree.contains(g.get("class_id"))))
						list.add(Catalog.goods(g));
					if (!list.isEmpty())
						groups.add(map("id", top.get("id"), "name", top.get("name"), "goods", list));
				}
			return ok("成功", map("shop_info", map("shop", shop(store, id)),
					"shop_introduce", map("focusing", map("code", favorite(req, "shop", id) == null ? "0" : "1"), "goods_class", groups)));
		});
		server.on("Shop/shopActivity", req -> {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> row : req.store.list("shop_activities"))
				if (req.s("shop_id").equals(row.get("shop_id")))
					list.add(row);
			return list.isEmpty() ? fail("该店铺暂无活动") : ok("成功", map("list", list));
		});
		server.on("Shop/shopAllGoodsInfo", req -> {
			Store store = req.store;
			String classId = req.s("class_id");
			Set<String> tree = classId.isEmpty() || classId.equals("all") ? null : tree(store, classId);
			List<Map<String, Object>> rows = goods(store, g -> req.s("shop_id").equals(g.get("shop_id"))
					&& matches(store, g, req.s("keyword").trim()) && (tree == null || tree.contains(g.get("class_id"))));
			sort(store, rows, order(req.s("status")));
			return ok("成功", map("list", Catalog.page(req, rows)));
		});
		server.on("Shop/shopGoodsClass", req -> {
			Store store = req.store;
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> top : store.list("classes"))
				if ("0".equals(top.get("parent"))) {
					List<Object> children = new ArrayList<>();
					for (Map<String, Object> c : store.list("classes"))
						if (top.get("id").equals(c.get("parent"))
								&& !goods(store, g -> req.s("shop_id").equals(g.get("shop_id")) && c.get("id").equals(g.get("class_id"))).isEmpty())
							children.add(map("id", c.get("id"), "name", c.get("name")));
					if (!children.isEmpty())
						list.add(map("id", top.get("id"), "name", top.get("name"), "data", children));
				}
			return ok("成功", map("list", list));
		});
		server.on("Shop/shop_recommend", req -> {
			// 店内有货商品按销量
			List<Map<String, Object>> rows = goods(req.store, g -> req.s("id").equals(g.get("shop_id")) && num(g.get("storage")) > 0);
			sort(req.store, rows, 2);
			return ok("成功", map("list", Catalog.page(req, rows)));
		});

		// 加入购物车
		server.on("Cart/cartAdd", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			Map<String, Object> goods = req.store.find("goods", "goods_id", req.s("goods_id"));
			if (goods == null || "0".equals(goods.get("status")))
				return fail("商品已下架");
			int num = req.i("goods_num", 0), storage = (int) num(goods.get("storage"));
			if (num <= 0)
				return fail("购买数量不正确");
			List<Map<String, Object>> carts = req.store.list("carts");
			Map<String, Object> row = null;
			for (Map<String, Object> cart : carts)
				if (user.get("id").equals(cart.get("mid")) && goods.get("goods_id").equals(cart.get("goods_id")))
					row = cart;
			int total = num + (row == null ? 0 : (int) num(row.get("goods_num")));
			if (total > storage)
				return fail(storage <= 0 ? "商品库存不足" : "库存不足，你最多可以购买" + storage + "件");
			if (row == null)
				carts.add(row = map("cart_id", nextId(carts, "cart_id"), "mid", user.get("id"), "goods_id", goods.get("goods_id"), "goods_num", ""));
			row.put("goods_num", total + "");
			return ok("商品已加入购物车", map("cart_id", row.get("cart_id")));
		});
	}

	/** The goods rows that pass the test, in seed order. */
	static List<Map<String, Object>> goods(Store store, Predicate<Map<String, Object>> test) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> g : store.list("goods"))
			if (test.test(g))
				rows.add(g);
		return rows;
	}

	/** The class and all classes below it. */
	static Set<String> tree(Store store, String id) {
		Set<String> ids = new LinkedHashSet<>(List.of(id));
		for (boolean more = true; more; ) {
			more = false;
			for (Map<String, Object> c : store.list("classes"))
				more |= ids.contains(c.get("parent")) && ids.add((String) c.get("id"));
		}
		return ids;
	}

	/** True when the keyword is empty or in the goods' name, brand, class (or its parent) or country. */
	static boolean matches(Store store, Map<String, Object> g, String key) {
		if (key.isEmpty())
			return true;
		Map<String, Object> c = store.find("classes", "id", (String) g.get("class_id"));
		Map<String, Object> parent = store.find("classes", "id", (String) c.get("parent"));
		String text = g.get("name") + " " + brand(store, g).get("brand_name") + " " + c.get("name") + " "
				+ (parent == null ? "" : parent.get("name")) + " " + store.find("countries", "id", (String) g.get("country_id")).get("name");
		return text.toLowerCase().contains(key.toLowerCase());
	}

	/** True when the comma list is empty or holds the value. */
	static boolean in(String list, Object value) {
		return list.isEmpty() || Arrays.asList(list.split(",")).contains(String.valueOf(value));
	}

	/** Brand and shop sort codes (1 default, 2 popularity, 3 sales, 4 new, 51 price up, 52 down) as 0..5. */
	static int order(String type) {
		int t = (int) num(type);
		return t > 50 ? t - 47 : Math.max(0, t - 1);
	}

	/** Sorts goods: 0 as seeded, 1 popularity (views and follows), 2 sales, 3 newest, 4 price up, 5 price down. */
	static void sort(Store store, List<Map<String, Object>> rows, int order) {
		if (order == 1)
			rows.sort(Comparator.comparingInt(g -> -(follows(store, "goods", g.get("goods_id"))
					+ (int) store.list("records").stream().filter(r -> g.get("goods_id").equals(r.get("goods_id"))).count())));
		else if (order == 2)
			rows.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
		else if (order == 3)
			rows.sort(Comparator.comparing((Map<String, Object> g) -> String.valueOf(g.get("add_time"))).reversed());
		else if (order == 4 || order == 5)
			rows.sort(Comparator.comparingDouble(g -> num(g.get("price")) * (order == 5 ? -1 : 1)));
	}

	static double num(Object value) {
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One past the largest numeric id in the list's key. */
	static String nextId(List<Map<String, Object>> rows, String key) {
		int max = 0;
		for (Map<String, Object> row : rows)
			max = Math.max(max, (int) num(row.get(key)));
		return max + 1 + "";
	}

	/** Page {@code page} (0 first) of any rows. */
	static <T> List<T> slice(MallServer.Req req, List<T> rows) {
		int from = Math.max(0, req.i("page", 0)) * Catalog.PAGE_SIZE;
		return new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + Catalog.PAGE_SIZE, rows.size())));
	}

	static Map<String, Object> brand(Store store, Map<String, Object> g) {
		return store.find("brands", "brand_id", (String) g.get("brand_id"));
	}

	/** A shop with its follower and goods counts. */
	static Map<String, Object> shop(Store store, String id) {
		Map<String, Object> shop = new LinkedHashMap<>(store.find("shops", "id", id));
		String follows = follows(store, "shop", id) + "";
		shop.put("favoritenum", follows);
		shop.put("foucs", follows);
		shop.put("goods_num", goods(store, g -> id.equals(g.get("shop_id"))).size() + "");
		return shop;
	}

	static int follows(Store store, String type, Object id) {
		int n = 0;
		for (Map<String, Object> f : store.list("favorites"))
			n += type.equals(f.get("type")) && String.valueOf(id).equals(f.get("id")) ? 1 : 0;
		return n;
	}

	/** The member's follow of that goods, brand or shop, or null. */
	static Map<String, Object> favorite(MallServer.Req req, String type, Object id) {
		for (Map<String, Object> f : favorites(req, type))
			if (String.valueOf(id).equals(f.get("id")))
				return f;
		return null;
	}

	/** The member's follows of the type, newest first. */
	static List<Map<String, Object>> favorites(MallServer.Req req, String type) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> f : req.store.list("favorites"))
			if (req.s("mid").equals(f.get("mid")) && type.equals(f.get("type")))
				rows.add(0, f);
		return rows;
	}

	/** The goods' comments for a tab (1 all, 2 good, 3 general, 4 bad, 5 with pictures), newest first. */
	static List<Map<String, Object>> comments(Store store, Map<String, Object> g, String type) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> c : store.list("comments")) {
			double score = num(c.get("main_score"));
			List<?> img = (List<?>) c.get("img");
			if (!g.get("goods_id").equals(c.get("goods_id")) || type.equals("2") && score < 4 || type.equals("3") && score != 3
					|| type.equals("4") && score > 2 || type.equals("5") && (img == null || img.isEmpty()))
				continue;
			Map<String, Object> row = new LinkedHashMap<>(c);
			Map<String, Object> user = store.user(String.valueOf(c.get("mid")));
			row.put("member_id", c.get("mid"));
			row.put("nickname", user == null ? "匿名用户" : user.get("nickname"));
			row.put("main_score", (int) score + "");
			row.putIfAbsent("reply", new ArrayList<>());
			rows.add(row);
		}
		rows.sort(Comparator.comparing((Map<String, Object> c) -> String.valueOf(c.get("add_time_one"))).reversed());
		return rows;
	}

	/** The SKU set of a goods that has options (attr, spec, option_ids), or null. */
	static Map<String, Object> spec(Store store, Map<String, Object> row) {
		Map<?, ?> chosen = (Map<?, ?>) row.get("spec");
		if (chosen == null)
			return null;
		// 同款的各规格, 每个规格即一个商品; 无货的不列 (当前商品除外)
		List<Map<String, Object>> skus = goods(store, g -> row.get("spu").equals(g.get("spu")) && (g == row || num(g.get("storage")) > 0));
		List<Object> keys = new ArrayList<>();
		List<Object> spec = new ArrayList<>();
		for (Map<String, Object> g : skus) {
			keys.add(g.get("spec"));
			spec.add(map("sku_id", g.get("goods_id"), "sku", g.get("code"), "cover", g.get("goods_id") + ".jpg",
					"price", g.get("price"), "storage", g.get("storage"), "spec", g.get("spec")));
		}
		List<Object> attrs = new ArrayList<>(), optionIds = new ArrayList<>();
		for (Map<String, Object> attr : store.list("specs")) {
			Object attrId = attr.get("attr_id");
			if (!chosen.containsKey(attrId))
				continue;
			optionIds.add(map("attr_id", attrId, "sku_option_id", chosen.get(attrId)));
			List<Object> options = new ArrayList<>();
			for (Object o : (List<?>) attr.get("option")) {
				Object id = ((Map<?, ?>) o).get("id");
				// 0 可选, 1 选中, 2 与当前其余选择组合无货
				Map<Object, Object> swapped = new LinkedHashMap<>(chosen);
				swapped.put(attrId, id);
				boolean used = false;
				for (Map<String, Object> g : goods(store, g -> row.get("spu").equals(g.get("spu"))))
					used |= id.equals(((Map<?, ?>) g.get("spec")).get(attrId));
				if (used)
					options.add(map("id", id, "option_name", ((Map<?, ?>) o).get("option_name"),
							"is_default", id.equals(chosen.get(attrId)) ? 1 : keys.contains(swapped) ? 0 : 2));
			}
			attrs.add(map("attr_id", attrId, "attr_name", attr.get("attr_name"), "option", options));
		}
		return map("attr", attrs, "spec", spec, "option_ids", optionIds);
	}

	/** The goods' description as HTML: name, subtitle, brand and pictures. */
	static String content(Store store, Map<String, Object> g) {
		StringBuilder html = new StringBuilder("<h3>").append(g.get("name")).append("</h3><p>").append(g.get("jingle"))
				.append("</p><p>品牌: ").append(brand(store, g).get("brand_name")).append("</p>");
		for (String img : new String[] {g.get("goods_id") + ".jpg", g.get("goods_id") + "_2.jpg"})
			html.append("<img src=\"https://cdn.mall.example/uploads/goods/").append(img).append("\" width=\"100%\"/>");
		return html.toString();
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ title + "</title></head><body>" + body + "</body></html>";
	}
}
