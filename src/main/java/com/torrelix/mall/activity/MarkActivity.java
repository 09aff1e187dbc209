/*
 * Shows the member's goods records in a pull-to-refresh list with paging, opens a goods page on
 * tap and deletes a record after a confirm dialog on long press. httpParams adds the stored member
 * id and the list URL, then submits through MessageHandler. Refresh results replace mList and
 * load-more results are appended, both parsed by getList. A delete request carries the record's
 * _id and its list position, and mDeleteListener reads that position back from the response map to
 * remove the row only when the server answers code 1.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Mark;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkActivity extends BaseActivity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * List endpoint used by httpParams; BASE_URL2 is the delete endpoint used by
	 * httpRequestDelete.
	 */
	private final String BASE_URL = "https://www.mall.example/Interfaces/Goods/goodsRecord";
	private final String BASE_URL2 = "https://www.mall.example/Interfaces/Goods/delRecord";
	private PullableListView mListView;
	private CommonAdapter mListAdapter;
	/**
	 * The adapter is built on the first instance, and onRefresh replaces this field, so every
	 * change passes the current instance to notifyData.
	 */
	private List<Mark> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_mark,
				R.string.text_mark);
	}

	@Override
	protected void initUI() {
		super.initUI();
		
		mList = new ArrayList<Mark>();
		mListView = (PullableListView) findViewById(R.id.lv_listview);
		mListAdapter = new CommonAdapter<Mark>(this, mList, R.layout.item_mark) {
			@Override
			public void convert(ViewHolder holder, Mark item, int position) {
				// The cover value is appended to a fixed CDN prefix, so a cover of "a.jpg" loads
				// the prefix followed by "a.jpg"; the price below is prefixed with the yen sign.
				holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/goods/s/" + item.getCover());
				holder.setText(R.id.tv_name, item.getName());
				holder.setText(R.id.tv_time, item.getDay());
				holder.setText(R.id.tv_price, "\u00a5" + item.getPrice());
				
			}
		};
		mListView.addLoadMoreView(R.layout.item_load_more);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MarkActivity.this, GoodsActivity.class);
				// position indexes mList directly, so tapping the fourth row (position 3) opens
				// the goods page with mList.get(3)'s id.
				intent.putExtra("id", mList.get(position).getId());
				startActivity(intent);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The dialog hands back an Object that is cast to Boolean; only true starts the
				// delete. position is final so this inner listener can capture it.
				new DialogStyle1(MarkActivity.this, "是否删除该记录?", new DialogListener() {
					@Override
					public void returnActivity(Object object) {
						boolean isRight = (Boolean) object;
						if (isRight) {
							httpRequestDelete(position);
						}
					}
				});
				// Returning true consumes the long press, so the item click listener does not also
				// open the goods page.
				return true;
			}
		});
	}

	@Override
	public void httpParams(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Returns an empty list for a null result, a code other than 1, or JSON that fails to parse.
	 * On code 1 it calls loaded(true) and deserialises the string at data.list into Mark objects
	 * with Gson.
	 */
	private List<Mark> getList(Object result) {
		List<Mark> mList;
		if (result == null) {
			mList = new ArrayList<Mark>();
		} else {
			Map<String, Object> results = (Map<String, Object>) result;
			String json = results.get("json").toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				int code = jsonObject.getInt("code");
				if (code == 1) {
					loaded(true);
					String data = jsonObject.getJSONObject("data").getString("list");
					Gson gson = new Gson();
					mList = gson.fromJson(data, new TypeToken<List<Mark>>() {}.getType());
				} else {
					mList = new ArrayList<Mark>();
				}
			} catch (JSONException e) {
				mList = new ArrayList<Mark>();
				e.printStackTrace();
			}
		}
		return mList;
	}

	@Override
	public void onRefresh(Object result) {
		this.mList = getList(result);
		mListAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T result) {
		List<Mark> list = getList(result);
		// A page of 0 records passes true to noMoreData; any non-empty page passes false.
		noMoreData(list.size() == 0);
		this.mList.addAll(list);
		mListAdapter.notifyData(mList);
	}

	ResponseListener mDeleteListener = new ResponseListener() {
		@Override
		public void onResponse(Object result) {
			if (result != null) {
				Map<String, Object> results = (Map<String, Object>) result;
				String json = results.get("json").toString();
				try {
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.getInt("code");
					if (code == 1) {
						// The position was put into the request map by httpRequestDelete; unboxing
						// it to int makes List.remove remove by index rather than look for an
						// equal object.
						mList.remove(((Integer) results.get("position")).intValue());
						mListAdapter.notifyData(mList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/** 网络请求@删除 */
	private void httpRequestDelete(int position) {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();

		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		// The delete uses the record's _id, while the item click uses getId for the goods page.
		params.put("_id", mList.get(position).get_id());
		map.put("listener", mDeleteListener);
		map.put("context", this);
		map.put("url", BASE_URL2);
		// The position travels with the request so mDeleteListener knows which row to drop.
		map.put("position", position);
		MessageHandler.getInstance().submit(map, params);
	}
}
