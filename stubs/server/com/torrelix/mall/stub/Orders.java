/*
 * Registers the order, after-sale, comment, logistics, points and message handlers on a
 * MallServer, each reading and changing order, comment, point, cart, coupon and message rows in
 * the shared Store. A handler finds the caller's order through order(req), which goes through
 * mine(req), so any listing or lookup first closes that member's unpaid orders whose payment time
 * has run out, with cancel returning their stock and coupons. Status changes go through step,
 * which writes order_status and the app's status together so the two codes stay paired. ship moves
 * a paid order to shipped and holds the Store's lock while doing so. Points for a paid order are
 * written by award once per order_sn, either when points are read or when the order is deleted,
 * while each comment adds its own points row. An after-sale application saves the order's earlier
 * codes so that withdrawing it can restore them.
 */
package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.Browse.nextId;
import static com.torrelix.mall.stub.Browse.num;
import static com.torrelix.mall.stub.Browse.slice;
import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement's order, after-sale, comment, logistics, points and message endpoints. An order keeps order_status
 * ("0" unpaid, "1" paid, "2" shipped, "3" received, "5" commented, "4" after-sale, "9" cancelled) and the app's status
 * (1 待付款, 2 待发货, 3 待收货, 4 待评价, 5 已完成, 6 售后, 0 已关闭) in step; {@link #ship} is the shop staff's shipping.
 */
public class Orders {

	static final String EXPRESS = "顺丰速运", SYS_TEL = "400-800-8888", SERVICE_TIME = "每天 9:00-21:00";
	/** 商家处理退款申请的时限(秒) */
	static final long REFUND_TIME = 3 * 86400;
	/** 每条评价得的积分; 订单每付1元得1积分 */
	static final int COMMENT_POINTS = 10;

	static void register(MallServer server) {
		// 订单列表: type 0 全部, 1-4 及 6(售后) 按界面状态
		server.on("Order/order", req -> {
			List<Object> rows = new ArrayList<>();
			for (Map<String, Object> order : mine(req))
				if (req.s("type").equals("0") || req.s("type").equals(order.get("status")))
					rows.add(view(req.store, order));
			return map("code", 1, "msg", "成功", "info", slice(req, rows));
		});
		server.on("Order/orderDetail", req -> {
			Map<String, Object> order = order(req);
			if (order == null)
				return fail("订单不存在");
			Map<String, Object> view = view(req.store, order);
			return ok("成功", map("order_log", track(order).get(0), "order_address", order.get("address"), "order", view, "order_goods", view.get("goods")));
		});
		// 取消(待付款)、确认收货(待收货)、删除(已关闭或已完成)
		server.on("Order/orderOperate", req -> {
			Map<String, Object> order = order(req);
			if (order == null)
				return fail("订单不存在");
			String type = req.s("type"), status = (String) order.get("status");
			if (type.equals("cancel") && status.equals("1")) {
				if (req.s("reason").isEmpty())
					return fail("请选择取消原因");
				cancel(req.store, order, req.s("reason"));
				return ok("订单已取消", null);
			}
			if (type.equals("delivery") && status.equals("3")) {
				step(order, "3", "4");
				order.put("receive_time", now() + "");
				return ok("已确认收货", null);
			}
			if (type.equals("delete") && (status.equals("0") || status.equals("5"))) {
				award(req.store, order);
				req.store.list("orders").remove(order);
				return ok("订单已删除", null);
			}
			return fail("该订单当前不能进行此操作");
		});
		server.on("Order/checkBuyAgain", req -> buyAgain(req, false));
		server.on("Order/orderTbCart", req -> buyAgain(req, true));
		server.on("My/logisticsInfo", req -> {
			Map<String, Object> order = order(req);
			if (order == null)
				return fail("订单不存在");
			String state = order.containsKey("receive_time") ? "已签收" : order.containsKey("ship_time") ? "运输中" : "待发货";
			return ok("成功", map("goods_cover", ((Map<?, ?>) ((List<?>) order.get("goods")).get(0)).get("cover"), "express_status", state,
					"express", map("shipping_name", order.get("shipping_name"), "shipping_code", order.get("shipping_code")), "logistics_lnfo", track(order)));
		});

		// 评价与追评
		server.on("Order/doComment", req -> {
			Map<String, Object> order = order(req);
			if (order == null || !"4".equals(order.get("status")))
				return fail("该订单不能评价");
			List<Map<String, Object>> items = new Gson().fromJson(req.s("goodscomment"), new TypeToken<List<Map<String, Object>>>() {
			}.getType());
			List<?> goods = (List<?>) order.get("goods");
			if (items == null || items.size() != goods.size())
				return fail("请评价订单中的全部商品");
			for (Map<String, Object> item : items) {
				if (num(item.get("score")) < 1 || num(item.get("score")) > 5 || item.get("content") == null || item.get("content").toString().trim().isEmpty())
					return fail("请为每件商品打分并填写评价");
				if (goods.stream().noneMatch(g -> ((Map<?, ?>) g).get("goods_id").equals(item.get("goods_id"))))
					return fail("商品不在该订单中");
			}
			List<Map<String, Object>> comments = req.store.list("comments");
			long now = now();
			for (Map<String, Object> item : items) {
				String id = nextId(comments, "id");
				comments.add(map("id", id, "goods_id", item.get("goods_id"), "mid", req.s("mid"), "order_sn", order.get("order_sn"),
						"main_score", (int) num(item.get("score")) + "", "content_one", String.valueOf(item.get("content")).trim(),
						"add_time_one", time(now, "yyyy-MM-dd HH:mm"), "add_time", now + "", "img", images(id, item.get("img")), "reply", new ArrayList<>()));
				points(req.store, req.s("mid"), "评价商品", COMMENT_POINTS, now);
			}
			step(order, "5", "5");
			return ok("评价成功", null);
		});
		server.on("Order/commentTwo", req -> {
			Map<String, Object> c = comment(req.store, req.s("order_sn"), req.s("goods_id"));
			if (c == null)
				return fail("评价不存在");
			return ok("成功", map("comment_goods", map("id", c.get("id"), "main_score", c.get("main_score"), "content_one", c.get("content_one"),
					"cover", c.get("goods_id") + ".jpg", "add_time_one", c.get("add_time"))));
		});
		server.on("Order/doCommentTwo", req -> {
			Map<String, Object> c = req.store.find("comments", "id", req.s("comment_id"));
			if (c == null)
				return fail("评价不存在");
			if (followUp(c))
				return fail("该商品已追评");
			if (req.s("goodscomment").trim().isEmpty())
				return fail("请填写评价内容");
			((List<Object>) c.get("reply")).add(map("parent_id", "0", "add_time_one", time(now(), "yyyy-MM-dd HH:mm"),
					"content_one", req.s("goodscomment").trim(), "show_pic2", images(c.get("id") + "_2", req.s("img"))));
			return ok("追评成功", null);
		});

		// 售后: 待发货或待收货的订单可申请, 商家审核前可修改或撤销
		server.on("Refund/doApplyAfterSale", req -> {
			Map<String, Object> order = order(req);
			if (order == null || !("2".equals(order.get("status")) || "3".equals(order.get("status"))))
				return fail("该订单不能申请售后");
			Map<String, Object> refund = map("from_order_status", order.get("order_status"), "from_status", order.get("status"), "log", new ArrayList<>());
			String error = refund(req, order, refund, "您提交了退款申请，等待商家审核");
			if (error != null)
				return fail(error);
			order.put("refund", refund);
			order.put("refund_status", "1");
			step(order, "4", "6");
			message(req.store, order.get("mid"), "售后通知", "您的订单" + order.get("order_sn") + "已申请退款，等待商家审核", null, null);
			return ok("申请已提交，等待商家审核", null);
		});
		server.on("Refund/updateApplyAfterSale", req -> {
			Map<String, Object> order = order(req), refund = order == null ? null : (Map<String, Object>) order.get("refund");
			if (refund == null || "2".equals(refund.get("other_chose")))
				return fail("该退款申请不能修改");
			String error = refund(req, order, refund, "您修改了退款申请，等待商家审核");
			return error == null ? ok("修改成功，等待商家审核", null) : fail(error);
		});
		server.on("Refund/afterSale", req -> {
			Map<String, Object> order = order(req), refund = order == null ? null : (Map<String, Object>) order.get("refund");
			if (refund == null)
				return fail("没有售后申请");
			List<?> proof = (List<?>) order.get("proof_image"), log = (List<?>) refund.get("log");
			List<Object> events = new ArrayList<>();
			for (Object e : log)
				events.add(0, e);
			return ok("成功", map("address", map("shop_address", order.get("ware_name"), "shop_phone", SYS_TEL, "shop_name", order.get("shop_name")),
					"info", map("status", refund.get("status"), "other_chose", refund.get("other_chose"), "order_status", refund.get("from_status"),
							"end_time", Math.max(0, (long) num(refund.get("end_time")) - now()), "proof_image", proof.isEmpty() ? "0" : proof),
					"service_time", SERVICE_TIME, "sysTel", SYS_TEL, "orderLog", events));
		});
		server.on("Refund/cancleAfter", req -> {
			Map<String, Object> order = order(req), refund = order == null ? null : (Map<String, Object>) order.get("refund");
			if (refund == null || "2".equals(refund.get("other_chose")))
				return fail("该退款申请不能撤销");
			step(order, (String) refund.get("from_order_status"), (String) refund.get("from_status"));
			order.remove("refund");
			order.put("refund_status", "0");
			order.put("proof_image", new ArrayList<>());
			message(req.store, order.get("mid"), "售后通知", "您已撤销订单" + order.get("order_sn") + "的退款申请", null, null);
			return ok("已撤销退款申请", null);
		});

		// 积分
		server.on("My/myPoints", req -> {
			if (req.user() == null)
				return fail("请先登录");
			int sum = 0;
			for (Map<String, Object> row : points(req))
				sum += (int) num(row.get("this_points"));
			return ok("成功", map("points", sum + ""));
		});
		server.on("My/pointLog", req -> {
			// status 1 全部, 2 获得, 3 兑换, 4 过期; 积分只由付款与评价获得
			List<Map<String, Object>> rows = req.s("status").equals("1") || req.s("status").equals("2") ? points(req) : new ArrayList<>();
			return ok("成功", map("list", slice(req, rows)));
		});

		// 消息
		server.on("Message/getMessage", req -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> m : req.store.list("messages"))
				if (req.s("mid").equals(m.get("mid")))
					rows.add(0, m);
			return ok("成功", map("message", slice(req, rows)));
		});
		server.on("Message/readMessage", req -> {
			for (Map<String, Object> m : req.store.list("messages"))
				if (req.s("mid").equals(m.get("mid")))
					m.put("is_read", "1");
			return ok("成功", null);
		});
	}

	/** 商家发货: 已付款的订单转为待收货, 给出运单号并通知买家; 订单未付款时为 false. */
	public static boolean ship(Store store, String orderSn) {
		synchronized (store) {
			Map<String, Object> order = store.find("orders", "order_sn", orderSn);
			if (order == null || !"1".equals(order.get("order_status")))
				return false;
			step(order, "2", "3");
			order.put("shipping_name", EXPRESS);
			order.put("shipping_code", "SF" + orderSn);
			order.put("ship_time", now() + "");
			message(store, order.get("mid"), "物流通知", "您的订单" + orderSn + "已发货，" + EXPRESS + "运单号SF" + orderSn, "logistics", orderSn);
			return true;
		}
	}

	private static void step(Map<String, Object> order, String orderStatus, String status) {
		order.put("order_status", orderStatus);
		order.put("status", status);
	}

	/** The member's orders, newest first; unpaid ones past their time are closed. */
	private static List<Map<String, Object>> mine(MallServer.Req req) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> order : req.store.list("orders"))
			if (req.s("mid").equals(order.get("mid"))) {
				if ("0".equals(order.get("order_status")) && Checkout.expire(order) <= 0)
					cancel(req.store, order, "超时未支付，订单自动关闭");
				rows.add(0, order);
			}
		return rows;
	}

	/** The member's order named by "order_sn", or null. */
	private static Map<String, Object> order(MallServer.Req req) {
		for (Map<String, Object> order : mine(req))
			if (req.s("order_sn").equals(order.get("order_sn")))
				return order;
		return null;
	}

	/** An order as the app reads it: seconds left to pay, and its goods with their tax rate and whether a follow-up comment is open. */
	private static Map<String, Object> view(Store store, Map<String, Object> order) {
		Map<String, Object> row = new LinkedHashMap<>(order);
		row.put("expire_time", Math.max(0, Checkout.expire(order)));
		List<Object> goods = new ArrayList<>();
		for (Object o : (List<?>) order.get("goods")) {
			Map<String, Object> g = new LinkedHashMap<>((Map<String, Object>) o), item = store.find("goods", "goods_id", (String) g.get("goods_id"));
			Map<String, Object> c = comment(store, (String) order.get("order_sn"), (String) g.get("goods_id"));
			g.put("taxs", item != null && "0".equals(item.get("is_normal")) ? 11.9 : 0);
			g.put("is_to_pursue", c != null && !followUp(c) ? 1 : 0);
			goods.add(g);
		}
		row.put("goods", goods);
		return row;
	}

	private static void cancel(Store store, Map<String, Object> order, String reason) {
		step(order, "9", "0");
		order.put("cancel_reason", reason);
		order.put("cancel_time", now() + "");
		// 退回库存和优惠券
		for (Object o : (List<?>) order.get("goods")) {
			Map<String, Object> row = store.find("goods", "goods_id", (String) ((Map<?, ?>) o).get("goods_id"));
			int n = (int) num(((Map<?, ?>) o).get("goods_num"));
			row.put("storage", (int) num(row.get("storage")) + n + "");
			row.put("sales", (int) num(row.get("sales")) - n + "");
		}
		for (Map<String, Object> row : store.list("user_coupons"))
			if (order.get("mid").equals(row.get("mid")) && String.valueOf(row.get("coupon_id")).equals(order.get("coupon_id")))
				row.put("status", "1");
		message(store, order.get("mid"), "订单通知", "您的订单" + order.get("order_sn") + "已取消：" + reason, null, null);
	}

	/** The order's shipping steps, newest first. */
	private static List<Map<String, Object>> track(Map<String, Object> order) {
		List<Map<String, Object>> steps = new ArrayList<>();
		Object[] events = {order.get("add_time"), "您提交了订单，请等待付款", order.get("pay_time"), "订单已付款，" + order.get("ware_name") + "正在备货",
				order.get("ship_time"), "您的订单已由" + order.get("shipping_name") + "揽收，运单号：" + order.get("shipping_code"),
				order.get("receive_time"), "您已确认收货，感谢您的购买", order.get("cancel_time"), "订单已取消：" + order.get("cancel_reason")};
		for (int i = 0; i < events.length; i += 2)
			if (events[i] != null)
				steps.add(0, map("message", events[i + 1], "time", events[i]));
		return steps;
	}

	/** 再次购买: 有货的加入购物车 (code 200); 有缺货的先列出 (code 400), 确认后 (orderTbCart) 只加有货的. */
	private static Object buyAgain(MallServer.Req req, boolean rest) {
		Map<String, Object> order = order(req);
		if (order == null)
			return fail("订单不存在");
		List<Object> missing = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (Object o : (List<?>) order.get("goods")) {
			Map<?, ?> g = (Map<?, ?>) o;
			Map<String, Object> row = req.store.find("goods", "goods_id", (String) g.get("goods_id")), cart = cart(req, g.get("goods_id"));
			if (row == null || "0".equals(row.get("status")) || num(g.get("goods_num")) + (cart == null ? 0 : num(cart.get("goods_num"))) > num(row.get("storage")))
				missing.add(g);
			else
				ids.add((String) g.get("goods_id"));
		}
		if (ids.isEmpty())
			return fail("库存不足");
		Map<String, Object> data = map("type", req.store.find("goods", "goods_id", ids.get(0)).get("is_normal"), "goods_ids", String.join(",", ids));
		if (!missing.isEmpty() && !rest) {
			data.put("goods", missing);
			return map("code", 400, "msg", "部分商品库存不足", "data", data);
		}
		List<Map<String, Object>> carts = req.store.list("carts");
		for (Object o : (List<?>) order.get("goods")) {
			Map<?, ?> g = (Map<?, ?>) o;
			Map<String, Object> cart = cart(req, g.get("goods_id"));
			if (!ids.contains(g.get("goods_id")))
				continue;
			if (cart == null)
				carts.add(cart = map("cart_id", nextId(carts, "cart_id"), "mid", req.s("mid"), "goods_id", g.get("goods_id"), "goods_num", "0"));
			cart.put("goods_num", (int) (num(cart.get("goods_num")) + num(g.get("goods_num"))) + "");
		}
		return rest ? ok("已加入购物车", null) : map("code", 200, "msg", "已加入购物车", "data", data);
	}

	private static Map<String, Object> cart(MallServer.Req req, Object goodsId) {
		for (Map<String, Object> c : req.store.list("carts"))
			if (req.s("mid").equals(c.get("mid")) && goodsId.equals(c.get("goods_id")))
				return c;
		return null;
	}

	private static Map<String, Object> comment(Store store, String orderSn, String goodsId) {
		for (Map<String, Object> c : store.list("comments"))
			if (orderSn.equals(c.get("order_sn")) && goodsId.equals(c.get("goods_id")))
				return c;
		return null;
	}

	/** Whether the buyer has added a follow-up (a reply with parent_id "0"). */
	private static boolean followUp(Map<String, Object> c) {
		for (Object r : (List<?>) c.get("reply"))
			if ("0".equals(((Map<?, ?>) r).get("parent_id")))
				return true;
		return false;
	}

	/** File names for the uploaded Base64 pictures (a list, or its JSON text). */
	private static List<String> images(String key, Object img) {
		List<String> list = img instanceof String ? new Gson().fromJson((String) img, new TypeToken<List<String>>() {
		}.getType()) : (List<String>) img;
		List<String> names = new ArrayList<>();
		for (int i = 0; list != null && i < list.size(); i++)
			names.add(key + "_" + (i + 1) + ".jpg");
		return names;
	}

	/** Checks and keeps an application's fields and its proof pictures; the error, or null. */
	private static String refund(MallServer.Req req, Map<String, Object> order, Map<String, Object> refund, String event) {
		double amount = num(req.s("refund_amount"));
		if (req.s("return_reason").isEmpty())
			return "请选择退款原因";
		if (req.s("return_msg").trim().isEmpty())
			return "请填写退款说明";
		if (amount <= 0 || amount > num(order.get("order_amount")))
			return "退款金额不正确";
		long now = now();
		refund.putAll(map("take_status", req.s("take_status"), "type", req.s("type"), "return_reason", req.s("return_reason"),
				"refund_amount", String.format("%.2f", amount), "return_msg", req.s("return_msg").trim(), "other_chose", "0", "status", "1",
				"end_time", now + REFUND_TIME));
		((List<Object>) refund.get("log")).add(map("message", event + "：" + req.s("return_reason") + "，退款金额" + String.format("%.2f", amount) + "元",
				"add_time", now + ""));
		// 修改申请: 留着先前的照片, 添上新的
		List<String> proof = new ArrayList<>((List<String>) order.getOrDefault("proof_image", List.of()));
		proof.addAll(images("r" + order.get("order_sn") + "_" + ((List<?>) refund.get("log")).size(), req.s("img")));
		order.put("proof_image", proof);
		return null;
	}

	/** The member's points log, newest first: each paid order's points are kept once, so deleting the order keeps them. */
	private static List<Map<String, Object>> points(MallServer.Req req) {
		for (Map<String, Object> order : req.store.list("orders"))
			if (req.s("mid").equals(order.get("mid")))
				award(req.store, order);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : req.store.list("points"))
			if (req.s("mid").equals(row.get("mid")))
				rows.add(row);
		rows.sort((a, b) -> String.valueOf(b.get("add_time")).compareTo(String.valueOf(a.get("add_time"))));
		return rows;
	}

	/** Keeps the points a paid order earns (1 per yuan), once. */
	private static void award(Store store, Map<String, Object> order) {
		if (order.get("pay_time") != null && store.find("points", "order_sn", (String) order.get("order_sn")) == null)
			points(store, order.get("mid"), "订单" + order.get("order_sn") + "付款", (int) num(order.get("order_amount")), (long) num(order.get("pay_time")))
					.put("order_sn", order.get("order_sn"));
	}

	private static Map<String, Object> points(Store store, Object mid, String detail, int points, long time) {
		Map<String, Object> row = map("mid", mid, "type", "10", "detail", detail, "this_points", points + "", "add_time", time(time, "yyyy-MM-dd HH:mm:ss"));
		store.list("points").add(row);
		return row;
	}

	static void message(Store store, Object mid, String type, String content, String urlType, Object id) {
		List<Map<String, Object>> rows = store.list("messages");
		rows.add(map("id", nextId(rows, "id"), "mid", mid, "type_name", type, "content", content, "addtime", now() + "", "url_type", urlType,
				"url_param", id == null ? map() : map("id", id), "is_read", "0"));
	}

	private static String time(long seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
