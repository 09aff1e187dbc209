/*
 * Lists the goods a shop recommends in a pull-to-refresh grid, with the shop id read from the
 * "extra" intent extra. httpParams sends that id to the recommendation endpoint, and getList turns
 * each reply into goods. onRefresh replaces the grid's list, while onLoadMore appends the next
 * page and flags the end once a page comes back empty. Unlike ShopGoodsActivity, it has no sort,
 * search or empty-state view.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Goods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopRecommendActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private String mShopId;
    
    private PullableGridView mGridView;
    private List<Goods> mList;
    private CommonAdapter mGridAdapter;
    
     // 接口地址
     private final String BASE_URL = "https://www.mall-api.example/Interfaces/Shop/shop_recommend";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_gridview_cover, R.string.text_shop_recommend);
    }
    
    @Override
    protected void initUI()
    {
        // Here the shop id is passed under "extra", whereas ShopGoodsActivity expects it under
        // "id".
        mShopId = getIntent().getStringExtra("extra");
        super.initUI();
        mList = new ArrayList<Goods>();
        
        mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
        GuessAdapter mGuessAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4);
        mGridAdapter = mGuessAdapter.getAdapter();
        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);
    }
    
    /**初始化参数*/
    @Override
    public void httpParams(Map params, Map param)
    {
        // The shop id, sent as "id", is the only query value, and a null id is put into the map as
        // it is.
        params.put("id", mShopId);
        
        param.put("url", BASE_URL);
        MessageHandler.getInstance().submit(param, params);
    }
    
    /**
     * Returns an empty list for a null reply, a code other than 1 or unparseable JSON. Only code 1
     * calls loaded(true) and parses data.list into goods.
     */
    private List<Goods> getList(Object object)
    {
        List<Goods> list;
        
        if(object == null)
        {
            list = new ArrayList<Goods>();
        }
        else
        {
            Map map = (Map) object;
            String json = map.get("json").toString();
            try
            {
                JSONObject jObject = new JSONObject(json);
                int code = jObject.getInt("code");
                if (code == 1)
                {
                    loaded(true);
                    String str = jObject.getJSONObject("data").getString("list");
                    Gson gson = new Gson();
                    list = gson.fromJson(str, new TypeToken<List<Goods>>()
                    {
                    }.getType());
                }
                else
                {
                    list = new ArrayList<Goods>();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                list = new ArrayList<Goods>();
            }
        }
        return list;
    }

    /**刷新*/
    @Override
    public void onRefresh(Object object)
    {
        // A refresh replaces mList, so any pages appended earlier are dropped.
        mList = getList(object);
        mGridAdapter.notifyData(mList);
    }

    /**上拉加载更多*/
    @Override
    public <T> void onLoadMore(T object)
    {
        List<Goods> list = getList(object);
        // An empty page tells the base class there is no more data, and this is checked before
        // appending.
        boolean no_more = (list.size() == 0);
        noMoreData(no_more);
        mList.addAll(list);
        mGridAdapter.notifyData(mList);
    }
}
