package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.Browse.nextId;
import static com.torrelix.mall.stub.Browse.num;
import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The replacement's cart, checkout, address and payment endpoints. Orders are split by shop and warehouse
 * ("warehouses" rows, chosen by the goods' is_normal); a coupon's log_id is the claimed coupon's coupon_id.
 */
class Checkout {

	/** 未付款订单的保留时间(秒) */
	static final long PAY_TIME = 1800;

	static void register(MallServer server) {
		// 购物车
		server.on("Cart/cart", req -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> cart : req.store.list("carts"))
				if (req.s("mid").equals(cart.get("mid")))
					rows.add(cartRow(req.store, cart));
			// 同店同仓的排在一起
			rows.sort(Comparator.comparing(row -> row.get("shop_id") + "_" + row.get("warehouse_id")));
			return map("code", 1, "msg", "成功", "list", rows);
		});
		server.on("Cart/cartSetNum", req -> {
			Map<String, Object> cart = req.store.find("carts", "cart_id", req.s("cart_id"));
			if (cart == null)
				return fail("购物车中没有该商品");
			int n = req.i("goods_num", 0), storage = (int) num(req.store.find("goods", "goods_id", (String) cart.get("goods_id")).get("storage"));
			if (n <= 0)
				return fail("购买数量不正确");
			if (n > storage)
				return fail(storage <= 0 ? "商品库存不足" : "库存不足，你最多可以购买" + storage + "件");
			cart.put("goods_num", n + "");
			return ok("修改成功", null);
		});
		server.on("Cart/cartDel", req -> {
			List<String> ids = Arrays.asList(req.s("cart_ids").split(","));
			return req.store.list("carts").removeIf(cart -> ids.contains(String.valueOf(cart.get("cart_id")))) ? ok("删除成功", null) : fail("商品不存在");
		});

		// 确认订单与下单
		server.on("Cart/orderConfirm", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			Map<String, Object> address = mine(req, "addresses", "id", req.s("address_id"));
			for (Map<String, Object> row : req.store.list("addresses"))
				if (address == null && req.s("mid").equals(row.get("mid")) && "1".equals(row.get("is_default")))
					address = row;
			if (address == null)
				address = mine(req, "addresses", "mid", req.s("mid"));
			Object groups = groups(req, address);
			if (groups instanceof String)
				return fail((String) groups);
			// 下单凭据, 防止重复提交
			String token = UUID.randomUUID().toString().replace("-", "");
			user.put("order_token", token);
			return ok("成功", map("token", token, "member_address", address, "list", groups));
		});
		server.on("Cart/createOrderToDb", req -> {
			Store store = req.store;
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			if (!req.s("token").equals(user.get("order_token")))
				return fail("订单已提交，请勿重复提交");
			Map<String, Object> address = mine(req, "addresses", "id", req.s("address_id"));
			if (address == null)
				return fail("请选择收货地址");
			Object result = groups(req, address);
			if (result instanceof String)
				return fail((String) result);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> groups = (List<Map<String, Object>>) result;
			// 每组至多一张券, 须是该组可用的, 一张券只用一次
			List<String> logIds = strings(req.s("couponarr"));
			if (logIds.size() > groups.size())
				return fail("优惠券不可用");
			List<Map<String, Object>> coupons = new ArrayList<>();
			Set<String> used = new HashSet<>();
			for (int i = 0; i < groups.size(); i++) {
				String id = i < logIds.size() ? logIds.get(i) : null;
				Map<String, Object> coupon = null;
				for (Object c : (List<?>) groups.get(i).get("coupon"))
					if (((Map<?, ?>) c).get("log_id").equals(id))
						coupon = (Map<String, Object>) c;
				if (id != null && (coupon == null || !used.add(id)))
					return fail("优惠券不可用");
				coupons.add(coupon);
			}
			Map<String, Object> shipTo = new LinkedHashMap<>(address);
			shipTo.remove("mid");
			List<String> sns = new ArrayList<>();
			long now = System.currentTimeMillis() / 1000;
			for (int i = 0; i < groups.size(); i++) {
				Map<String, Object> group = groups.get(i), coupon = coupons.get(i);
				double value = coupon == null ? 0 : num(coupon.get("value"));
				double[] amount = amounts(group, value);
				List<Object> goods = new ArrayList<>();
				for (Object o : (List<?>) group.get("goods")) {
					Map<?, ?> item = (Map<?, ?>) o;
					Map<String, Object> row = store.find("goods", "goods_id", (String) item.get("goods_id"));
					int n = (int) num(item.get("goods_num"));
					row.put("storage", (int) num(row.get("storage")) - n + "");
					row.put("sales", (int) num(row.get("sales")) + n + "");
					if (req.s("type").equals("2"))
						store.list("carts").removeIf(cart -> req.s("mid").equals(cart.get("mid")) && row.get("goods_id").equals(cart.get("goods_id")));
					goods.add(map("goods_id", row.get("goods_id"), "goods_name", row.get("name"), "goods_price", item.get("goods_price"),
							"goods_num", n + "", "cover", item.get("cover")));
				}
				if (coupon != null)
					for (Map<String, Object> row : store.list("user_coupons"))
						if (req.s("mid").equals(row.get("mid")) && coupon.get("log_id").equals(String.valueOf(row.get("coupon_id"))))
							row.put("status", "2");
				String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), sn;
				for (int n = store.list("orders").size() + 1; store.find("orders", "order_sn", sn = day + String.format("%05d", n)) != null; n++)
					;
				sns.add(sn);
				// status 为界面用的状态: 1 待付款, 2 待发货, 3 待收货, 4 待评价, 6 售后, 0 已关闭
				store.list("orders").add(map("id", nextId(store.list("orders"), "id"), "mid", req.s("mid"), "order_sn", sn,
						"order_status", "0", "status", "1", "refund_status", "0", "add_time", now + "", "expire_time", PAY_TIME,
						"shop_id", group.get("shop_id"), "shop_name", group.get("ware"), "ware_name", group.get("ware_name"),
						"ciq_type", store.find("warehouses", "id", (String) group.get("ware_id")).get("ciq_type"),
						"goods_amount", money(amount[0]), "coupon_value", money(value), "coupon_id", coupon == null ? null : coupon.get("log_id"),
						"freight", money(amount[1]), "tax", money(amount[2]), "order_discount", "0.00", "order_amount", money(amount[3]),
						"goods", goods, "proof_image", new ArrayList<>(), "address", shipTo, "delivery", req.s("delivery"), "source", req.s("source")));
			}
			user.remove("order_token");
			return ok("订单提交成功", String.join(",", sns));
		});

		// 支付
		server.on("Order/orderPay", req -> {
			List<Object> list = new ArrayList<>();
			long expire = PAY_TIME;
			for (String sn : req.s("order_sn").split(",")) {
				Map<String, Object> order = mine(req, "orders", "order_sn", sn);
				if (order != null && "0".equals(order.get("order_status")) && expire(order) > 0) {
					order.put("expire_time", expire(order));
					expire = Math.min(expire, expire(order));
					list.add(order);
				}
			}
			return list.isEmpty() ? fail("订单不存在或已支付") : ok("成功", map("expire_time", expire, "order", list));
		});
		server.on("Payment/pay", req -> {
			Map<String, Object> order = mine(req, "orders", "order_sn", req.s("order_sn"));
			if (order == null)
				return fail("订单不存在");
			if (!"0".equals(order.get("order_status")))
				return fail("订单已支付或已关闭");
			if (expire(order) <= 0)
				return fail("订单已超时，请重新下单");
			String sn = req.s("order_sn"), amount = (String) order.get("order_amount"), type = req.s("type"), now = System.currentTimeMillis() / 1000 + "";
			// 支付宝与微信: 交给 SDK 的下单信息, 付款结果由支付方通知
			if (type.equals("alipay") || type.equals("wxpay")) {
				order.put("pay_type", type);
				String info = "out_trade_no=" + sn + "&total_amount=" + amount + "&subject=商城订单&timestamp=" + now;
				// The sign in both answers is the Java hash code of the order string in hex. A
				// real Alipay order string carries an RSA signature over its parameters, and a
				// real WeChat Pay request is signed with MD5 or HMAC-SHA256 using the merchant
				// key. So the real payment SDKs would reject these, and the app's payment call can
				// only be exercised up to handing them over.
				return map("code", 1, "msg", "成功", "pay_info", type.equals("alipay") ? info + "&sign=" + Integer.toHexString(info.hashCode())
						: map("appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + now + sn,
								"noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", now, "package", "Sign=WXPay",
								"sign", Integer.toHexString(info.hashCode()).toUpperCase()));
			}
			if (!type.equals("mlmgpay"))
				return fail("请选择支付方式");
			if ("10".equals(order.get("ciq_type")))
				return fail("重庆保税仓商品暂不支持购物卡支付");
			Map<String, Object> card = mine(req, "cards", "account", req.s("account"));
			if (card == null)
				return fail("购物卡不存在");
			if (!"1".equals(card.get("status")))
				return fail("购物卡未激活");
			if (!req.s("password").equals(card.get("password")))
				return fail("购物卡密码错误");
			if (Cards.money(card.get("balance")).compareTo(Cards.money(amount)) < 0)
				return fail("购物卡余额不足");
			card.put("balance", Cards.money(card.get("balance")).subtract(Cards.money(amount)).toPlainString());
			Cards.addBill(req.store, card, "2", Cards.money(amount), sn, "订单支付");
			order.put("order_status", "1");
			order.put("status", "2");
			order.put("pay_type", type);
			order.put("pay_time", now);
			return map("code", 1, "msg", "支付成功", "pay_info", "");
		});

		// 收货地址
		server.on("My/Address", req -> {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> row : req.store.list("addresses"))
				if (req.s("mid").equals(row.get("mid")))
					list.add(row);
			return list;
		});
		server.on("My/AddAddress", req -> saveAddress(req, null));
		server.on("My/EditAddress", req -> {
			Map<String, Object> row = mine(req, "addresses", "id", req.s("id"));
			return row == null ? fail("地址不存在") : saveAddress(req, row);
		});
		server.on("My/DefAddress", req -> {
			Map<String, Object> row = mine(req, "addresses", "id", req.s("id"));
			if (row == null)
				return fail("地址不存在");
			for (Map<String, Object> other : req.store.list("addresses"))
				if (req.s("mid").equals(other.get("mid")))
					other.put("is_default", other == row ? "1" : "0");
			return ok("设置成功", null);
		});
		server.on("My/DeleteAddress", req -> {
			Map<String, Object> row = mine(req, "addresses", "id", req.s("id"));
			if (row == null)
				return map("code", 0, "msg", "地址不存在", "data", 0);
			req.store.list("addresses").remove(row);
			// 删了默认地址时, 余下的第一个成为默认
			Map<String, Object> first = mine(req, "addresses", "mid", req.s("mid"));
			if ("1".equals(row.get("is_default")) && first != null)
				first.put("is_default", "1");
			return map("code", 1, "msg", "删除成功", "data", 1);
		});
	}

	/** A cart line with its goods, shop and warehouse, in the shape vo.Cart reads. */
	private static Map<String, Object> cartRow(Store store, Map<String, Object> cart) {
		Map<String, Object> g = store.find("goods", "goods_id", (String) cart.get("goods_id")), ware = warehouse(store, g);
		// 从秒杀加购的 (带 event_goods_id): 秒杀价与秒杀余量
		Map<String, Object> sk = store.find("seckill_goods", "event_goods_id", String.valueOf(cart.get("event_goods_id")));
		return map("cart_id", cart.get("cart_id"), "goods_id", g.get("goods_id"), "name", g.get("name"), "cover", g.get("goods_id") + ".jpg",
				"price", g.get("price"), "goods_num", cart.get("goods_num"), "storage", g.get("storage"), "status", g.getOrDefault("status", "1"),
				"is_seckill", sk == null ? 0 : 1, "seckill_price", sk == null ? g.get("price") : sk.get("event_price"),
				"seckill_storage", sk == null ? 0 : (int) (num(sk.get("goods_num")) - num(sk.get("buy_num"))), "shop_id", g.get("shop_id"),
				"shop_name", store.find("shops", "id", (String) g.get("shop_id")).get("name"), "warehouse_id", ware.get("id"),
				"warehouse_name", ware.get("name"), "is_normal", g.get("is_normal"), "is_store", "0", "replace_sale", "0");
	}

	/** The warehouse that ships the goods: the first of its kind (is_normal: "1" domestic, "0" imported). */
	private static Map<String, Object> warehouse(Store store, Map<String, Object> g) {
		return store.find("warehouses", "is_normal", (String) g.get("is_normal"));
	}

	/**
	 * The goods to settle ("ids": goods ids; type "1" buy now with "num", "2" from the cart) grouped by shop and
	 * warehouse as OrderSure rows with their freight template and the member's usable coupons; or why not.
	 */
	private static Object groups(MallServer.Req req, Map<String, Object> address) {
		Store store = req.store;
		Map<String, Object> freight = store.find("freights", "province_id", address == null ? "0" : (String) address.get("province_id"));
		if (freight == null)
			freight = store.find("freights", "province_id", "0");
		Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
		for (String id : strings(req.s("ids"))) {
			Map<String, Object> g = store.find("goods", "goods_id", id), cart = mine(req, "carts", "goods_id", id);
			int n = req.s("type").equals("1") ? req.i("num", 0) : cart == null ? 0 : (int) num(cart.get("goods_num"));
			if (g == null || "0".equals(g.get("status")))
				return "商品已下架";
			if (n <= 0)
				return "请选择要结算的商品";
			if (n > num(g.get("storage")))
				return g.get("name") + " 库存不足";
			Map<String, Object> ware = warehouse(store, g), shop = store.find("shops", "id", (String) g.get("shop_id"));
			Map<String, Object> group = groups.computeIfAbsent(shop.get("id") + "_" + ware.get("id"), key -> map("id", key,
					"shop_id", shop.get("id"), "ware", shop.get("name"), "ware_id", ware.get("id"), "ware_name", ware.get("name"),
					"goods_kg", 0.0, "postage_quota", num(shop.get("postage_quota")), "special_postage_quota", 0, "special_events_amount", 0,
					"special_filter_coupon", 0, "no_freight_amount", 0, "goods", new ArrayList<>(), "coupon", new ArrayList<>()));
			// 每件按 0.5kg 计重
			group.put("goods_kg", num(group.get("goods_kg")) + 0.5 * n);
			((List<Object>) group.get("goods")).add(map("goods_id", id, "name", g.get("name"), "cover", id + ".jpg", "price", g.get("price"),
					"goods_price", g.get("price"), "goods_num", n + "", "is_normal", g.get("is_normal"), "class_id", g.get("class_id"),
					"tax_info", map("taxs", "0".equals(g.get("is_normal")) ? 11.9 : 0)));
		}
		if (groups.isEmpty())
			return "请选择要结算的商品";
		for (Map<String, Object> group : groups.values()) {
			Map<String, Object> ware = store.find("warehouses", "id", (String) group.get("ware_id"));
			if ("0".equals(ware.get("is_normal")) && amounts(group, 0)[0] > 2000)
				return "保税商品总金额不能大于2000，请分开结算";
			// 运费: 首重按收货省份, 续重按仓库
			group.put("freight_info", map("first_num", "1", "first_price", freight.get("freight"), "add_num", "1",
					"add_price", ware.get("add_price"), "freight_type", ware.get("is_normal")));
			for (Map<String, Object> row : store.list("user_coupons")) {
				Map<String, Object> coupon = store.find("coupons", "id", String.valueOf(row.get("coupon_id")));
				if (!req.s("mid").equals(row.get("mid")) || !"1".equals(row.get("status")) || coupon == null)
					continue;
				long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(String.valueOf(coupon.get("coupon_end")).substring(0, 10)));
				if (days < 0) {
					row.put("status", "3");
					continue;
				}
				// 本店或全场券, 限定分类的只计该分类下的商品
				String shop = String.valueOf(coupon.get("shop_id")), cls = String.valueOf(coupon.getOrDefault("goods_class", "0"));
				double eligible = 0;
				for (Object o : (List<?>) group.get("goods")) {
					Map<?, ?> g = (Map<?, ?>) o;
					if (cls.equals("0") || cls.isEmpty() || Browse.tree(store, cls).contains(g.get("class_id")))
						eligible += num(g.get("goods_price")) * num(g.get("goods_num"));
				}
				if ((shop.equals("0") || shop.equals(group.get("shop_id"))) && eligible > 0 && eligible >= num(coupon.get("quota")))
					((List<Object>) group.get("coupon")).add(map("log_id", String.valueOf(coupon.get("id")), "name", coupon.get("name"),
							"value", coupon.get("value"), "quota", coupon.get("quota"), "coupon_end", coupon.get("coupon_end"),
							"end_lastday", days, "scope", coupon.get("scope"), "shop_id", shop, "goods_class", cls));
			}
		}
		return new ArrayList<>(groups.values());
	}

	/**
	 * A group's goods total, freight, tax and amount with the coupon's value, as OrderSureActivity sums them: freight
	 * below the shop's free-postage quota (after the coupon) is first weight plus each started extra weight; imported
	 * goods pay their tax rate on their price plus their share of the freight.
	 */
	static double[] amounts(Map<String, Object> group, double coupon) {
		List<?> goods = (List<?>) group.get("goods");
		double total = 0, freight = 0, tax = 0;
		for (Object o : goods)
			total += num(((Map<?, ?>) o).get("goods_price")) * num(((Map<?, ?>) o).get("goods_num"));
		double paid = total - coupon, quota = num(group.get("postage_quota"));
		Map<?, ?> f = (Map<?, ?>) group.get("freight_info");
		if (f != null && (quota == 0 || paid < quota)) {
			double kg = num(group.get("goods_kg")), first = num(f.get("first_num"));
			freight = num(f.get("first_price")) + (kg <= first ? 0 : Math.max(1, Math.ceil((kg - first) / num(f.get("add_num")))) * num(f.get("add_price")));
		}
		for (Object o : goods) {
			Map<?, ?> g = (Map<?, ?>) o;
			double price = num(g.get("goods_price")) * num(g.get("goods_num")), share = paid > 0 ? round(price * freight / paid, 3) : 0;
			tax += round((price + share) * num(((Map<?, ?>) g.get("tax_info")).get("taxs")) / 100, 3);
		}
		tax = round(tax, 2);
		return new double[] {total, freight, tax, total + freight + tax - coupon};
	}

	private static double round(double value, int places) {
		double scale = Math.pow(10, places);
		return Math.round(value * scale) / scale;
	}

	private static String money(double value) {
		return String.format("%.2f", value);
	}

	/** Seconds left to pay the order. */
	static long expire(Map<String, Object> order) {
		return (long) num(order.get("add_time")) + PAY_TIME - System.currentTimeMillis() / 1000;
	}

	/** A JSON list of strings as the app sends it (its nulls kept), or a comma list. */
	private static List<String> strings(String text) {
		if (text.startsWith("["))
			return new Gson().fromJson(text, new TypeToken<List<String>>() {
			}.getType());
		return text.isEmpty() || text.equals("null") ? new ArrayList<>() : Arrays.asList(text.split(","));
	}

	/** The member's first row of the list whose key is the value, or null. */
	private static Map<String, Object> mine(MallServer.Req req, String list, String key, String value) {
		for (Map<String, Object> row : req.store.list(list))
			if (req.s("mid").equals(row.get("mid")) && value.equals(String.valueOf(row.get(key))))
				return row;
		return null;
	}

	private static Object saveAddress(MallServer.Req req, Map<String, Object> row) {
		if (req.user() == null)
			return fail("请先登录");
		if (req.s("truename").trim().isEmpty() || req.s("address").trim().isEmpty())
			return fail("请填写收货人和详细地址");
		if (!req.s("telephone").matches("1\\d{10}"))
			return fail("手机号码格式不正确");
		// 身份证: 18位, 末位为校验码
		String code = req.s("id_code").toUpperCase();
		int sum = 0;
		for (int i = 0; code.matches("[1-9]\\d{16}[\\dX]") && i < 17; i++)
			sum += (code.charAt(i) - '0') * new int[] {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}[i];
		if (!code.matches("[1-9]\\d{16}[\\dX]") || "10X98765432".charAt(sum % 11) != code.charAt(17))
			return fail("身份证号码不正确");
		String area = area(req.s("province_id"), req.s("city_id"), req.s("area_id"));
		if (area == null)
			return fail("请选择正确的地区");
		List<Map<String, Object>> rows = req.store.list("addresses");
		if (row == null)
			rows.add(row = map("id", nextId(rows, "id"), "mid", req.s("mid"), "is_default", mine(req, "addresses", "mid", req.s("mid")) == null ? "1" : "0"));
		row.putAll(map("truename", req.s("truename").trim(), "phone", req.s("telephone"), "area_info", area, "address", req.s("address").trim(),
				"id_code", code, "province_id", req.s("province_id"), "city_id", req.s("city_id"), "area_id", req.s("area_id")));
		return map("code", 1, "msg", "保存成功", "address_id", row.get("id"));
	}

	/** "省 市 区" for region ids that nest in the app's district.xml, or null. */
	private static String area(String province, String city, String district) {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/assets/district.xml"))
					.getElementsByTagName("district");
			for (int i = 0; i < list.getLength(); i++) {
				Element d = (Element) list.item(i), c = (Element) d.getParentNode(), p = (Element) c.getParentNode();
				if (d.getAttribute("id").equals(district) && c.getAttribute("id").equals(city) && p.getAttribute("id").equals(province))
					return p.getAttribute("name") + " " + c.getAttribute("name") + " " + d.getAttribute("name");
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("src/main/assets/district.xml", e);
		}
	}
}
