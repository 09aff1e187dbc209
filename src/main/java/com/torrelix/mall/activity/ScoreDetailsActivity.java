/*
 * Lists the member's points log under four filter tabs (all, earned, exchanged, expired), with
 * pull-to-refresh and load-more on a PullableListView. The selected tab index mIndex decides
 * mStatus, which is sent as "status" with the member id. A tab click clears the list and asks for
 * a fresh pull through httpRequest(ACTION_PULL_INIT). Each response passes through getList, which
 * turns data.list into Score objects with Gson. onRefresh replaces mList and toggles the empty
 * view; onLoadMore appends a page and signals the end when a page is empty.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Score;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDetailsActivity extends BaseActivity implements OnClickListener{

	private final String TAG = getClass().getSimpleName();
	private final String BASE_URL = "https://www.shop.example/Interfaces/My/pointLog";

    private LinearLayout ll_no_data;
    //列表控件
	private PullableListView mListView;
	//自定义适配器
	private CommonAdapter mListAdapter;
	//列表数据
	private List<Score> mList;
	
    private List<TextView> mTitle;
    private List<ImageView> mTab;
    /**
     * Index of the highlighted tab in both mTitle and mTab, from 0 to 3; it starts on "all".
     */
    private int mIndex = 0;
    
    /**
     * Kept equal to mIndex + 1 as text, so the initial "1" matches tab 0.
     */
    private String mStatus = "1";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_score_details, R.string.text_score_details);
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		mListView = (PullableListView) findViewById(R.id.lv_listview);
		//设置适配器
		mListAdapter =  new CommonAdapter<Score>(this, mList, R.layout.item_card_bill){

			@Override
			public void convert(ViewHolder holder, Score score, int position) {
				holder.setText(R.id.tv_name, score.getDetail());
				holder.setText(R.id.tv_time, score.getAdd_time());
				// For example, type "10" with points "50" shows "+50" in green; any other type
				// with "50" shows "-50" in red.
				String rp_price = score.getThis_points();
				//积分类型，10为收入，其余为支出
				if(score.getType().equals("10")){
					rp_price = "+"+rp_price;
					holder.setTextColorRes(R.id.tv_price, R.color.text_color_green);
				}else{
					rp_price = "-"+rp_price;
					holder.setTextColorRes(R.id.tv_price, R.color.text_color_red);
				}
				holder.setText(R.id.tv_price, rp_price);
			}
			
		};
		//添加加载更多View
    	mListView.addLoadMoreView(R.layout.item_load_more);
		//设置适配器
		mListView.setAdapter(mListAdapter);
		
        //全部、获得、兑换、过期标签
        mTitle = new ArrayList<>();
        mTitle.add((TextView) findViewById(R.id.tv_all));
        mTitle.add((TextView) findViewById(R.id.tv_get));
        mTitle.add((TextView) findViewById(R.id.tv_exchange));
        mTitle.add((TextView) findViewById(R.id.tv_expired));
        mTab = new ArrayList<>();
        mTab.add((ImageView) findViewById(R.id.iv_all));
        mTab.add((ImageView) findViewById(R.id.iv_get));
        mTab.add((ImageView) findViewById(R.id.iv_exchange));
        mTab.add((ImageView) findViewById(R.id.iv_expired));
        
        for (TextView textView : mTitle) {
        	textView.setOnClickListener(this);
		}
        // Tab 0 is reset first and then the tab at mIndex is highlighted, so a different starting
        // mIndex would override the defaults; the other tabs keep their layout styling.
        mTitle.get(0).setTextColor(getResources().getColor(R.color.text_color_black));
        mTitle.get(mIndex).setTextColor(getResources().getColor(R.color.text_color_red));
        mTab.get(0).setVisibility(View.INVISIBLE);
        mTab.get(mIndex).setVisibility(View.VISIBLE);
        
        ll_no_data = (LinearLayout) findViewById(R.id.ll_no_data);
	}
	
	//获取网络数据
	@Override
	public void httpParams(Map map, Map httpParams){
		map.put("mid", DataUtils.getInstance().loadPreferences("id"));
		// Filters the log by the selected tab.
		map.put("status", mStatus);
   		httpParams.put("url", BASE_URL);
		MessageHandler.getInstance().submit(httpParams, map);
	}
	
	/**
	 * A null object yields an empty list. Code 1 yields the parsed page. Any other code or a JSON
	 * error falls through to an empty list, so both callers treat the page as empty.
	 */
	private List<Score> getList(Object object){
		List<Score> list;
		if(object == null){
			list = new ArrayList<>();
			return list;
		}else{
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)object;
	        String json = map.get("json").toString();
	        try {
	            JSONObject jsonObject = new JSONObject(json);
		        int code = jsonObject.getInt("code");
		        if(1 == code){
		        	// Reports a successful load to the base class before parsing the page.
		        	loaded(true);
		        	// data.list is taken as text and reparsed by Gson; the TypeToken keeps the
		        	// element type Score through erasure.
		        	json = jsonObject.getJSONObject("data").getString("list");
		        	Gson gson = new Gson();
		        	list = gson.fromJson(json, new TypeToken<List<Score>>(){}.getType());
		        	return list;
		        }
	        } catch (JSONException e) {
				e.printStackTrace();
			}
	        list = new ArrayList<>();
			return list;
		}
	}
	
	@Override
	public void onRefresh(Object object) {
		mList = getList(object);
		// An empty first page shows ll_no_data in place of the list.
		if(mList.size() == 0){
			ll_no_data.setVisibility(View.VISIBLE);
		}else{
			ll_no_data.setVisibility(View.GONE);
		}
		mListAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T object) {
		List<Score> list = getList(object);
		// An empty page marks the end of the data; adding it afterwards changes nothing.
		noMoreData(list.size() == 0);
		// Needs mList to be non-null, so a refresh or a tab switch must have run before the first
		// load-more.
		mList.addAll(list);
		mListAdapter.notifyData(mList);
	}

	@Override
	public void onClick(View v) {
		// -1 marks a click from a view that is none of the four tabs.
		int index = -1;
		int id = v.getId();
		switch (id) {
		case R.id.tv_all:
			index = 0;
			break;
		case R.id.tv_get:
			index = 1;
			break;
		case R.id.tv_exchange:
			index = 2;
			break;
		case R.id.tv_expired:
			index = 3;
			break;
		}
		if(index != -1){
			// Re-tapping the current tab sends no request and keeps the rows.
			if(index == mIndex){
				return;
			}
			//切换布局
			mList = new ArrayList<>();
			mListAdapter.notifyData(mList);
			// The new tab is styled while mIndex still points at the old one, so both can be
			// addressed; mIndex is updated only afterwards.
			mTitle.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
			mTitle.get(mIndex).setTextColor(getResources().getColor(R.color.text_color_black));
			mTab.get(index).setVisibility(View.VISIBLE);
			mTab.get(mIndex).setVisibility(View.INVISIBLE);
			mIndex = index;
			//刷新数据
			mStatus = ""+(index + 1);
			httpRequest(Constants.ACTION_PULL_INIT);
		}
	}
	
}
