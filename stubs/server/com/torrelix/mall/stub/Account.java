package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The replacement's start and account endpoints: version, badges, login, register, codes, profile. */
class Account {

	static void register(MallServer server) {
		server.on("AppVersion/checkVersion", req -> req.store.seed.get("version") == null ? fail("暂无版本信息")
				: map("code", 200, "msg", "成功", "data", map("version", req.store.seed.get("version"))));
		server.on("Index/validToken", req -> {
			Map<String, Object> user = req.user();
			boolean valid = user != null && req.s("token").equals(user.get("token"));
			return valid ? ok("登录有效", null) : map("code", 0, "msg", "登录已失效");
		});
		server.on("Index/newMessage", req -> {
			String mid = req.s("mid");
			int cart = 0, messages = 0, orders = 0;
			for (Map<String, Object> row : req.store.list("carts"))
				if (mid.equals(row.get("mid")))
					cart += Integer.parseInt(String.valueOf(row.get("goods_num")));
			for (Map<String, Object> row : req.store.list("messages"))
				if (mid.equals(row.get("mid")) && "0".equals(row.get("is_read")))
					messages++;
			for (Map<String, Object> row : req.store.list("orders"))
				if (mid.equals(row.get("mid")) && List.of("1", "2", "3", "4").contains(row.get("status")))
					orders++;
			return ok("成功", map("cartCount", cart + "", "messageCount", messages + "", "orderCount", orders + ""));
		});
		server.on("Index/checkNumber", req -> {
			String phone = req.s("phone"), type = req.s("sms_type");
			if (!phone.matches("1\\d{10}"))
				return fail("手机号码格式不正确");
			boolean known = req.store.find("users", "phone", phone) != null;
			// 登录(1)、找回密码(4)、绑定已有帐号(2)要求已注册; 注册(3)、注册并绑定(9)要求未注册
			if (!known && (type.equals("1") || type.equals("4") || type.equals("2")))
				return fail("该手机号尚未注册");
			if (known && (type.equals("3") || type.equals("9")))
				return fail("该手机号已注册");
			req.store.sendCode(phone, type);
			return ok("验证码已发送", null);
		});
		server.on("Index/sendEmailCode", req -> {
			String email = req.s("email");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return fail("邮箱格式不正确");
			req.store.sendCode(email, req.s("sms_type"));
			return ok("验证码已发送至" + email, null);
		});
		server.on("Index/login", req -> {
			Map<String, Object> user = req.store.find("users", "phone", req.s("username"));
			if (user == null)
				user = req.store.find("users", "username", req.s("username"));
			if (user == null || !req.s("password").equals(user.get("password")))
				return fail("用户名或密码错误");
			return loggedIn(req, user, "登录成功");
		});
		server.on("Index/quickLogin", req -> {
			Map<String, Object> user = req.store.find("users", "phone", req.s("phone"));
			if (user == null)
				return fail("该手机号尚未注册");
			if (!req.store.checkCode(req.s("phone"), req.s("sms_type"), req.s("code")))
				return fail("验证码错误");
			return loggedIn(req, user, "登录成功");
		});
		server.on("Index/registNew", req -> {
			if (req.store.find("users", "phone", req.s("phone")) != null)
				return fail("该手机号已注册");
			if (!req.store.checkCode(req.s("phone"), req.s("sms_type"), req.s("captcha")))
				return fail("验证码错误");
			return loggedIn(req, req.store.newUser(req.s("phone"), req.s("password")), "注册成功");
		});
		server.on("Index/modifyPwd", req -> {
			Map<String, Object> user = req.store.find("users", "phone", req.s("phone"));
			if (user == null)
				return fail("该手机号尚未注册");
			if (!req.store.checkCode(req.s("phone"), req.s("sms_type"), req.s("captcha")))
				return fail("验证码错误");
			user.put("password", req.s("password"));
			return loggedIn(req, user, "密码已重置");
		});
		// QQ's OAuth service answers this JSONP call by looking the token up, and it rejects any
		// token it did not issue with error 100016. This stub rejects only an empty token and
		// accepts every other string.
		server.on("oauth2.0/me", req -> {
			// QQ 的 JSONP: 由 access_token 得出同一个 unionid
			String token = req.s("access_token");
			if (token.isEmpty())
				return "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );";
			// The real service answers with the app's own client_id and a per-app openid, and adds
			// unionid only when the request asks for it. Here client_id is fixed, openid and
			// unionid are the same value, and unionid is always present. The id is the hex of the
			// token's String.hashCode, so one token always maps to one id. For example, a token
			// whose hash is 255 gives UID_ff.
			String unionid = "UID_" + Integer.toHexString(token.hashCode());
			return "callback( {\"client_id\":\"101\",\"openid\":\"" + unionid + "\",\"unionid\":\"" + unionid + "\"} );";
		});
		server.on("Index/ThirdPartyLoginNew", req -> {
			Map<String, Object> user = req.store.find("users", "open_" + req.s("type"), req.s("open_id"));
			if (req.s("open_id").isEmpty())
				return fail("授权失败");
			return user == null ? map("code", 2, "msg", "请绑定手机号") : loggedIn(req, user, "登录成功");
		});
		server.on("Index/bindNew", req -> {
			String phone = req.s("phone");
			Map<String, Object> user = req.store.find("users", "phone", phone);
			boolean register = req.s("type").equals("1");
			if (register && user != null)
				return fail("该手机号已注册");
			if (!register && user == null)
				return fail("该手机号尚未注册");
			if (!req.store.checkCode(phone, req.s("sms_type"), req.s("captcha")))
				return fail("验证码错误");
			if (register) {
				user = req.store.newUser(phone, req.s("password"));
				if (!req.s("nickname").isEmpty())
					user.put("nickname", req.s("nickname"));
			}
			user.put("open_" + req.s("third_type"), req.s("open_id"));
			return loggedIn(req, user, "绑定成功");
		});
		server.on("Index/exitApp", req -> {
			Map<String, Object> user = req.user();
			if (user != null)
				user.remove("token");
			return ok("已退出", new ArrayList<>());
		});
		server.on("My/updatePsw", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			if (!req.s("oldpsw").equals(user.get("password")))
				return fail("原密码错误");
			if (!req.s("newpsw").equals(req.s("newpsw_")))
				return fail("两次输入的密码不一致");
			user.put("password", req.s("newpsw"));
			return ok("密码修改成功", null);
		});
		server.on("My/index", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			String mid = req.s("mid");
			List<Object> cards = new ArrayList<>();
			for (Map<String, Object> card : req.store.list("cards"))
				if (mid.equals(card.get("mid")))
					cards.add(map("account", card.get("account")));
			// status: 1 待付款, 2 待发货, 3 待收货, 4 待评价, 6 售后
			Map<Object, Integer> orders = new HashMap<>();
			for (Map<String, Object> order : req.store.list("orders"))
				if (mid.equals(order.get("mid")))
					orders.merge(order.get("status"), 1, Integer::sum);
			return map("userInfo", map("nickname", user.get("nickname")), "menCard", cards,
					"colectCount", map("goods", count(req, "favorites", "type", "goods"), "shop", count(req, "favorites", "type", "shop"),
							"brand", count(req, "favorites", "type", "brand"), "coupon", count(req, "user_coupons", "status", "1")),
					"orderCount", map("notPay", orders.getOrDefault("1", 0) + "", "notSend", orders.getOrDefault("2", 0) + "",
							"notGetGoods", orders.getOrDefault("3", 0) + "", "notEvaluate", orders.getOrDefault("4", 0) + "",
							"refund", orders.getOrDefault("6", 0) + ""),
					"member_cover_updatetime", coverTime(user));
		});
		server.on("My/showUserInfo", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			String sign = String.valueOf(user.get("signature"));
			String sex = "1".equals(user.get("sex")) ? "男" : "2".equals(user.get("sex")) ? "女" : "";
			return map("username", user.get("username"), "nickname", user.get("nickname"), "sex", sex,
					"birthday", user.get("birthday"), "email", user.get("email"),
					"address_num", count(req, "addresses", null, null), "phone", user.get("phone"),
					"member_cover_updatetime", coverTime(user), "signature", sign.isEmpty() ? "未设置" : sign);
		});
		server.on("My/modifyUserInfo", req -> {
			Map<String, Object> user = req.user();
			String key = req.s("key");
			if (user == null || !(key.equals("nickname") || key.equals("sex") || key.equals("birthday") || key.equals("signature")))
				return fail("修改失败");
			user.put(key, req.s("value"));
			return ok("修改成功", null);
		});
		server.on("My/uploadMemLogo", req -> {
			Map<String, Object> user = req.user();
			if (user == null || req.s("image").isEmpty())
				return fail("上传失败");
			user.put("logo", Base64.getMimeDecoder().decode(req.s("image")));
			user.put("member_cover_updatetime", System.currentTimeMillis() / 1000);
			return ok("上传成功", null);
		});
		server.on("rest/refreshObjectCaches", req -> ok("成功", null));
		server.on("My/bindEmail", req -> {
			Map<String, Object> user = req.user();
			if (user == null)
				return fail("请先登录");
			if (!req.store.checkCode(req.s("email"), req.s("type"), req.s("code")))
				return fail("验证码错误");
			user.put("email", req.s("email"));
			return ok("邮箱绑定成功", null);
		});
	}

	private static Map<String, Object> loggedIn(MallServer.Req req, Map<String, Object> user, String msg) {
		return ok(msg, map("mid", user.get("id"), "token", req.store.login(user)));
	}

	private static long coverTime(Map<String, Object> user) {
		Object time = user.get("member_cover_updatetime");
		return time == null ? 0 : ((Number) time).longValue();
	}

	/** The number of the member's rows in list {@code name}, those whose {@code key} is {@code value} when a key is named. */
	private static String count(MallServer.Req req, String name, String key, String value) {
		int n = 0;
		for (Map<String, Object> row : req.store.list(name))
			if (req.s("mid").equals(row.get("mid")) && (key == null || value.equals(row.get(key))))
				n++;
		return n + "";
	}
}
