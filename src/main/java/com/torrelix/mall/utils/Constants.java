/*
 * App-wide constants: server URLs, status strings, the storage path, the timeout, pull-action
 * codes, request and permission codes, and captcha and payment type codes. Fields of an interface
 * are implicitly public, static and final, so the Strings declared without final are still
 * constants.
 */
package com.torrelix.mall.utils;

import android.os.Environment;

public interface Constants {

	public static String LOCALHOST = "https://m.mall.example/";
	public static String BASE_URL = "https://www.mall.example/Interfaces/";
	public static String HTTP_SUCCESS = "200";
	public static String HTTP_FAILED = "404";
	public static String ANDROID = "4";
	public static String SECKILL_REMIND = "seckill";
	public static String SECKILL_REMIND_BRAND = "seckillBrand";

	/**
	 * Read from Environment when the interface is first initialised; APP_BASE_PATH adds its folder
	 * to that root.
	 */
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	public static String APP_BASE_PATH = SDCARD_PATH + "/mlmg";
	public static String UPLOAD_URL = "https://www.mall.example/uploads/";
	public static String DOWNLOAD_URL = "https://cdn.mall.example/uploads/";

	/**
	 * Timeout in milliseconds, 10 × 1000 = 10000.
	 */
	public static final int OUT_TIME = 10 * 1000;//超时处理
	public static final int TEST = 999;
	/**
	 * Codes for the initial load, pull-down refresh and pull-up load.
	 */
	public static final int ACTION_PULL_INIT = 0;
	public static final int ACTION_PULL_DOWN= 1;
	public static final int ACTION_PULL_UP = 2;
	/**
	 * The permission and pick codes reuse the values 1 to 3, so each set is compared only within
	 * its own callback.
	 */
	public static final int PERMISSIONS_REQUEST_CAMERA = 1;
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
	public static final int PICK_FROM_CAMERA = 1;
	public static final int PICK_FROM_PHOTO = 2;
	public static final int PICK_FROM_ALBUM = 3;

	public static final int REQUEST_SCAN = 3;
	/**
	 * Captcha type codes 1 to 10.
	 */
	public static final int CAPTCHA_LOGIN = 1;
	public static final int CAPTCHA_BIND = 2;
	public static final int CAPTCHA_REGISTER = 3;
	public static final int CAPTCHA_FORGET = 4;
	public static final int CAPTCHA_CARD_ACTIVITY = 5;
	public static final int CAPTCHA_CARD_FORGET = 6;
	public static final int CAPTCHA_CARD_REGISTER = 7;
	public static final int CAPTCHA_CARD_RESET = 8;
	public static final int CAPTCHA_BIND_REGISTER = 9;
	public static final int CAPTCHA_BIND_EMAIL = 10;

	public static final int REQUEST_HOME = 16;
	public static final int REQUEST_MINE = 17;

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Payment types: an order or a shopping card.
	 */
	public static final int PAY_TYPE_ORDER = 1;
	public static final int PAY_TYPE_SHOPPING_CARD = 2;
}
