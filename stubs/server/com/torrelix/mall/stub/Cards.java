/*
 * Serves the shopping-card endpoints from in-memory store lists: handlers read request fields
 * through req.s and req.i, check them, and edit the card, bill and order rows in place. A transfer
 * runs as three calls that share state. sweepCode checks both sides. createPayOrder stores a
 * pending order with a random sign. goPay needs that order number and sign, moves the balance,
 * writes a bill on each card and marks the order paid.
 */
package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The replacement's shopping-card endpoints: card, register, activate, passwords, recharge orders,
 * bills and scan-to-transfer. Rows: "cards" {mid, account, password, balance, phone, status ("1" active,
 * "0" issued and not yet activated; a card starting "66" also has its nonce_str)}, "card_bills"
 * {id, mid, account, type ("1" recharge, "2" payment, "3" transfer), amount, time, order_sn, descr; a
 * transfer's bill also has from_mid or to_mid}, "card_orders" (recharge and transfer orders).
 */
class Cards {

	static void register(MallServer server) {
		server.on("My/myCard", req -> {
			List<Object> cards = new ArrayList<>();
			for (Map<String, Object> card : req.store.list("cards"))
				if (req.s("mid").equals(card.get("mid")))
					cards.add(map("account", card.get("account"), "balance", card.get("balance"), "phone", card.get("phone"),
							"status", card.get("status")));
			return map("code", 1, "msg", "成功", "card", cards);
		});
		server.on("My/registerMycard", req -> {
			if (req.user() == null)
				return fail("请先登录");
			if (card(req, req.s("mid"), null) != null)
				return fail("您已有购物卡");
			if (!req.s("password").matches("\\d{6}"))
				return fail("密码必须是6位数字");
			if (!req.store.checkCode(req.s("phone"), "7", req.s("code")))
				return fail("验证码错误");
			String account;
			for (int n = req.store.list("cards").size() + 1; ; n++)
				if (req.store.find("cards", "account", account = String.format("8800%012d", n)) == null)
					break;
			Map<String, Object> card = new HashMap<>(map("mid", req.s("mid"), "account", account, "password", req.s("password"),
					"balance", "0.00", "phone", req.s("phone"), "status", "1"));
			req.store.list("cards").add(card);
			return ok("注册成功, 卡号" + account, null);
		});
		server.on("My/findCardpwd", req -> {
			Map<String, Object> card = card(req, req.s("mid"), req.s("account"));
			if (card == null)
				return fail("购物卡不存在");
			if (!req.s("phone").equals(card.get("phone")))
				return fail("手机号与购物卡绑定的手机号不一致");
			if (!req.s("password").matches("\\d{6}"))
				return fail("密码必须是6位数字");
			if (!req.store.checkCode(req.s("phone"), "6", req.s("code")))
				return fail("验证码错误");
			card.put("password", req.s("password"));
			return ok("密码已重置", null);
		});
		server.on("My/activeMycard", req -> {
			if (req.user() == null)
				return fail("请先登录");
			if (card(req, req.s("mid"), null) != null)
				return fail("您已有购物卡");
			Map<String, Object> card = req.store.find("cards", "account", req.s("account"));
			if (unused(req, card) != null)
				return fail(unused(req, card));
			if (!req.store.checkCode(req.s("phone"), "5", req.s("code")))
				return fail("验证码错误");
			card.put("mid", req.s("mid"));
			card.put("phone", req.s("phone"));
			card.put("status", "1");
			return ok("激活成功", null);
		});
		server.on("My/modifyMycard", req -> {
			Map<String, Object> old = card(req, req.s("mid"), req.s("oldaccount"));
			if (old == null)
				return fail("原购物卡不存在");
			if (!req.s("phone").equals(old.get("phone")))
				return fail("手机号与购物卡绑定的手机号不一致");
			Map<String, Object> card = req.store.find("cards", "account", req.s("account"));
			if (unused(req, card) != null)
				return fail(unused(req, card));
			if (!req.store.checkCode(req.s("phone"), "8", req.s("code")))
				return fail("验证码错误");
			// 换卡: 新卡的余额并入, 原卡的会员、手机、密码与账单随卡号转到新卡
			req.store.list("cards").remove(card);
			old.put("balance", money(old.get("balance")).add(money(card.get("balance"))).toPlainString());
			for (Map<String, Object> bill : req.store.list("card_bills"))
				if (old.get("account").equals(bill.get("account")))
					bill.put("account", card.get("account"));
			old.put("account", card.get("account"));
			return ok("卡号修改成功", null);
		});
		server.on("My/updatepwdMycard", req -> {
			Map<String, Object> card = card(req, req.s("mid"), req.s("account"));
			if (card == null)
				return fail("购物卡不存在");
			if (!req.s("oldpassword").equals(card.get("password")))
				return fail("原密码错误");
			if (!req.s("newpassword").matches("\\d{6}"))
				return fail("密码必须是6位数字");
			if (req.s("newpassword").equals(req.s("oldpassword")))
				return fail("新密码与原密码不能相同");
			card.put("password", req.s("newpassword"));
			return ok("密码修改成功", null);
		});
		server.on("My/shoppingCardOrder", req -> {
			Map<String, Object> card = card(req, req.s("mid"), req.s("account"));
			String type = req.s("type");
			int amount = req.i("amount", 0);
			if (card == null || !"1".equals(card.get("status")))
				return fail("购物卡不存在或未激活");
			if (amount < 50)
				return fail("最少充值金额为50元");
			if (!type.equals("alipay") && !type.equals("wxpay"))
				return fail("不支持的支付方式");
			String sn = sn(req.store), total = amount + ".00";
			long time = System.currentTimeMillis() / 1000;
			req.store.list("card_orders").add(new HashMap<>(map("order_sn", sn, "mid", req.s("mid"), "account", card.get("account"),
					"amount", total, "type", type, "status", "0", "time", time)));
			// 交给支付的下单信息: 支付宝为签名的订单串, 微信为 PayReq 的各字段
			if (type.equals("alipay")) {
				String info = "biz_content=" + URLEncoder.encode("{\"out_trade_no\":\"" + sn + "\",\"total_amount\":\"" + total
						+ "\",\"subject\":\"购物卡充值\"}", StandardCharsets.UTF_8) + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + time;
				// Alipay's app payment expects an order string that carries app_id and sign_type
				// and is signed with RSA2 over the sorted parameters using the merchant's private
				// key. This stub leaves those parameters out and uses a bare SHA-256 digest of the
				// string, Base64-encoded, as the sign.
				return ok("下单成功", info + "&sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(digest("SHA-256", info)), StandardCharsets.UTF_8));
			}
			Map<String, Object> pay = map("appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + sn,
					"noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", time + "", "package", "Sign=WXPay");
			// WeChat Pay signs the PayReq fields sorted by key, as key=value pairs joined by &
			// with the merchant API key appended. This stub instead takes the MD5 of the HashMap's
			// toString, whose field order is unspecified, and appends no key.
			pay.put("sign", hex(digest("MD5", pay.toString())).toUpperCase());
			return ok("下单成功", pay);
		});
		server.on("My/getShopCardRecord", req -> {
			List<Map<String, Object>> bills = new ArrayList<>();
			for (Map<String, Object> bill : req.store.list("card_bills"))
				if (req.s("mid").equals(bill.get("mid")) && (req.s("account").isEmpty() || req.s("account").equals(bill.get("account"))))
					bills.add(0, bill);
			bills.sort((a, b) -> Long.compare(time(b), time(a)));
			List<Object> list = new ArrayList<>();
			int from = Math.max(0, req.i("page", 0)) * Catalog.PAGE_SIZE;
			for (int i = from; i < bills.size() && i < from + Catalog.PAGE_SIZE; i++)
				list.add(bill(req.store, bills.get(i)));
			return ok("成功", map("list", list));
		});
		server.on("My/shoppingCardDetail", req -> {
			Map<String, Object> row = req.store.find("card_bills", "id", req.s("id"));
			if (row == null || !req.s("mid").equals(row.get("mid")))
				return fail("账单不存在");
			Map<String, Object> bill = bill(req.store, row);
			Object peer = row.containsKey("from_mid") ? row.get("from_mid") : row.get("to_mid");
			bill.put("from", peer == null ? "" : row.containsKey("from_mid") ? "付款方" : "收款方");
			bill.put("mer_name", peer == null ? "" : name(req.store, peer));
			bill.put("descr", row.get("descr"));
			List<Object> goods = new ArrayList<>();
			Map<String, Object> order = req.store.find("orders", "order_sn", String.valueOf(row.get("order_sn")));
			if (order != null && order.get("goods") instanceof List)
				for (Object item : (List<?>) order.get("goods"))
					goods.add(map("goods_name", ((Map<?, ?>) item).get("goods_name")));
			bill.put("goods", goods);
			return ok("成功", map("detail", bill));
		});
		server.on("PaymentTransfer/sweepCode", req -> {
			String error = transfer(req);
			if (error != null)
				return fail(error);
			Map<String, Object> from = card(req, req.s("member_id_from"), null), to = req.store.user(payee(req));
			return ok("成功", map("from_card", from.get("account"), "from_money", from.get("balance"), "to_name", to.get("nickname"),
					"to_type", "购物卡用户", "to_img", "https://www.shop.example/uploads/member/" + to.get("id") + ".jpg"));
		});
		server.on("PaymentTransfer/createPayOrder", req -> {
			String error = transfer(req), amount = req.s("order_amount");
			if (error != null)
				return fail(error);
			if (!amount.matches("\\d+(\\.\\d{1,2})?") || money(amount).signum() <= 0)
				return fail("请输入正确的金额");
			Map<String, Object> from = card(req, req.s("member_id_from"), null);
			if (money(from.get("balance")).compareTo(money(amount)) < 0)
				return fail("余额不足");
			String sn = sn(req.store), sign = hex(digest("MD5", sn + UUID.randomUUID()));
			req.store.list("card_orders").add(new HashMap<>(map("order_sn", sn, "mid", req.s("member_id_from"), "to_mid", payee(req),
					"account", from.get("account"), "amount", money(amount).toPlainString(), "descr", req.s("descr"), "sign", sign,
					"type", "transfer", "status", "0", "time", System.currentTimeMillis() / 1000)));
			return ok("订单已创建", map("order_sn", sn, "sign", sign));
		});
		server.on("PaymentTransfer/goPay", req -> {
			String error = transfer(req);
			if (error != null)
				return fail(error);
			Map<String, Object> order = req.store.find("card_orders", "order_sn", req.s("order_sn"));
			if (order == null || !"transfer".equals(order.get("type")) || !req.s("member_id_from").equals(order.get("mid"))
					|| !payee(req).equals(order.get("to_mid")) || !req.s("sign").equals(order.get("sign")))
				return fail("订单不存在");
			if (!"0".equals(order.get("status")))
				return fail("订单已支付");
			Map<String, Object> from = card(req, req.s("member_id_from"), null), to = card(req, payee(req), null);
			if (!req.s("password").equals(from.get("password")))
				return fail("支付密码错误");
			BigDecimal amount = money(order.get("amount"));
			if (money(from.get("balance")).compareTo(amount) < 0)
				return fail("余额不足");
			from.put("balance", money(from.get("balance")).subtract(amount).toPlainString());
			to.put("balance", money(to.get("balance")).add(amount).toPlainString());
			Map<String, Object> out = addBill(req.store, from, "3", amount, req.s("order_sn"), order.get("descr"));
			out.put("to_mid", to.get("mid"));
			addBill(req.store, to, "3", amount, req.s("order_sn"), order.get("descr")).put("from_mid", from.get("mid"));
			order.put("status", "1");
			return ok("转账成功", null);
		});
	}

	/** The member's card (the one numbered {@code account} when given), or null. */
	static Map<String, Object> card(MallServer.Req req, String mid, String account) {
		for (Map<String, Object> card : req.store.list("cards"))
			if (mid.equals(card.get("mid")) && (account == null || account.equals(card.get("account"))))
				return card;
		return null;
	}

	/** Writes and returns a bill on the card. */
	static Map<String, Object> addBill(Store store, Map<String, Object> card, String type, BigDecimal amount, String orderSn, Object descr) {
		int id = 0;
		for (Map<String, Object> bill : store.list("card_bills"))
			id = Math.max(id, new BigDecimal(String.valueOf(bill.get("id"))).intValue());
		Map<String, Object> bill = new HashMap<>(map("id", (id + 1) + "", "mid", card.get("mid"), "account", card.get("account"),
				"type", type, "amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), "time", System.currentTimeMillis() / 1000,
				"order_sn", orderSn, "descr", descr));
		store.list("card_bills").add(bill);
		return bill;
	}

	/** Why the card can't be bound: it must be issued and not yet activated, a "66" card with its activation code; else null. */
	private static String unused(MallServer.Req req, Map<String, Object> card) {
		return card == null ? "卡号不存在" : !"0".equals(card.get("status")) ? "该卡已被使用"
				: req.s("account").startsWith("66") && !req.s("nonce_str").equals(card.get("nonce_str")) ? "激活码错误" : null;
	}

	/** Why a transfer from "member_id_from" to the scanned code "member_id_to" can't be made, or null. */
	private static String transfer(MallServer.Req req) {
		String to = payee(req);
		Map<String, Object> from = card(req, req.s("member_id_from"), null);
		if (req.store.user(req.s("member_id_from")) == null)
			return "请先登录";
		if (to == null || req.store.user(to) == null)
			return "无效的二维码";
		if (to.equals(req.s("member_id_from")))
			return "不能向自己转账";
		if (from == null || !"1".equals(from.get("status")))
			return "您还没有可用的购物卡";
		Map<String, Object> card = card(req, to, null);
		return card == null || !"1".equals(card.get("status")) ? "对方未开通购物卡" : null;
	}

	/** The payee's member id read from the scanned code: Base64("MEGO" + id); null when it isn't one. */
	private static String payee(MallServer.Req req) {
		try {
			String text = new String(Base64.getMimeDecoder().decode(req.s("member_id_to")), StandardCharsets.UTF_8).trim();
			return text.startsWith("MEGO") && text.length() > 4 ? text.substring(4) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** A bill in the shape the list and the detail read; the app's types: 10 recharge, 20 payment, 30 transfer in, 40 out. */
	private static Map<String, Object> bill(Store store, Map<String, Object> row) {
		String type = String.valueOf(row.get("type"));
		boolean in = row.containsKey("from_mid");
		String detail = type.equals("1") ? "购物卡充值" : type.equals("2") ? "订单支付"
				: in ? "来自" + name(store, row.get("from_mid")) + "的转账" : "转账给" + name(store, row.get("to_mid"));
		String typecn = type.equals("1") ? "充值" : type.equals("2") ? "消费" : in ? "转账收入" : "转账支出";
		return new HashMap<>(map("id", String.valueOf(row.get("id")), "detail", detail, "typecn", typecn,
				"type", type.equals("3") ? (in ? "30" : "40") : type + "0", "order_amount", money(row.get("amount")).abs().toPlainString(),
				"order_sn", row.get("order_sn"),
				"payment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time(row) * 1000))));
	}

	private static String name(Store store, Object mid) {
		Map<String, Object> user = store.user(String.valueOf(mid));
		return user == null ? "" : String.valueOf(user.get("nickname"));
	}

	private static long time(Map<String, Object> row) {
		return new BigDecimal(String.valueOf(row.get("time"))).longValue();
	}

	static BigDecimal money(Object value) {
		return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.HALF_UP);
	}

	/** A new order number: the time and a sequence. */
	private static String sn(Store store) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", store.list("card_orders").size() + 1);
	}

	private static byte[] digest(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b));
		return text.toString();
	}
}
