/*
 * Runs the shop's five-tab main screen. A splash image covers the screen for three seconds while
 * onCreate restores the selected tab, hides every fragment but that one, checks the stored login,
 * loads the badge counts and asks for the latest app version. When the delayed message reaches
 * mHandler, it either opens a push payload from the intent or, if the version reply is already in
 * mJson, offers an update. Scan results come back through onActivityResult and go to one of three
 * lookup listeners, chosen by the form of the code. mLastIndicator indexes both mFragments and
 * mRadioButtonList, and every tab switch reads and updates it.
 */
package com.torrelix.mall.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;
import com.torrelix.mall.fragment.MainFragment;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CommonUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.HintUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.PermissionUtils;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.utils.UpdateUtils;
import com.torrelix.mall.vo.BaseModel;
import com.torrelix.mall.weight.UpdateDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Static flag readable elsewhere: true until the first onResume, false while an instance has
	 * resumed, and true again after onDestroy.
	 */
	public static boolean isDestroy = true;
	private ImageView iv_splash, iv_mine_hint;
	private UpdateDialog mUpdateDialog;
	
	private List<Fragment> mFragments = null;
	private RadioButton rb_home, rb_sort, rb_find, rb_cart, rb_mine;
	private RelativeLayout rl_find, rl_cart, rl_mine;
	private List<RadioButton> mRadioButtonList;
	private TextView tv_cart_hint;
	
	/**
	 * Last cart count recorded; setHint compares against it to decide whether the badge animation
	 * plays.
	 */
	private int mCartNum;
	/**
	 * Visible tab, 0 to 4: home, sort, find, cart, mine, in the same order as mFragments and
	 * mRadioButtonList; kept under "index" across recreation.
	 */
	private int mLastIndicator = 0;
	/**
	 * Counts failed version replies: the first request plus two retries, so at most three
	 * requests.
	 */
	private int mUpdateTimes = 0;
	/**
	 * isExit marks a first back press for 2 s; isRestart is set when restoring from a bundle and
	 * suppresses the splash and the late update prompt.
	 */
	private boolean isExit = false, isRestart = false;
	
	/**
	 * mCode holds the last scanned text for httpRequestScan; mJson holds the raw version reply
	 * until mHandler reads it.
	 */
	private String mCode, mJson;
	
	/**
	 * Endpoints: login token check, goods lookup by code, scanned-link resolution and version
	 * check, each paired with one listener below.
	 */
	private final String BASE_URL = "https://www.shop.example/Interfaces/Index/validToken";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/Goods/scanCode";
	private final String BASE_URL3 = "https://www.shop.example/Interfaces/Goods/hasGoods";
	private final String BASE_URL4 = "https://www.shop.example/Interfaces/AppVersion/checkVersion";
	
	// Hides the splash, then opens a push payload or offers a pending update
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			iv_splash.setVisibility(View.GONE);
			// A push payload in the current intent takes priority, so the stored version reply is
			// not looked at on this message.
			String json = getIntent().getStringExtra("jPush");
			if (!TextUtils.isEmpty(json)) {
				Gson gson = new Gson();
				BaseModel model = gson.fromJson(json, BaseModel.class);
				StringUtils.toActivityByModel(mContext, model);
			} else if (!TextUtils.isEmpty(mJson)) {
				try {
					JSONObject jsonObject = new JSONObject(mJson);
					JSONObject objectData = jsonObject.getJSONObject("data");
					JSONObject objectVersion = objectData.getJSONObject("version");
					String versionCode = objectVersion.getString("version_code");
					final String versionName = objectVersion.getString("version_name");
					String lowestVersionCode = objectVersion.getString("lowest_version_code");
					// force is "1" when the installed versionCode is below lowest_version_code,
					// e.g. lowest 12 against installed 10, so declining finishes the activity
					// instead of dismissing the dialog.
					final String force = Integer.valueOf(lowestVersionCode) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode ? "1" : "0";
					final String url = "https://cdn.shop.example/uploads/apk/" + objectVersion.getString("update_apk");
					final String describe = objectVersion.getString("update_log");
					final long fileSize = objectVersion.getLong("fileSize");
					// The dialog is built only when version_code is above the installed
					// versionCode; an equal or lower code gives no prompt.
					if (Integer.parseInt(versionCode) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
						mUpdateDialog = new UpdateDialog(mContext, versionName, force, describe, new DialogListener() {
							@Override
							public void returnActivity(Object object) {
								// A true result hands the APK link and fileSize to UpdateUtils and
								// starts the download notification.
								boolean result = (Boolean) object;
								if (result) {
									UpdateUtils.getInstance().setContext(mContext, url, fileSize);
									UpdateUtils.getInstance().showDownloadNotify();
								} else {
									if (force.equals("1"))
										finish();
									else
										mUpdateDialog.dismiss();
								}
							}
						});
					}
				} catch (JSONException e) {
					// A malformed reply or missing package info drops the prompt; the splash is
					// already hidden by then.
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	/**
	 * Token check reply: code 0 clears the stored id and token and refreshes the badges; any other
	 * code keeps the login.
	 */
	ResponseListener mResponseListener = new ResponseListener() {
		@Override
		public void onResponse(Object object) {
			if (object == null)
				return;
			// Replies arrive as a map whose "json" entry holds the raw body; a null response is
			// ignored.
			Map<String, Object> map = (Map<String, Object>) object;
			String json = map.get("json").toString();
			try {
				JSONObject jObject = new JSONObject(json);
				int code = jObject.getInt("code");
				if (code == 0) {
					DataUtils.getInstance().savePreferences("id", "");
					DataUtils.getInstance().savePreferences("token", "");
					refreshHint();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Goods lookup by plain scanned code: code 1 opens GoodsActivity with the returned goodsid;
	 * anything else shows a toast.
	 */
	ResponseListener mScanListener = new ResponseListener() {
		@Override
		public void onResponse(Object object) {
			if (object == null)
				return;
			Map<String, Object> map = (Map<String, Object>) object;
			String json = map.get("json").toString();
			try {
				JSONObject jObject = new JSONObject(json);
				int code = jObject.getInt("code");
				if (code == 1) {
					JSONObject dataObject = jObject.getJSONObject("data");
					String goodsId = dataObject.getString("goodsid");
					Intent intent = new Intent(MainActivity.this, GoodsActivity.class);
					intent.putExtra("id", goodsId);
					startActivity(intent);
				} else
					ToastUtils.getInstance().showToast(MainActivity.this, "暂未相关信息", Toast.LENGTH_SHORT);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Link resolution: on code 1, parse_url is itself JSON, parsed into a BaseModel and passed to
	 * StringUtils.toActivityByModel, the same route push payloads take.
	 */
	ResponseListener mScanListener2 = new ResponseListener() {
		@Override
		public void onResponse(Object object) {
			if (object == null)
				return;
			Map<String, Object> map = (Map<String, Object>) object;
			String json = map.get("json").toString();
			try {
				JSONObject jObject = new JSONObject(json);
				int code = jObject.getInt("code");
				if (code == 1) {
					JSONObject dataObject = jObject.getJSONObject("data");
					Gson gson = new Gson();
					BaseModel model = gson.fromJson(dataObject.getString("parse_url"), BaseModel.class);
					StringUtils.toActivityByModel(mContext, model);
				} else {
					ToastUtils.getInstance().showToast(MainActivity.this, "暂未相关信息", Toast.LENGTH_SHORT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Version reply: only code 200 counts as success and stores the body in mJson; other codes
	 * trigger a retry.
	 */
	ResponseListener mUpdatListener = new ResponseListener() {
		@Override
		public void onResponse(Object object) {
			if (object == null)
				return;
			Map<String, Object> map = (Map<String, Object>) object;
			String json = map.get("json").toString();
			try {
				JSONObject jObject = new JSONObject(json);
				int code = jObject.getInt("code");
				if (code == 200) {
					mJson = json;
					// 闪屏已结束(且无推送)时，到得晚的版本信息在此提示
					if (!isRestart && !isFinishing() && iv_splash.getVisibility() == View.GONE && TextUtils.isEmpty(getIntent().getStringExtra("jPush")))
						mHandler.sendEmptyMessage(0);
				} else if (++mUpdateTimes < 3) // 最多请求三次
					httpRequestUpdate();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		// A non-null bundle means recreation, so the splash is skipped and the saved tab is
		// restored.
		if (savedInstanceState != null) {
			isRestart = true;
			mLastIndicator = savedInstanceState.getInt("index", 0);
		}
		splash();
		initSetting();
		initIndicator();
		initFragment();
		// Requests start only after views and fragments exist, because their callbacks touch
		// iv_splash, tv_cart_hint and mFragments.
		httpRequest();
		refreshHint();
		httpRequestUpdate();
		// Registers this instance so other screens can reach the badge methods through
		// MainProxyActivity.
		MainProxyActivity.getInstance().setProxyActivity(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		bundle.putInt("index", mLastIndicator);
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		isDestroy = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isDestroy = false;
	}
	
	/**
	 * setIntent replaces the stored intent so later getIntent reads, including the jPush check in
	 * mHandler, see this one.
	 */
	@Override
	protected void onInit(Intent intent) {
		setIntent(intent);
		// jump selects a tab directly; any other value refreshes the cart or mine tab if visible,
		// reloads the badges and opens a push payload if present.
		int jump = intent.getIntExtra("jump", 0);
		if (jump == Constants.REQUEST_HOME)
			returnHome();
		else if (jump == Constants.REQUEST_MINE)
			returnMine();
		else {
			if (mLastIndicator == 3 || mLastIndicator == 4)
				((BaseFragment) mFragments.get(mLastIndicator)).resetViews();
			setMineNum();
			String json = intent.getStringExtra("jPush");
			if (!TextUtils.isEmpty(json))
				StringUtils.toActivityByModel(mContext, new Gson().fromJson(json, BaseModel.class));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			// The result is keyed on resultCode; only data whose "status" is 3 carries a scan code
			// in "extra".
			if (data == null || data.getIntExtra("status", 0) != 3)
				return;
			mCode = data.getStringExtra("extra");
			// Three routes: text starting with "http" is resolved through the link endpoint;
			// Base64 whose decoded text starts with "MEGO" opens TransferActivity; everything
			// else, including text that fails to decode, goes to the goods lookup.
			if (!TextUtils.isEmpty(mCode) && mCode.startsWith("http"))
				httpRequestScan2(mCode);
			else {
				// Base64 codes starting with "MEGO" are handled by the transfer screen
				String s;
				try {
					s = new String(Base64.decode(mCode, Base64.DEFAULT));
				} catch (IllegalArgumentException e) {// 商品条码(如13位)不是Base64
					s = "";
				}
				if (!TextUtils.isEmpty(s) && s.startsWith("MEGO")) {
					Intent intent = new Intent(mContext, TransferActivity.class);
					intent.putExtra("extra", mCode);
					startActivity(intent);
				} else
					httpRequestScan();
			}
			break;
		}
	}
	
	/**
	 * Reloads counts through HintUtils, then setHint redraws both badges and the current tab's
	 * message hint.
	 */
	public void refreshHint() {
		HintUtils.getInstance().httpRequest(this, new DataListener() {
			@Override
			public void returnData(Object object) {
				setHint();
			}
		});
	}
	
	/**
	 * num decides visibility and the "99+" cap above 99, while the digits shown are read from
	 * HintUtils.getCartNum(); mCartNum is updated without animation, and nothing happens before
	 * tv_cart_hint is set.
	 */
	public void setCartNum(int num) {
		if (tv_cart_hint != null) {
			if (num > 0) {
				if (num > 99)
					tv_cart_hint.setText("99+");
				else
					tv_cart_hint.setText(HintUtils.getInstance().getCartNum() + "");
				tv_cart_hint.setVisibility(View.VISIBLE);
				if (mCartNum != num)
					mCartNum = num;
			} else
				tv_cart_hint.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Casts the visible fragment to MainFragment and refreshes its message hint.
	 */
	public void setMessageNum() {
		((MainFragment) mFragments.get(mLastIndicator)).setMessageHint();
	}
	
	/**
	 * Reloads counts and redraws both badges like setHint, but without the cart animation and
	 * without the fragment's message hint.
	 */
	public void setMineNum() {
		HintUtils.getInstance().httpRequest(this, new DataListener() {
			@Override
			public void returnData(Object object) {
				if (HintUtils.getInstance().getOrderNum() > 0)
					iv_mine_hint.setVisibility(View.VISIBLE);
				else
					iv_mine_hint.setVisibility(View.INVISIBLE);
				int cartNum = HintUtils.getInstance().getCartNum();
				if (cartNum > 0) {
					if (cartNum > 99)
						tv_cart_hint.setText("99+");
					else
						tv_cart_hint.setText(HintUtils.getInstance().getCartNum() + "");
					tv_cart_hint.setVisibility(View.VISIBLE);
					if (mCartNum != cartNum)
						mCartNum = cartNum;
				} else
					tv_cart_hint.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	private void setHint() {
		int cartNum = HintUtils.getInstance().getCartNum();
		if (cartNum > 0) {
			if (cartNum > 99)
				tv_cart_hint.setText("99+");
			else
				tv_cart_hint.setText(HintUtils.getInstance().getCartNum() + "");
			tv_cart_hint.setVisibility(View.VISIBLE);
			// The animation plays only when the count differs from mCartNum, e.g. 2 to 3 animates
			// while a repeated 3 does not; setCartNum and setMineNum record new counts silently.
			if (mCartNum != cartNum) {
				mCartNum = cartNum;
				Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_cart_join);
				tv_cart_hint.setAnimation(mAnimation);
				mAnimation.start();
			}
		} else
			tv_cart_hint.setVisibility(View.INVISIBLE);
		if (HintUtils.getInstance().getOrderNum() > 0)
			iv_mine_hint.setVisibility(View.VISIBLE);
		else
			iv_mine_hint.setVisibility(View.INVISIBLE);
		((MainFragment) mFragments.get(mLastIndicator)).setMessageHint();
	}
	
	private void splash() {
		iv_splash = (ImageView) findViewById(R.id.iv_splash);
		// onTouch consumes every touch on the splash so the tabs underneath can't be tapped while
		// it shows.
		iv_splash.setOnTouchListener(this);
		// After recreation the splash is hidden at once and mHandler gets no message from here.
		if (isRestart)
			iv_splash.setVisibility(View.GONE);
		else
			mHandler.sendMessageDelayed(new Message(), 3000);
	}
	
	/**
	 * Home and sort listen on their radio buttons, while find, cart and mine listen on the
	 * surrounding layouts, so onClick matches those ids; list order must match mFragments.
	 */
	private void initIndicator() {
		mRadioButtonList = new ArrayList<RadioButton>();
		rb_home = (RadioButton) findViewById(R.id.rb_home);
		rb_home.setOnClickListener(this);
		rb_sort = (RadioButton) findViewById(R.id.rb_sort);
		rb_sort.setOnClickListener(this);
		rb_find = (RadioButton) findViewById(R.id.rb_find);
		rb_cart = (RadioButton) findViewById(R.id.rb_cart);
		rb_mine = (RadioButton) findViewById(R.id.rb_mine);
		rl_find = (RelativeLayout) findViewById(R.id.rl_find);
		rl_find.setOnClickListener(this);
		rl_cart = (RelativeLayout) findViewById(R.id.rl_cart);
		rl_cart.setOnClickListener(this);
		rl_mine = (RelativeLayout) findViewById(R.id.rl_mine);
		rl_mine.setOnClickListener(this);
		mRadioButtonList.add(rb_home);
		mRadioButtonList.add(rb_sort);
		mRadioButtonList.add(rb_find);
		mRadioButtonList.add(rb_cart);
		mRadioButtonList.add(rb_mine);
		tv_cart_hint = (TextView) findViewById(R.id.tv_cart_hint);
		iv_mine_hint = (ImageView) findViewById(R.id.iv_mine_hint);
	}

	private void initFragment() {
		mFragments = new ArrayList<Fragment>();
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_home));
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_sort));
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_find));
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_cart));
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_mine));
		// All five are hidden in one transaction, then only the tab at mLastIndicator is shown and
		// flagged with setInitRun(true).
		getSupportFragmentManager().beginTransaction().hide(mFragments.get(0)).hide(mFragments.get(1)).hide(mFragments.get(2)).hide(mFragments.get(3)).hide(mFragments.get(4)).commit();
		getSupportFragmentManager().beginTransaction().show(mFragments.get(mLastIndicator)).commit();
		((BaseFragment) mFragments.get(mLastIndicator)).setInitRun(true);
	}
	
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms finishes; the Timer clears isExit on its own thread after
		// that delay.
		if (isExit)
			finish();
		else {
			isExit = true;
			Toast.makeText(this, this.getResources().getString(R.string.double_click_exit), Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			TimerTask timeTask = new TimerTask() {
				public void run() {
					isExit = false;
				}
			};
			timer.schedule(timeTask, 2000);
		}
	}
	
	@Override
	public void onClick(View v) {
		// index stays -1 for unmatched ids, so nothing switches.
		int index = -1;
		switch (v.getId()) {
		case R.id.rb_home:
			index = 0;
			break;
		case R.id.rb_sort:
			index = 1;
			break;
		case R.id.rl_find:
			index = 2;
			break;
		case R.id.rl_cart:
			index = 3;
			((BaseFragment) mFragments.get(index)).resetViews();
			break;
		case R.id.rl_mine:
			index = 4;
			((BaseFragment) mFragments.get(index)).resetViews();
			break;
		}
		// Tapping the current tab only runs the resetViews above; a new tab gets init() and its
		// message hint before the visibility swap.
		if (index != -1 && index != mLastIndicator) {
			((BaseFragment) mFragments.get(index)).init();
			((MainFragment) mFragments.get(index)).setMessageHint();
			// The checked state is moved by hand: the old button is unchecked before
			// mLastIndicator changes, the new one checked after.
			mRadioButtonList.get(mLastIndicator).setChecked(false);
			getSupportFragmentManager().beginTransaction().hide(mFragments.get(mLastIndicator)).show(mFragments.get(index)).commit();
			mLastIndicator = index;
			mRadioButtonList.get(mLastIndicator).setChecked(true);
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event for the splash only; other views keep normal handling.
		if  (v.getId() == R.id.iv_splash)
			return true;
		else
			return false;
	}
	
	@Override
	protected void photograph() {
		// The scan reply returns through onActivityResult.
		Intent intent = new Intent(mContext, CaptureActivity.class);
		startActivityForResult(intent, Constants.REQUEST_SCAN);
	}
	
	@Override
	protected void writeFile() {
		// Creates the APP_BASE_PATH folder when CommonUtils.getSDCardPath() returns true;
		// File.mkdir creates only the last path level.
		if (CommonUtils.getSDCardPath()) {
			try {
				File file = new File(Constants.APP_BASE_PATH);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Swaps visibility and sets mLastIndicator without touching radio buttons or calling init; it
	 * hides the fragment at current, not at mLastIndicator.
	 */
	public void showFragment(int position, int current) {
		getSupportFragmentManager().beginTransaction().hide(mFragments.get(current)).show(mFragments.get(position)).commit();
		mLastIndicator = position;
	}
	
	private void initSetting() {
		ShareSDK.initSDK(this);
		PermissionUtils.getPermission(this);
	}
	
	/**
	 * Runs only when a user id is stored, sending it as "mid" with the stored token; url, context
	 * and listener tell MessageHandler where to post and whom to call back.
	 */
	private void httpRequest() {
		String userId = DataUtils.getInstance().loadPreferences("id");
		if (!TextUtils.isEmpty(userId)) {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> map = new HashMap<String, Object>();
			params.put("mid", userId);
			params.put("token", DataUtils.getInstance().loadPreferences("token"));
			map.put("url", BASE_URL);
			map.put("context", this);
			map.put("listener", mResponseListener);
			MessageHandler.getInstance().submit(map, params);
		}
	}
	
	private void httpRequestScan() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		// Reads mCode, so it depends on onActivityResult having stored the scan first.
		params.put("code", mCode);
		map.put("url", BASE_URL2);
		map.put("context", this);
		map.put("listener", mScanListener);
		MessageHandler.getInstance().submit(map, params);
	}
	
	private void httpRequestScan2(String url) {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		params.put("url", url);
		map.put("url", BASE_URL3);
		map.put("context", this);
		map.put("listener", mScanListener2);
		MessageHandler.getInstance().submit(map, params);
	}
	
	/**
	 * Called from onCreate and again by mUpdatListener for each retry.
	 */
	private void httpRequestUpdate() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		params.put("type", "android");
		map.put("url", BASE_URL4);
		map.put("listener", mUpdatListener);
		map.put("context", this);
		MessageHandler.getInstance().submit(map, params);
	}
	
	/**
	 * Tab jumps go through performClick so onClick does the full switch, including the checked
	 * state.
	 */
	public void returnHome() {
		rb_home.performClick();
	}
	
	public void returnMine() {
		rl_mine.performClick();
	}
	
	public void returnFind() {
		rl_find.performClick();
	}
	
}
