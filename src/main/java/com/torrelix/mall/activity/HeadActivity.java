/*
 * Sets up a pull-to-refresh list with a header row and a load-more footer. Its adapter holds blank
 * Banner items and binds nothing in convert. Creating the screen adds two items, a refresh resets
 * the list to a new list of two, and each load-more appends two more. httpRequestInit submits a
 * fixed order-create request, and mResponseListener only logs the reply.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Banner;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 测试类
 *
 */

public class HeadActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private LayoutInflater mInflater;
    private List<Banner> mList;
    private CommonAdapter mGridAdapter;
    private PullableListView mListView;
    /**
     * Order-create endpoint used by httpRequestInit.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Order/orderCreate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_head, R.string.text_test);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mInflater = LayoutInflater.from(this);
        mList = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            mList.add(new Banner());
        }
        mGridAdapter = new CommonAdapter<Banner>(this, mList, R.layout.item_goods_style4) {
            @Override
            public void convert(ViewHolder helper, Banner banner, int position) {

            }
        };
        mListView = (PullableListView) findViewById(R.id.lv_listview);
        // Inflated against the list with attachToRoot false, so the list gets the layout
        // parameters but can add the row itself as a header; it is added before setAdapter, as
        // older ListView versions require for headers.
        View view = mInflater.inflate(R.layout.item_goods_style1, mListView, false);
        mListView.addHeaderView(view);
        mListView.addLoadMoreView(R.layout.item_load_more);
        mListView.setAdapter(mGridAdapter);
    }

    @Override
    public <T> void onRefresh(T data) {
        // Replaces mList with a new two-item list and hands that list to the adapter, so later
        // load-more calls append to it.
        mList = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            mList.add(new Banner());
        }
        mGridAdapter.notifyData(mList);
    }

    @Override
    public <T> void onLoadMore(T data) {
        // Appends to the current list, so the count grows by two per call; after three load-more
        // calls from two items it holds eight.
        for (int i = 0; i < 2; i++) {
            mList.add(new Banner());
        }
        mGridAdapter.notifyData(mList);
    }

    @Override
    protected void httpRequestInit() {
        // Fixed request body: the phone and address id, a "goods" list with one map of goods_id
        // and goods_num, a source and is_normal "0".
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("phone", "13000000000");
        mParams.put("address_id", "10");
        List<Map> list = new ArrayList<>();
        Map<String, Object> test = new HashMap<>();
        test.put("goods_id", "5");
        test.put("goods_num", "2");
        list.add(test);
        mParams.put("goods", list);
        mParams.put("source", "4");
        mParams.put("is_normal", "0");
        Map<String, Object> mDatas = new HashMap<>();
        mDatas.put("listener", mResponseListener);
        mDatas.put("url", BASE_URL);
        MessageHandler.getInstance().submit(mDatas, mParams);
    }

    /**
     * Only writes the reply to the debug log under this class's simple name.
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            Log.d(TAG, "onResponse: " + response.toString());
        }
    };

}
