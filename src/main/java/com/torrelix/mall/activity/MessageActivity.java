/*
 * Lists the member's messages in a pull-to-refresh list with paging, shows an empty-state view
 * when a refresh returns nothing, and routes a tapped message to a screen through
 * StringUtils.toActivityByModel. httpParams submits the list request through MessageHandler with
 * the stored member id. getList parses each reply. On code 1 it also resets the shared unread
 * count, updates MainProxyActivity's count and sends a read request through httpRequestRead, so
 * these side effects run on every successful refresh and every successful load-more page.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.HintUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.Message;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnTouchListener {

	private final String TAG = getClass().getSimpleName();
	private final String BASE_URL = "https://www.mall.example/Interfaces/Message/getMessage";
	private final String BASE_URL2 = "https://www.mall.example/Interfaces/Message/readMessage";
	/**
	 * Kept because inside the anonymous click listener this refers to the listener, not the
	 * activity.
	 */
	private Context mContext;
	private PullableListView mListView;
	private CommonAdapter mListAdapter;
	private List<Message> mList;
	private TextView tv_no_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_message, R.string.text_message);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;
		mList = new ArrayList<Message>();
		mListView = (PullableListView) findViewById(R.id.lv_listview);
		mListAdapter = new CommonAdapter<Message>(this, mList, R.layout.item_message) {
			@Override
			public void convert(ViewHolder holder, Message item, int position) {
				holder.setText(R.id.tv_name, item.getType_name());
				holder.setText(R.id.tv_content, item.getContent());
				// addtime is parsed as a long before formatting; a non-numeric value makes
				// Long.valueOf throw NumberFormatException.
				holder.setText(R.id.tv_time, TimeUtils.getStrTime(Long.valueOf(item.getAddtime()).longValue()));
			}
		};
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any exception from routing is caught and printed, so an unrecognised message
				// does not end the activity.
				try {
					StringUtils.toActivityByModel(mContext, mList.get(position));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mListView.addLoadMoreView(R.layout.item_load_more);
		mListView.setAdapter(mListAdapter);
		
		tv_no_data = (TextView) findViewById(R.id.tv_no_data);
		// The activity itself is the touch listener; see onTouch.
		tv_no_data.setOnTouchListener(this);
	}

	@Override
	public void httpParams(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Returns an empty list for a null result, a code other than 1, or unparseable JSON. On code 1
	 * it parses the string at data.message with Gson.
	 */
	private List<Message> getList(Object result) {
		List<Message> mList;
		if (result == null) {
			mList = new ArrayList<Message>();
		} else {
			Map<String, Object> results = (Map<String, Object>) result;
			String json = results.get("json").toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				int code = jsonObject.getInt("code");
				if (code == 1) {
					loaded(true);
					
					// The unread count is set to 0 before MainProxyActivity is asked to update, so
					// the main screen shows the cleared count.
					HintUtils.getInstance().setMessageNum(0);
					MainProxyActivity.getInstance().setMessageNum();
					
					String data = jsonObject.getJSONObject("data").getString("message");
					Gson gson = new Gson();
					mList = gson.fromJson(data, new TypeToken<List<Message>>() {}.getType());
					
					// 联网修改是否读取
					httpRequestRead();
				} else {
					mList = new ArrayList<Message>();
				}
			} catch (JSONException e) {
				mList = new ArrayList<Message>();
				e.printStackTrace();
			}
		}
		return mList;
	}

	@Override
	public void onRefresh(Object result) {
		this.mList = getList(result);
		// Only onRefresh toggles the empty-state view; load-more pages never change it.
		if (mList.size() == 0) {
			tv_no_data.setVisibility(View.VISIBLE);
		} else {
			tv_no_data.setVisibility(View.GONE);
		}
		mListAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T result) {
		List<Message> list = getList(result);
		// A page of 0 messages passes true to noMoreData; any non-empty page passes false.
		noMoreData(list.size() == 0);
		this.mList.addAll(list);
		mListAdapter.notifyData(mList);
	}

	/**
	 * Listener handed to MessageHandler with the read request.
	 */
	ResponseListener mResponseListener = new ResponseListener() {
		@Override
		public void onResponse(Object result) {
			if (result != null) {
				Map<String, Object> results = (Map<String, Object>) result;
				String json = results.get("json").toString();
				try {
					JSONObject jsonObject = new JSONObject(json);
					jsonObject.getInt("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/** 网络请求@修改消息是否读取 */
	private void httpRequestRead() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		// The read request sends only the member id; no message ids are included.
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		map.put("url", BASE_URL2);
		map.put("context", this);
		map.put("listener", mResponseListener);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
}
