/*
 * Shows a two-tab seckill screen, a timed seckill fragment and a brand seckill fragment. initUI
 * wires the tab rows and shows the first fragment. httpParamsInit requests the seckill index.
 * httpResponseInit stores the first time slot's event and time ids as intent extras and starts the
 * first fragment. It reveals the tab row when brand seckill exists, opening the brand tab if the
 * intent asks for it. onClick keeps mLastIndicator, the radio buttons and the shown fragment in
 * step.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;
import com.torrelix.mall.fragment.SecKillFragment;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.SecKillTime;
import com.torrelix.mall.vo.SortIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecKillActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	private LinearLayout ll_seckill, ll_seckill_brand, ll_index;
	private RadioButton rb_seckill, rb_seckill_brand;
	/**
	 * Index into mFragments and mRadioButtonList, which are both built in the order seckill (0),
	 * then brand (1).
	 */
	private int mLastIndicator = 0;
	private List<Fragment> mFragments;
	private List<RadioButton> mRadioButtonList;
	private List<SortIndex> mSortList;
	private TextView tv_seckill_sort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_seckill,
				R.string.text_seckill);
	}

	@Override
	protected void onInit(Intent intent) {
		// The reminder refresh happens only while the seckill tab, index 0, is showing and its
		// fragment has been started with a slot's ids.
		if (mLastIndicator == 0 && getIntent().hasExtra("timeId")) {
			((SecKillFragment) mFragments.get(mLastIndicator)).refreshRemind();
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		initIndicator();
		initFragment();
		tv_seckill_sort = (TextView) findViewById(R.id.tv_seckill_sort);
		// ll_index is kept so httpResponseInit can make the tab row visible when hasBrandSeckill
		// is 1.
		tv_seckill_sort.setVisibility(View.GONE);
		ll_index = (LinearLayout) findViewById(R.id.ll_index);
	}

	@Override
	protected void initMenu(List<Integer> list) {
		List<Integer> menuIds = new ArrayList<>();
		menuIds.add(R.id.tv_seckill_remind);
		super.initMenu(menuIds);
	}

	private void initIndicator() {
		ll_seckill = (LinearLayout) findViewById(R.id.ll_seckill);
		ll_seckill.setOnClickListener(this);
		ll_seckill_brand = (LinearLayout) findViewById(R.id.ll_seckill_brand);
		ll_seckill_brand.setOnClickListener(this);
		rb_seckill = (RadioButton) findViewById(R.id.rb_seckill);
		rb_seckill_brand = (RadioButton) findViewById(R.id.rb_seckill_brand);
		mRadioButtonList = new ArrayList<>();
		mRadioButtonList.add(rb_seckill);
		mRadioButtonList.add(rb_seckill_brand);
	}

	private void initFragment() {
		mFragments = new ArrayList<>();
		mFragments.add(getSupportFragmentManager().findFragmentById(
				R.id.fragment_seckill));
		mFragments.add(getSupportFragmentManager().findFragmentById(
				R.id.fragment_seckill_brand));
		// The seckill fragment is shown first, matching mLastIndicator's start value of 0.
		getSupportFragmentManager().beginTransaction()
				.show(mFragments.get(0)).hide(mFragments.get(1)).commit();
	}

	@Override
	public void onClick(View v) {
		// -1 stands for any other view; a click on the tab already showing also changes nothing.
		int index = -1;
		switch (v.getId()) {
		case R.id.ll_seckill:
			index = 0;
			break;
		case R.id.ll_seckill_brand:
			index = 1;
			break;
		default:
			break;
		}
		if (index != -1 && index != mLastIndicator) {
			((BaseFragment) mFragments.get(index)).init();
			mRadioButtonList.get(mLastIndicator).setChecked(false);
			getSupportFragmentManager().beginTransaction()
					.hide(mFragments.get(mLastIndicator))
					.show(mFragments.get(index)).commit();
			mLastIndicator = index;
			mRadioButtonList.get(mLastIndicator).setChecked(true);
		}
	}

	private final String BASE_URL = "https://www.shop.example/Interfaces/Seckill/index";

	@Override
	protected void httpParamsInit(Map params, Map map) {
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T t) {
		Map map = (Map) t;
		String json = map.get("json").toString();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// For any code other than 1 nothing is started, and the tab row keeps its layout
			// visibility.
			int code = jsonObject.getInt("code");
			if (code == 1) {
				jsonObject = jsonObject.getJSONObject("data");
				Gson gson = new Gson();
				List<SecKillTime> list = gson.fromJson(
						jsonObject.getString("timeList"),
						new TypeToken<List<SecKillTime>>() {
						}.getType());
				// Only the first slot's event and time ids are used. With no slot the seckill
				// fragment is not started and its tab stays empty.
				if (list.size() > 0) {
					String eventId = list.get(0).getEvent_id();
					String timeId = list.get(0).getId();
					// the seckill fragment reads these extras from the activity's intent
					Intent intent = getIntent();
					intent.putExtra("eventId", eventId);
					intent.putExtra("timeId", timeId);
					((BaseFragment) mFragments.get(0)).init();
				}
				// A missing hasBrandSeckill key throws, but the seckill fragment has already been
				// started above.
				if (jsonObject.getInt("hasBrandSeckill") == 1) {
					ll_index.setVisibility(View.VISIBLE);
					// "seckillBrand" 链接带 "index"=1: 打开品牌秒杀页签
					if (getIntent().getIntExtra("index", 0) == 1)
						onClick(ll_seckill_brand);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
