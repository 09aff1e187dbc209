/*
 * Sends form-encoded HTTP requests on a new thread per call and posts the outcome to the main
 * thread. request copies the control map, adds the response body under json and hands it to the
 * listener; http builds the final URL, applies the timeouts and reads the body; encode turns the
 * params map into a query string. Any exception, including a status outside 200 to 299, yields a
 * null response.
 */
package com.torrelix.mall.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torrelix.mall.listener.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求：后台线程发送，主线程回调
 * <p/>
 * 控制Map: "url"、"listener"（可无）、"context" 及其他原样带回的键；
 * 回调参数为控制Map的全部内容加上 "json"（响应内容），失败时为 null。
 * 系统属性 mall.server（如 http://127.0.0.1:8123）非空时，请求发往该地址加上原URL的路径和参数。
 */
public class MessageHandler {
	private static MessageHandler mInstance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private MessageHandler() {
	}

	public static synchronized MessageHandler getInstance() {
		if (mInstance == null) {
			mInstance = new MessageHandler();
		}
		return mInstance;
	}

	/** POST 表单 */
	public void submit(Map map, Map params) {
		request(map, params, false);
	}

	/** GET 查询参数 */
	public void submitGet(Map map, Map params) {
		request(map, params, true);
	}

	private void request(final Map map, final Map params, final boolean get) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<Object, Object> result = null;
				try {
					String body = http(String.valueOf(map.get("url")), encode(params), get);
					// The copy keeps every control key, including listener and context, next to
					// the response body.
					result = new HashMap<Object, Object>(map);
					result.put("json", body);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Map<Object, Object> response = result;
				final Object listener = map.get("listener");
				// Without a ResponseListener under "listener" the result is dropped; with one, the
				// listener is called even when the request failed.
				if (listener instanceof ResponseListener) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							((ResponseListener) listener).onResponse(response);
						}
					});
				}
			}
		}).start();
	}

	private String http(String url, String form, boolean get) throws Exception {
		String server = System.getProperty("mall.server");
		if (!TextUtils.isEmpty(server)) {
			URL u = new URL(url);
			url = server + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
		}
		if (get && form.length() > 0) {
			// GET params join an existing query with & or start one with ?, so /list?a=1 plus b=2
			// gives /list?a=1&b=2.
			url += (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Constants.OUT_TIME);
		conn.setReadTimeout(Constants.OUT_TIME);
		if (!get) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body has to be written before getResponseCode reads the response.
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			// Any status outside 200 to 299 throws, so the caller receives null instead of an
			// error body.
			if (code < 200 || code >= 300) {
				throw new Exception("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(Map params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Object o : params.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				Object value = entry.getValue();
				// 列表和Map以JSON发送
				if (value instanceof Collection || value instanceof Map) {
					value = new Gson().toJson(value);
				}
				if (sb.length() > 0) sb.append('&');
				// Other values pass through String.valueOf, so null is sent as the text "null"; a
				// list [1,2] is sent as %5B1%2C2%5D.
				sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
