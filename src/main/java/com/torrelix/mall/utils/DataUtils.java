/*
 * Lazily created singleton over one private SharedPreferences store that keeps every value as a
 * string. initPreferences must run before loading or saving, and getContext returns null until
 * then.
 */
package com.torrelix.mall.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地偏好数据（由 BaseActivity.onCreate 初始化）
 */
public class DataUtils {
	private static DataUtils mInstance;
	private Context mContext;
	private SharedPreferences mPreferences;

	private DataUtils() {
	}

	public static synchronized DataUtils getInstance() {
		if (mInstance == null) {
			mInstance = new DataUtils();
		}
		return mInstance;
	}

	public void initPreferences(Context context) {
		// The application Context is kept instead of the caller's, so the singleton does not hold
		// on to an Activity.
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences("mall", Context.MODE_PRIVATE);
	}

	/** 应用Context（初始化后可用） */
	Context getContext() {
		return mContext;
	}

	/** 没有时返回 "" */
	public String loadPreferences(String key) {
		return mPreferences.getString(key, "");
	}

	public void savePreferences(String key, Object value) {
		// A null value is saved as the text "null"; apply writes in the background.
		mPreferences.edit().putString(key, String.valueOf(value)).apply();
	}
}
