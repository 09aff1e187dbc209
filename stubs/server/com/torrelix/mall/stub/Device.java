package com.torrelix.mall.stub;

import static com.torrelix.mall.stub.MallServer.fail;
import static com.torrelix.mall.stub.MallServer.map;
import static com.torrelix.mall.stub.MallServer.ok;

import java.util.Map;

/** The replacement's device endpoints: a scanned goods code or link, and the update's APK file. */
class Device {

	@SuppressWarnings("unchecked")
	static void register(MallServer server) {
		server.on("Goods/scanCode", req -> {
			Map<String, Object> g = req.store.find("goods", "code", req.s("code"));
			return g == null ? fail("暂无该商品") : ok("成功", map("goodsid", g.get("goods_id")));
		});
		server.on("Goods/hasGoods", req -> {
			Map<String, Object> model = Topics.parse(req.store, req.s("url"));
			return model == null ? fail("链接已失效") : ok("成功", map("parse_url", model));
		});
		// 安装包: 版本的 fileSize 个字节, 由版本名重复而成
		Map<String, Object> version = (Map<String, Object>) server.store.seed.get("version");
		server.on("apk/" + version.get("update_apk"), req -> {
			Map<String, Object> v = (Map<String, Object>) req.store.seed.get("version");
			int size = ((Number) v.get("fileSize")).intValue();
			String unit = "APK " + v.get("version_name") + "\n";
			// The body is plain text exactly fileSize characters long, made by repeating the
			// version line. A real APK is a ZIP archive, so this file can be downloaded and its
			// length checked, but it cannot be installed.
			return unit.repeat(size / unit.length() + 1).substring(0, size);
		});
	}
}
