/*
 * Search entry screen with server hot keywords, a locally stored history of up to ten keywords,
 * and live suggestions while typing. Every route that starts a search records the keyword through
 * setHistory and opens SearchResultActivity with the extra "key". These routes are a hot tag, a
 * history tag, a suggestion row, the keyboard search action and the search button. Typing is
 * debounced through mHandler: each edit cancels any pending MSG_SEARCH and posts a new one 500 ms
 * later. That message calls httpRequest, whose mResponseListener fills mList with suggestions.
 * History is kept in the preference "history" as a comma-joined string, most recent first.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.flowlayout.FlowTagLayout;
import com.torrelix.mall.flowlayout.OnTagClickListener;
import com.torrelix.mall.flowlayout.TagAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.XCFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements OnClickListener{
	
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Hot keywords are fetched from BASE_URL; suggestions for the typed text come from BASE_URL2.
	 */
	private final String BASE_URL = "https://www.shop.example/Interfaces/Theme/getHotKeyword";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/Theme/suggestKeyWord";
	
	/**
	 * The only message posted to mHandler, used to debounce typing.
	 */
	private final static int MSG_SEARCH = 1;
	
	private Context mContext;
	private EditText et_search;
	private TextView tv_search;
	private TextView tv_delete;
    private ListView mListView;
	
	private FlowTagLayout ftl_search_hot;
	private FlowTagLayout ftl_search_history;
	
	private TagAdapter mHotAdapter;
	private TagAdapter mHistoryAdapter;
	private CommonAdapter mListAdapter;
	
	private List<String> mHotList;
	private List<String> mHistoryList;
	private List<String> mList;
	
	/**
	 * Ignores the message contents: any delivered message sends a suggestion request for the
	 * current text. The handler is bound to the looper of the thread that constructs the activity.
	 */
	private Handler mHandler = new Handler(){  
		@Override
		public void handleMessage(Message msg) {
	    	httpRequest();
		}  
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_search, R.string.text_title);
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;
		mList = new ArrayList<>();
		mHotList = new ArrayList<>();
		mHotAdapter = new TagAdapter<String>(this, mHotList, R.layout.item_tag_style1) {
			@Override
			public void convert(ViewHolder holder, String data, int position) {
				holder.setText(R.id.tv_tag, data);
			}
		};
		// Must run before the history adapter is built so the adapter gets the stored list; with
		// no stored history, mHistoryList stays null here.
		getHistoryList();
		mHistoryAdapter = new TagAdapter<String>(this, mHistoryList, R.layout.item_tag_style1) {
			@Override
			public void convert(ViewHolder holder, String data, int position) {
				holder.setText(R.id.tv_tag, data);
			}
		};
		ftl_search_hot = (FlowTagLayout) findViewById(R.id.ftl_search_hot);
		ftl_search_hot.setAdapter(mHotAdapter);
		ftl_search_hot.setOnTagClickListener(new OnTagClickListener() {

			@Override
			public void onItemClick(FlowTagLayout parent, View view, int position) {
				// setHistory doesn't touch mHotList, so reading the same position again after it
				// still gives the tapped keyword.
				setHistory(mHotList.get(position));
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("key", mHotList.get(position));
				startActivity(intent);
			}
		});
		ftl_search_history = (FlowTagLayout) findViewById(R.id.ftl_search_history);
		ftl_search_history.setAdapter(mHistoryAdapter);
		ftl_search_history.setOnTagClickListener(new OnTagClickListener() {

			@Override
			public void onItemClick(FlowTagLayout parent, View view, int position) {
				// The keyword is read before setHistory reorders mHistoryList; after the call the
				// same position could hold another entry.
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("key", mHistoryList.get(position));
				startActivity(intent);
				setHistory(mHistoryList.get(position));
			}
		});
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_delete.setOnClickListener(this);
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,  
					int after) {} 

			@Override
			public void onTextChanged(CharSequence s, int start, int before,  
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Removing the pending message means only the last edit in any 500 ms window sends
				// a request. For example, typing "ab" quickly yields one request for "ab".
				if(mHandler.hasMessages(MSG_SEARCH)){
					mHandler.removeMessages(MSG_SEARCH);
				}
				// Clearing the field hides the suggestions; no request is queued.
				if (TextUtils.isEmpty(s)) {
					mListView.setVisibility(View.GONE);
				} else {
					mHandler.sendEmptyMessageDelayed(MSG_SEARCH, 500);
				}
			}

		});
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is handled. An empty key shows a toast and returns
				// false, leaving the event to default handling; a started search returns true to
				// consume it.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String key = et_search.getText().toString();
					if(TextUtils.isEmpty(key)){
						ToastUtils.getInstance().showToast(mContext, "请输入关键词!", Toast.LENGTH_SHORT);
					}else{
						setHistory(key);
						Intent intent = new Intent(mContext, SearchResultActivity.class);
						intent.putExtra("key", key);
						startActivity(intent);
						return true;
					}
				}
				return false;
			}

		});
		mListView = (ListView) findViewById(R.id.lv_listview);
		mListAdapter = new CommonAdapter<String>(mContext, mList, R.layout.item_simple_text_style2) {
			@Override
			public void convert(ViewHolder holder, String data, int position) {
				holder.setText(R.id.tv_name, data);
			}
		};
		// 设置适配器
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mList here is the list the suggestions last replaced, so the position matches
				// the visible row.
				setHistory(mList.get(position));
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("key", mList.get(position));
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.tv_search:
			//跳转搜索结果页
			String key = et_search.getText().toString();
			if(TextUtils.isEmpty(key)){
				ToastUtils.getInstance().showToast(mContext, "请输入查找关键词", Toast.LENGTH_SHORT);
			}else{
				setHistory(key);
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("key", key);
				startActivity(intent);
			}
			break;
		case R.id.tv_delete:
			//清空搜索历史
			new DialogStyle1(mContext, "确定要清空历史记录?", new DialogListener() {

				@Override
				public void returnActivity(Object object) {
					// The dialog passes a Boolean, where true means confirmed; the preference
					// becomes an empty string, which getHistoryList and setHistory both treat as
					// no history.
					boolean flag = (boolean) object;
					if (flag) {
						DataUtils.getInstance().savePreferences("history", "");
						mHistoryList = new ArrayList<>();
						mHistoryAdapter.notifyData(mHistoryList);
					}
				}
			});
			break;
		}
	}
	
    /**
     * Builds one TextView tag per string into an XCFlowLayout. The margins and padding are 20
     * pixels each, and setTextSize(15) is in scaled pixels.
     */
    private void initChildViews(XCFlowLayout mFlowLayout, List<String> list) {
        // 设置自动换行布局的宽高属性
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);

        // 设置标签上下左右的间距
        lp.leftMargin = 20;
        lp.rightMargin = 20;
        lp.topMargin = 20;
        lp.bottomMargin = 20;

        // 初始化标签的内容
        for (String value : list) {
            TextView view = new TextView(this);
            view.setText(value);
            view.setTextSize(15);
            view.setTextColor(getResources().getColor(R.color.text_color_black));
            view.setBackgroundResource(R.drawable.sharp_4dp_radius_grey_solid);
            view.setPadding(20, 20, 20, 20);

            // 添加到流式布局中
            mFlowLayout.addView(view, lp);
        }
    }
    
	//获取网络数据
	protected void httpParamsInit(Map map, Map httpParams){
   		// The hot-keyword request sends no parameters beyond those already in map.
   		httpParams.put("url", BASE_URL);
		MessageHandler.getInstance().submit(httpParams, map);
	}
	
	protected <T> void httpResponseInit(T object){
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)object;
        String json = map.get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Gson gson = new Gson();
            // Reads hotKeyword from the top level of the body without checking a code field,
            // unlike the other responses.
            json = jsonObject.getString("hotKeyword");
            // mHotList is replaced rather than filled, and the hot-tag click listener reads this
            // field, so clicks match the adapter's new data.
            mHotList = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            mHotAdapter.notifyData(mHotList);
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//获取网络数据
	private void httpRequest(){
		// The text is read when the debounced message fires, not when the edit happened, so the
		// request always uses the latest input.
		String key = et_search.getText().toString();
		if (!TextUtils.isEmpty(key)) {
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> params = new HashMap<>();
			params.put("keyword", key);
			map.put("url", BASE_URL2);
			map.put("listener", mResponseListener);
			map.put("context", this);
			// The first map carries the request setup (url, listener, context) and the second
			// carries the keyword parameter, the same order as the other submit calls.
			MessageHandler.getInstance().submit(map, params);
		}
	}
	
	ResponseListener mResponseListener = new ResponseListener() {

		@Override
		public void onResponse(Object object) {
			// A null response is ignored, so the current suggestions stay on screen.
			if(object != null){
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)object;
		        String json = map.get("json").toString();
		        try {
		            JSONObject jsonObject = new JSONObject(json);
			        int code = jsonObject.getInt("code");
			        if(code == 1){
			        	json = jsonObject.getString("data");
			        	// A data value of the text "null" means no suggestions; the rows are
			        	// cleared but the list's visibility is left as it was.
			        	if(!json.equals("null")){
				        	Gson gson = new Gson();
				        	// mList is replaced so the row click listener reads the same list the
				        	// adapter shows.
				        	mList = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
				        	mListView.setVisibility(View.VISIBLE);
				            mListAdapter.notifyData(mList);
			        	} else {
			        		mList.clear();
			        		mListAdapter.notifyData(mList);
			        	}
			        }
		        } catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	};

	/**
	 * Builds a new list with the keyword first, then copies up to nine earlier entries from the
	 * stored string and skips any that equal the keyword. Each skip raises index, so the skipped
	 * duplicate does not use up one of the nine slots. For example, stored "a,b,c" with history
	 * "b" gives [b], then adds a, skips b (index becomes 10), then adds c, and saves "b,a,c".
	 */
	private void setHistory(String history){
		String value = DataUtils.getInstance().loadPreferences("history");
		List<String> list = new ArrayList<>();
		list.add(history);
		int index = 9;
		if(!TextUtils.isEmpty(value)){
			List<String> tempList = Arrays.asList(value.split(","));
			for (int i = 0; i < tempList.size() && i < index; i++) {
				if(!tempList.get(i).equals(history)){//只取最近10条且不重复
					list.add(tempList.get(i));
				}else{
					index++;
				}
			}
		}
		// The list always holds at least the new keyword, so the trailing comma removed below
		// always exists.
		value = "";
		for (String tempString : list) {
			value += tempString+",";
		}
		value = value.substring(0, value.length()-1);
		DataUtils.getInstance().savePreferences("history", value);
		// Replaces mHistoryList with this modifiable list; the list loaded by getHistoryList is
		// fixed-size.
		mHistoryList = list;
		mHistoryAdapter.notifyData(mHistoryList);
	}
	
	private void getHistoryList(){
        String value = DataUtils.getInstance().loadPreferences("history");
        if(!TextUtils.isEmpty(value)){
	        // Arrays.asList gives a fixed-size view of the split string, so entries can't be added
	        // to or removed from it directly.
	        mHistoryList = Arrays.asList(value.split(","));
	        if(mHistoryList == null){
	        	mHistoryList = new ArrayList<>();
	        	mHistoryList.add(value);
	        }
        }
	}
	
	@Override
	public void exit() {
		// Returns RESULT_OK with the launching intent to the caller before the base class closes
		// the screen.
		setResult(Activity.RESULT_OK, getIntent());
		super.exit();
	}
	
}
