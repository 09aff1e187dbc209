/*
 * Settings screen. The user-info and address rows need a login: an empty "id" preference sends the
 * user to LoginActivity instead. It also offers confirmed cache clearing, an about page and a
 * confirmed logout. isChange records any RESULT_OK coming back from a child screen, so that exit
 * can report a change to this screen's caller. Logout notifies the server, clears the stored token
 * and id, refreshes the main hint and closes the screen.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CacheCleanUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置
 * 
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout rl_user_info;
	private RelativeLayout rl_clean_cache;
	private RelativeLayout rl_address;
	private RelativeLayout rl_about;
	private TextView tv_logout;
	private TextView tv_size;
	/**
	 * Set by onActivityResult and read by exit to decide whether to return RESULT_OK.
	 */
	private boolean isChange = false;
	private final String BASE_URL = "https://www.mall.example/Interfaces/Index/exitApp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_setting, R.string.text_setting);
	}

	@Override
	protected void onInit(Intent intent) {
		// 设置退出按钮状态
		if (!TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
			// Shows the logout button again when an id has been saved since initUI hid it, for
			// example after a login.
			tv_logout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;

		rl_user_info = (RelativeLayout) findViewById(R.id.rl_user_info);
		rl_user_info.setOnClickListener(this);

		rl_clean_cache = (RelativeLayout) findViewById(R.id.rl_clean_cache);
		rl_clean_cache.setOnClickListener(this);

		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_address.setOnClickListener(this);

		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_about.setOnClickListener(this);

		tv_logout = (TextView) findViewById(R.id.tv_logout);
		tv_logout.setOnClickListener(this);

		tv_size = (TextView) findViewById(R.id.tv_size);
		// The label shows the current cache size once, when the screen opens.
		tv_size.setText(CacheCleanUtils.getTotalCacheSize(this));

		//初始化退出按钮状态
		if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
			// With no saved id there is nothing to log out of, so the button is hidden.
			tv_logout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// A single Intent serves every branch, and each case sets its own target class.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.rl_user_info:// 用户信息
				if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
					// 未登录
					intent.setClass(mContext, LoginActivity.class);
					((Activity) mContext).startActivityForResult(intent, 0);
				} else {
					intent.setClass(this, UserInfoActivity.class);
					// Started for a result, so a RESULT_OK from it marks isChange. The address
					// screen below uses a plain start, so its result is never seen.
					startActivityForResult(intent, 0);
				}

				break;

			case R.id.rl_address:// 收货地址管理
				if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
					// 未登录
					intent.setClass(mContext, LoginActivity.class);
					((Activity) mContext).startActivityForResult(intent, 0);
				} else {
					intent.setClass(this, AddressActivity.class);
					startActivity(intent);
				}

				break;

			case R.id.rl_clean_cache:// 清除缓存
				new DialogStyle1(this, "确定清除本地缓存?", new DialogListener() {
					@Override
					public void returnActivity(Object object) {
						// The dialog reports confirmation as Boolean true, and equals(true)
						// compares it against the boxed value.
						if (object.equals(true)) {
							CacheCleanUtils.cleanApplicationData(SettingActivity.this, Constants.APP_BASE_PATH);
							// The label is set to "0K" directly rather than measured again.
							tv_size.setText("0K");
						}
					}
				});
				break;

			case R.id.rl_about:// 关于
				intent.setClass(this, AboutActivity.class);
				startActivity(intent);
				break;

			case R.id.tv_logout:// 退出系统
				new DialogStyle1(this, "确定退出当前帐号?", new DialogListener() {
					@Override
					public void returnActivity(Object object) {
						if (object.equals(true)) {
							// 清空token与id
							httpRequest();
							// Cleared only after httpRequest() has been called, because that
							// request reads the "id" preference as mid. Clearing first would send
							// an empty mid.
							DataUtils.getInstance().savePreferences("token", "");
							DataUtils.getInstance().savePreferences("id", "");
							Intent intent = getIntent();
							// The result is set before exit. exit may set RESULT_OK again if
							// isChange is true, which gives the same outcome.
							setResult(RESULT_OK, intent);
							// 刷新提示
							MainProxyActivity.getInstance().refreshHint();
							exit();
						}
					}
				});

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child returning RESULT_OK counts as a change, whatever the request code.
		if (resultCode == RESULT_OK) {
			isChange = true;
		}
	}

	@Override
	public void exit() {
		if (isChange) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
		}
		super.exit();
	}

	/**
	 * The logout reply is ignored, so local logout proceeds whether or not the request succeeds.
	 */
	ResponseListener mResponseListener = new ResponseListener() {
		@Override
		public void onResponse(Object obj) {
		}
	};

	/**
	 * 退出登录请求
	 */
	private void httpRequest() {
		Map<String, Object> params = new HashMap<>();
		Map<String, Object> map = new HashMap<>();
		// mid carries the logged-in user's id, and the context, url and listener travel in the
		// second map to MessageHandler.
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		map.put("context", mContext);
		map.put("url", BASE_URL);
		map.put("listener", mResponseListener);
		MessageHandler.getInstance().submit(map, params);
	}
}
