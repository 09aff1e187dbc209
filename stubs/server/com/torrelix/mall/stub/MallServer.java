package com.torrelix.mall.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shop back end's replacement (not the real server): the JDK's HTTP server on 127.0.0.1, answering
 * the paths the app calls from the in-memory {@link Store}. {@link #start()} sets the system property
 * {@code mall.server}, which MessageHandler reads to send every request here.
 */
public class MallServer {

	/** One endpoint: computes its answer (a Map/List turned into JSON, or a String sent as it is). */
	public interface Api {
		Object answer(Req req);
	}

	public final Store store = new Store();
	private final Map<String, Api> mApis = new HashMap<>();
	private final Gson mGson = new GsonBuilder().serializeNulls().create();
	private HttpServer mHttp;

	public static MallServer start() throws IOException {
		MallServer server = new MallServer();
		server.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mHttp.createContext("/", server::handle);
		server.mHttp.start();
		System.setProperty("mall.server", server.base());
		return server;
	}

	public MallServer() {
		Account.register(this);
		Catalog.register(this);
		Browse.register(this);
		Cards.register(this);
		Checkout.register(this);
		Topics.register(this);
		Orders.register(this);
		Device.register(this);
	}

	public String base() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort();
	}

	public void stop() {
		mHttp.stop(0);
	}

	/** Registers an endpoint under the last two parts of its path, e.g. "Index/login". */
	void on(String path, Api api) {
		mApis.put(path, api);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		String key = parts.length >= 2 ? parts[parts.length - 2] + "/" + parts[parts.length - 1] : path;
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		Api api = mApis.get(key);
		// 网页路径带参数, 如 /Wap/Goods/goodsContentForApp/goods_id/12
		for (int i = 1; api == null && i + 1 < parts.length; i++)
			if ((api = mApis.get(parts[i] + "/" + parts[i + 1])) != null)
				for (int j = i + 2; j + 1 < parts.length; j += 2)
					params.put(parts[j], parts[j + 1]);
		Object answer;
		int status = 200;
		synchronized (store) {
			answer = api == null ? null : api.answer(new Req(store, params));
		}
		if (api == null) {
			status = 404;
			answer = "not found: " + path;
		}
		byte[] body = (answer instanceof String ? (String) answer : mGson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
		boolean html = answer instanceof String && ((String) answer).startsWith("<");
		exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String query, Map<String, String> params) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			params.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Builds a JSON object from key/value pairs. */
	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	static Map<String, Object> ok(String msg, Object data) {
		return data == null ? map("code", 1, "msg", msg) : map("code", 1, "msg", msg, "data", data);
	}

	static Map<String, Object> fail(String msg) {
		return map("code", 0, "msg", msg);
	}

	/** A request's parameters, with the store. */
	public static class Req {
		public final Store store;
		public final Map<String, String> params;

		Req(Store store, Map<String, String> params) {
			this.store = store;
			this.params = params;
		}

		public String s(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public int i(String name, int def) {
			try {
				return Integer.parseInt(s(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The member named by "mid", or null. */
		public Map<String, Object> user() {
			return store.user(s("mid"));
		}
	}
}
