package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The replacement's browsing endpoints: the home page and the goods lists, computed from the store. */
class Catalog {

	static final int PAGE_SIZE = 10;

	static void register(MallServer server) {
		server.on("Index/home", req -> {
			Store store = req.store;
			Map<String, Object> user = req.user();
			boolean card = false;
			if (user != null)
				for (Map<String, Object> row : store.list("cards"))
					card |= user.get("id").equals(row.get("mid"));
			List<Object> eventGoods = new ArrayList<>();
			for (Map<String, Object> goods : store.list("goods"))
				eventGoods.add(goods(goods));
			List<Object> globalSale = new ArrayList<>();
			for (Map<String, Object> brand : store.list("brands")) {
				List<Object> brandGoods = new ArrayList<>();
				for (Map<String, Object> goods : store.list("goods"))
					if (brand.get("brand_id").equals(goods.get("brand_id")))
						brandGoods.add(goods(goods));
				globalSale.add(map("id", brand.get("brand_id"), "name", brand.get("brand_name"), "event_goods", brandGoods,
						"url_type", "brand", "url_param", map("id", brand.get("brand_id"))));
			}
			// 秒杀: 当前场次的商品与距结束(或开始)的秒数
			Object seckill = "[]";
			List<Map<String, Object>> slots = Topics.slots(store);
			if (!slots.isEmpty()) {
				Map<String, Object> slot = slots.get(0);
				List<Map<String, Object>> list = Topics.seckill(store, "time_id", (String) slot.get("id"), (String) slot.get("event_id"), slot.get("start_time"));
				for (Map<String, Object> goods : list)
					goods.put("storage", store.find("goods", "goods_id", (String) goods.get("goods_id")).get("storage"));
				if (!list.isEmpty())
					seckill = map("list", list, "time", map("seckill_time", slot.get("seckill_time"),
							"time_status", slot.get("seckill_status").equals(2) ? "结束" : "开始"));
			}
			return map("shopping_card", card ? "1" : "0", "banner", store.list("banners"),
					"headlines", store.list("headlines"),
					"activity", map("list", store.list("banners"), "goods", eventGoods),
					"seckill", seckill, "classEvent", null, "global_sale", globalSale);
		});
		server.on("Goods/getRecommondedGoods", req -> {
			List<Map<String, Object>> all = new ArrayList<>(req.store.list("goods"));
			Map<String, Object> self = req.store.find("goods", "goods_id", req.s("goods_id"));
			// 商品页不荐自身及同款的其他规格, 购物车页不荐已加购的
			all.removeIf(goods -> goods == self || self != null && self.get("spu") != null && self.get("spu").equals(goods.get("spu"))
					|| req.s("type").equals("cart") && req.store.list("carts").stream()
							.anyMatch(cart -> req.s("mid").equals(cart.get("mid")) && goods.get("goods_id").equals(cart.get("goods_id"))));
			all.sort(Comparator.comparing((Map<String, Object> goods) -> Integer.parseInt((String) goods.get("sales"))).reversed());
			return ok("成功", map("list", page(req, all)));
		});
	}

	/** A goods row in the shape the lists read: the seed's fields plus id, cover and the event price. */
	static Map<String, Object> goods(Map<String, Object> row) {
		Map<String, Object> goods = new LinkedHashMap<>(row);
		goods.put("id", row.get("goods_id"));
		goods.put("cover", row.get("goods_id") + ".jpg");
		goods.put("img", row.get("goods_id") + ".jpg");
		goods.put("event_price", row.get("price"));
		goods.put("is_zy", Integer.parseInt((String) row.get("is_zy")));
		goods.put("is_ms", "0".equals(row.get("is_normal")) ? "0" : "");
		goods.put("promotion_tab", "");
		goods.put("goods_num", "");
		goods.put("buy_num", 0);
		return goods;
	}

	/** Page {@code page} (0 first) of the rows, as goods. */
	static List<Object> page(MallServer.Req req, List<Map<String, Object>> rows) {
		List<Object> list = new ArrayList<>();
		int from = Math.max(0, req.i("page", 0)) * PAGE_SIZE;
		for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++)
			list.add(goods(rows.get(i)));
		return list;
	}
}
