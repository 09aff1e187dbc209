/*
 * Keeps the seckill reminders as one JSON array under the preference key "remind". The list is
 * read through DataUtils on the first getRemindList call and cached in the shared singleton.
 * addRemindList and removeRemindList change that cached list, then write the whole list back.
 */
package com.torrelix.mall.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.vo.SecKill;
import com.torrelix.mall.vo.SecKillRemind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 秒杀提醒列表，以 JSON 存在偏好 "remind" 中
 */
public class RemindUtils {
	private static RemindUtils mInstance;
	/** 读一次偏好后一直交出同一个列表, 增删都改它并保存 */
	private List<SecKillRemind> mList;

	private RemindUtils() {
	}

	public static synchronized RemindUtils getInstance() {
		if (mInstance == null) {
			mInstance = new RemindUtils();
		}
		return mInstance;
	}

	public List<SecKillRemind> getRemindList() {
		if (mList == null) {
			String json = DataUtils.getInstance().loadPreferences("remind");
			// Empty or missing JSON, or JSON that Gson parses to null, falls back to a new empty
			// ArrayList, so callers never get null.
			mList = TextUtils.isEmpty(json) ? null
					: new Gson().<List<SecKillRemind>>fromJson(json, new TypeToken<List<SecKillRemind>>() {}.getType());
			if (mList == null)
				mList = new ArrayList<SecKillRemind>();
		}
		return mList;
	}

	/** @param type "seckill" 或 "seckillBrand" */
	public void addRemindList(SecKill item, String type) {
		List<SecKillRemind> list = getRemindList();
		SecKillRemind remind = new SecKillRemind();
		remind.setId(item.getEvent_goods_id());
		remind.setGoods_id(item.getGoods_id());
		remind.setName(item.getName());
		remind.setCover(item.getCover());
		remind.setPrice(item.getEvent_price());
		remind.setOld_price(item.getMarket_price());
		remind.setTime(item.getStart_time());
		// Nothing checks for an existing entry, so adding the same event twice stores it twice;
		// removeRemindList would then drop both copies.
		list.add(remind);
		save(list);
	}

	public void removeRemindList(String id) {
		List<SecKillRemind> list = getRemindList();
		for (Iterator<SecKillRemind> it = list.iterator(); it.hasNext(); ) {
			// TextUtils.equals treats two nulls as equal, so a null id removes entries whose id is
			// null.
			if (TextUtils.equals(it.next().getId(), id)) {
				it.remove();
			}
		}
		save(list);
	}

	private void save(List<SecKillRemind> list) {
		DataUtils.getInstance().savePreferences("remind", new Gson().toJson(list));
	}
}
