/*
 * Shows search results as a goods grid with load-more paging and an empty-state view. setParams
 * stores the query map and can start a fresh first-page request. httpParams writes the requested
 * page into that same map before submitting it. The responses pass through getList into onRefresh,
 * which replaces the list, or onLoadMore, which appends to it.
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
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Goods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultGridFragment extends BaseFragment {
	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private View mView;

	private PullableGridView mGridView;
	private CommonAdapter mGridAdapter;
	private List<Goods> mList;
	private LinearLayout ll_no_data;

	/**
	 * Holds the current query. After setParams it is the caller's own map, so the page written
	 * into it by httpParams is visible to the caller too.
	 */
	private Map<String, Object> mParams = new HashMap<String, Object>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_gridview, container, false);
	}

	@Override
	protected void initUI() {
		mList = new ArrayList<Goods>();
		mGridView = (PullableGridView) mView.findViewById(R.id.gv_gridview);
		mGridAdapter = new GuessAdapter(mContext, mGridView, mList, R.layout.item_goods_style4).getAdapter();
		mGridView.addLoadMoreView(R.layout.item_load_more);
		mGridView.setAdapter(mGridAdapter);
		ll_no_data = (LinearLayout) mView.findViewById(R.id.ll_no_data);
	}

	/**
	 * With refresh true, the grid scrolls back to the top and a first-page request starts; with
	 * false, the new query is only used from the next request on.
	 */
	public void setParams(Map params, boolean refresh) {
		mParams = params;
		if (refresh) {
			mGridView.setSelection(0);
			httpRequest(Constants.ACTION_PULL_INIT);
		}
	}

	private final String BASE_URL = "https://www.shop.example/Interfaces/Theme/callBack";

	@Override
	public void httpParams(Map params, Map message) {
		message.put("url", BASE_URL);
		mParams.put("page", params.get("page"));
		MessageHandler.getInstance().submit(message, mParams);
	}

	@Override
	public <T> void onRefresh(T t) {
		mList = getList(t);
		// An empty first page shows the no-data layout, and any non-empty page hides it again.
		if (mList.size() == 0) {
			ll_no_data.setVisibility(View.VISIBLE);
		} else {
			ll_no_data.setVisibility(View.GONE);
		}
		mGridAdapter.notifyData(mList);
	}

	@Override
	public <T> void onLoadMore(T t) {
		List<Goods> list = getList(t);
		// An empty page marks the end of paging before it is appended.
		noMoreData(list.size() == 0);
		mList.addAll(list);
		mGridAdapter.notifyData(mList);
	}

	private List<Goods> getList(Object responseObject) {
		List<Goods> list;
		if (responseObject == null) {
			list = new ArrayList<Goods>();
		} else {
			Map map = (Map) responseObject;
			String json = map.get("json").toString();
			try {
				JSONObject body = new JSONObject(json);
				// 是否查询到商品
				if (body.has("list")) {
					loaded(true);
				}
				int total = body.getInt("total");
				// Goods are parsed only when total is positive and "list" is present; otherwise,
				// or on a JSONException, an empty list is returned.
				if (total > 0 && body.has("list")) {
					String lists = body.getString("list");
					Gson gson = new Gson();
					return gson.fromJson(lists, new TypeToken<List<Goods>>() {
					}.getType());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list = new ArrayList<Goods>();
		}
		return list;
	}
}
