package com.torrelix.mall.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The replacement back end's in-memory store, seeded from stubs/data.json: users, catalogue and the
 * state the app changes (codes sent by SMS or e-mail, tokens, ...).
 */
public class Store {

	public final Map<String, Object> seed;
	/** Verification codes by "phone or e-mail#sms_type"; the SMS gateway's stand-in prints them. */
	public final Map<String, String> codes = new HashMap<>();
	private final Random mRandom = new Random();

	public Store() {
		try {
			String json = new String(Files.readAllBytes(Paths.get("stubs", "data.json")), StandardCharsets.UTF_8);
			seed = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
			}.getType());
		} catch (IOException e) {
			throw new IllegalStateException("stubs/data.json", e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) seed.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** The first row of list {@code name} whose {@code key} is {@code value}, or null. */
	public Map<String, Object> find(String name, String key, String value) {
		for (Map<String, Object> row : list(name))
			if (String.valueOf(row.get(key)).equals(value))
				return row;
		return null;
	}

	public Map<String, Object> user(String id) {
		return id == null || id.isEmpty() ? null : find("users", "id", id);
	}

	/** Makes, keeps and prints a new six-digit code for the phone or e-mail and type. */
	public String sendCode(String to, String type) {
		String code = String.format("%06d", mRandom.nextInt(1000000));
		codes.put(to + "#" + type, code);
		System.out.println("[SMS] " + to + " type " + type + ": " + code);
		return code;
	}

	/** True, and the code is used up, when it is the one last sent to the phone or e-mail for the type. */
	public boolean checkCode(String to, String type, String code) {
		if (code.isEmpty() || !code.equals(codes.get(to + "#" + type)))
			return false;
		codes.remove(to + "#" + type);
		return true;
	}

	/** Gives the user a new token, as a login does. */
	public String login(Map<String, Object> user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		user.put("token", token);
		return token;
	}

	public Map<String, Object> newUser(String phone, String password) {
		Map<String, Object> user = new HashMap<>();
		user.put("id", String.valueOf(list("users").size() + 1));
		user.put("phone", phone);
		user.put("password", password);
		user.put("nickname", phone.length() > 4 ? "用户" + phone.substring(phone.length() - 4) : phone);
		user.put("sex", "1");
		user.put("birthday", "");
		user.put("signature", "");
		user.put("email", "");
		user.put("username", phone);
		list("users").add(user);
		return user;
	}
}
