/*
 * Shows the cross-border shopping page: a header with a banner and a grid of brand logos, above a
 * paged goods grid. The first request goes to the page endpoint through httpParamsInit, and
 * httpResponseInit handles it by loading the banner and filling the brand grid; each brand opens
 * BrandActivity with its id. Goods pages come from the goods endpoint through httpParams, and the
 * items that getList parses either replace the grid's list (onRefresh) or are appended to it
 * (onLoadMore).
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:跨境购
 */
public class CrossActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * BASE_URL returns the banner and the brand list; BASE_URL2 returns pages of goods.
     */
    private final String BASE_URL = "https://www.mall.example/Interfaces/Topic/cross_border";
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/Topic/getCrossBorderGoods";

    private PullableGridView mGridView;
    private List<Goods> mList;
    private CommonAdapter mGridAdapter;

    private View mHeadView;
    private LayoutInflater mInflater;

    private ImageView iv_logo;

    private List<SortIndex> mIndexList;
    private CommonAdapter mIndexAdapter;
    private ScrollGridView mIndexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.activity_cross,R.string.text_cross);
    }

    @Override
    protected void initUI() {
        super.initUI();


        mList = new ArrayList<>();
        mIndexList = new ArrayList<>();
        mInflater = LayoutInflater.from(this);
        mGridView = (PullableGridView)findViewById(R.id.gv_gridview);

        // Item layout and binding for the goods grid come from GuessAdapter; this screen only
        // hands it lists through notifyData.
        mGridAdapter = new GuessAdapter(this,mGridView,mList,R.layout.item_goods_style4).getAdapter();
        // Inflated with the grid as parent, but not attached, and then added as the header; it
        // holds the banner and the brand grid looked up below.
        mHeadView = mInflater.inflate(R.layout.layout_cross_head,mGridView,false);
        iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);
        mGridView.addHeaderView(mHeadView);

        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);


        mIndexAdapter = new CommonAdapter<SortIndex>(this,mIndexList,R.layout.item_simple_image_rect_style2) {
            @Override
            public void convert(ViewHolder holder, SortIndex _item, int position) {
                // Brand logos are fetched by id alone; for example, id 37 loads
                // .../brand/logo/37.jpg.
                holder.setImageByUrl(R.id.iv_image,"https://cdn.mall.example/uploads/brand/logo/"+_item.getId()+".jpg");
            }
        };

        mIndexView = (ScrollGridView)mHeadView.findViewById(R.id.gv_index);
        mIndexView.setAdapter(mIndexAdapter);
        mIndexView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // mIndexList is read at tap time, so after httpResponseInit replaces it, a tap
                // uses the same list the adapter shows.
                Intent intent = new Intent(CrossActivity.this,BrandActivity.class);
                intent.putExtra("extra", mIndexList.get(i).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        map.put("url",BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T responseInit) {
        String result = ((Map<String,Object>)responseInit).get("json").toString();

        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");

            if (code==1){
                JSONObject temp = jsonObject.getJSONObject("data");

                String logoUrl = temp.getJSONObject("banner").getString("pic");
                ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/wap/cross_border/banner/"+logoUrl, iv_logo);

                Gson gson = new Gson();
                String jsonArray = temp.getString("brandList");
                mIndexList = gson.fromJson(jsonArray, new TypeToken<List<SortIndex>>() {}.getType());
                mIndexAdapter.notifyData(mIndexList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }

    @Override
    public void httpParams(Map params, Map map) {
        map.put("url",BASE_URL2);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    public void onRefresh(Object responseContent) {
        mList = getList(responseContent);
        mGridAdapter.notifyData(mList);
    }

    @Override
    public <T> void onLoadMore(T responseContent) {
        // An empty page calls noMoreData(true) and appends nothing.
        List<Goods> list = getList(responseContent);

        noMoreData(list.size()==0);

        mList.addAll(list);
        mGridAdapter.notifyData(mList);
    }

    /**
     * Returns data.goods parsed by Gson when the code is 1. It returns an empty list otherwise,
     * and also for null input or a JSON error.
     */
    private List<Goods> getList(Object responseContent) {
        if (responseContent==null){
            return new ArrayList<>();
        }
        String result = ((Map<String,Object>)responseContent).get("json").toString();

        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code==1){
                jsonObject = jsonObject.getJSONObject("data");
                String jsonArray = jsonObject.getString("goods");
                Gson gson = new Gson();
                return gson.fromJson(jsonArray, new TypeToken<List<Goods>>() {}.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

}
