/*
 * Shows search results as a pull-to-refresh, load-more goods list. A caller passes filter
 * parameters through setParams. httpParams, an override of the base fragment, adds the page number
 * to those parameters and submits them with the endpoint URL to MessageHandler. Responses arrive
 * at onRefresh, which replaces the list and toggles the empty-state panel, or at onLoadMore, which
 * appends a page; both decode items through getList.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Goods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultListFragment extends BaseFragment{

	private View mView;
	private Context mContext;
	private List<Goods> mList;
	private CommonAdapter mListAdapter;
	private PullableListView mListView;
	private final String TAG = this.getClass().getSimpleName(); 
	private Map<String,Object> mParams = new HashMap<String,Object>();
	private final String BASE_URL = "https://www.mall.example/Interfaces/Theme/callBack";
	private LinearLayout ll_no_data;
	
	public SearchResultListFragment(){}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both fields are set before the superclass call, and initUI needs them: it reads views
		// from mView and hands mContext to the adapter.
		mContext = this.getActivity();
		mView = this.getView();
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_listview, container, false);
	}

	@Override
	protected void initUI() {
		mList = new ArrayList<Goods>();
		mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
		mListAdapter = new GuessAdapter(mContext,mListView,mList,R.layout.item_goods_style7).getAdapter();
		mListView.addLoadMoreView(R.layout.item_load_more);
		mListView.setAdapter(mListAdapter);
		ll_no_data = (LinearLayout) mView.findViewById(R.id.ll_no_data);
	}
	
	
	/**
	 * Stores the caller's map itself rather than a copy, so httpParams later writes the page key
	 * into that same map. With flag true it scrolls to the top and starts an initial pull request,
	 * which requires initUI to have run because mListView is used.
	 */
	public void setParams(Map map,boolean flag){
		mParams = map;
		if(flag){
			mListView.setSelection(0);
			httpRequest(Constants.ACTION_PULL_INIT);
		}
	}

	@Override
	public void httpParams(Map params,Map map) {
		map.put("url", BASE_URL);
		mParams.put("page", params.get("page"));
		MessageHandler.getInstance().submit(map, mParams);
	}
	
	@Override
	public <T> void onRefresh(T obj) {
		mList = getList(obj);
		// An empty result shows the no-data panel, and any item hides it.
		if(mList.size()==0){
			ll_no_data.setVisibility(View.VISIBLE);
		}else{
			ll_no_data.setVisibility(View.GONE);
		}
		mListAdapter.notifyData(mList);
	}
	
	@Override
	public <T> void onLoadMore(T obj) {
		boolean flag = false;
		List<Goods> list = getList(obj);
		// An empty page, including one from a failed parse, is reported to noMoreData as true.
		if(list.size()==0){
			flag = true;
		}
		
		noMoreData(flag);
		mList.addAll(list);
		mListAdapter.notifyData(mList);
	}
	
	/**
	 * Returns an empty list for a null response, a JSON error, a missing list key, or a total of 0
	 * or less. loaded(true) is called whenever the list key exists, even when total is 0.
	 */
	private List<Goods> getList(Object obj){
		if(obj == null){
			return new ArrayList<Goods>();
		}
		Map map = (Map<String, String>) obj;
		String json = map.get("json").toString();
		try {
			JSONObject result = new JSONObject(json);
			if(result.has("list")){
				loaded(true);
			}
			if(result.getInt("total")>0 && result.has("list")){
				Gson gson = new Gson();
				return gson.fromJson(result.getString("list"), new TypeToken<List<Goods>>(){}.getType());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new ArrayList<Goods>();
	}
	
}
