/*
 * Lazily created singleton that caches the cart, message and order badge counts. When no stored
 * "id" preference is found, httpRequest sets the counts to zero and calls the listener at once.
 * Otherwise it posts the id as "mid" to the newMessage endpoint, and the response listener parses
 * the counts and then calls returnData(true). The listener is kept in a field, so a newer
 * httpRequest call replaces the one an older response will notify.
 */
package com.torrelix.mall.utils;

import android.content.Context;
import android.text.TextUtils;

import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.listener.ResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HintUtils {
	private static HintUtils mInstance;
	private int mCartNum = 0;

	private int mMessageNum = 0;
	private int mOrderNum = 0;

	private HintUtils() {
	}

	public static HintUtils getInstance() {
		if (mInstance == null) {
			mInstance = new HintUtils();
		}
		return mInstance;
	}

	public int getCartNum() {
		return mCartNum;
	}

	public void setCartNum(int mCartNum) {
		this.mCartNum = mCartNum;
	}

	public int getMessageNum() {
		return mMessageNum;
	}

	public void setMessageNum(int mMessageNum) {
		this.mMessageNum = mMessageNum;
	}

	public int getOrderNum() {
		return mOrderNum;
	}

	public void setOrderNum(int mOrderNum) {
		this.mOrderNum = mOrderNum;
	}

	private DataListener mDataListener;
	public void httpRequest(Context context, DataListener listener) {
		mDataListener = listener;
		// An empty or missing id counts as logged out.
		String mId = DataUtils.getInstance().loadPreferences("id");
		if(TextUtils.isEmpty(mId)) {
			mCartNum = 0;
			mMessageNum = 0;
			mOrderNum = 0;
			// The listener is called synchronously here but asynchronously on the network path.
			mDataListener.returnData(true);
		} else {
			Map<String, Object> parames = new HashMap<String, Object>();
			Map<String, Object> urlMAP = new HashMap<String, Object>();
			parames.put("mid", mId);
			urlMAP.put("url", BASE_URL);
			urlMAP.put("context", context);
			urlMAP.put("listener", mResponseListener);
			MessageHandler.getInstance().submit(urlMAP, parames);
		}
	}

	private final String BASE_URL =  Constants.BASE_URL + "Index/newMessage";
	ResponseListener mResponseListener = new ResponseListener() {
		@Override
		public void onResponse(Object object) {
			if (object != null) {
				Map resultMap = (Map) object;
				String jsonStr = resultMap.get("json").toString();
				try {
					JSONObject json = new JSONObject(jsonStr);
					// Needs a "data" object with three counts sent as strings. A missing key
					// throws JSONException, which skips returnData so the listener is never told.
					JSONObject data = json.getJSONObject("data");
					mCartNum = Integer.valueOf(data.getString("cartCount"));
					mMessageNum = Integer.valueOf(data.getString("messageCount"));
					mOrderNum = Integer.valueOf(data.getString("orderCount"));
					mDataListener.returnData(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
