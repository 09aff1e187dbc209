/*
 * Shows a country-pavilion screen with a horizontal strip of country tabs, a country logo, up to
 * two ad images and a grid of brand logos. httpParamsInit submits the request, and
 * httpResponseInit parses the reply into two lists, mList for the tabs and mCountryList for the
 * countries, which are matched by index. It then calls init to build the tab strip. Choosing a tab
 * goes through selectIndex, which updates mLastIndicator and calls initCountry to redraw the logo,
 * ads and brands for the country at that index. Tapping the logo opens a search for the selected
 * country, and tapping a brand cell opens BrandActivity.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.vo.Adv;
import com.torrelix.mall.vo.Brand;
import com.torrelix.mall.vo.Country;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.weight.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类:country
 *
 */

public class CountryActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = getClass().getSimpleName();
    private ScrollGridView mGridView;
    private List<Brand> mBrandList;
    /**
     * Kept so the anonymous ad click listeners can pass the activity to StringUtils.
     */
    private Context mContext;
    private CommonAdapter mGridAdapter;
    private ImageView iv_logo;
    /**
     * Holds the two ad ImageViews in layout order; initCountry fills slot 0 before slot 1.
     */
    private List<ImageView> mAdvList;
    //分类数据源
    private List<SortIndex> mList;
    //国家数据源
    private List<Country> mCountryList;
    private GalleryAdapter mAdapter;
    private RecyclerView mRecyclerView;
    //用来记录上一次被点击的item
    private int mLastIndicator = 0;
    private final String BASE_URL = "https://www.shop.example/Interfaces/Country/index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_country, R.string.text_country);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext = this;
        mGridView = (ScrollGridView) findViewById(R.id.gv_gridview);
        // initCountry later swaps this for the selected country's brand list, and the grid gets
        // the new list through notifyData.
        mBrandList = new ArrayList<>();
        mAdvList = new ArrayList<>();

        //适配器的实现
        mGridAdapter = new CommonAdapter<Brand>(this,mBrandList, R.layout.item_simple_image_rect_style2) {
            @Override
            public void convert(com.torrelix.mall.vo.ViewHolder holder, Brand item, int position) {
                // Builds each cell's image URL from the brand id plus a ".jpg" suffix.
                holder.setImageByUrl(R.id.iv_image,"https://cdn.shop.example/uploads/brand/logo/"+item.getBrand_id()+".jpg");
            }
        };
        mGridView.setAdapter(mGridAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CountryActivity.this,BrandActivity.class);
                // Reads mBrandList when the tap happens, so after a tab switch it gives the
                // current country's brand id.
                intent.putExtra("extra", mBrandList.get(position).getBrand_id());
                startActivity(intent);
            }
        });

        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        mAdvList.add((ImageView) findViewById(R.id.iv_adv1));
        mAdvList.add((ImageView) findViewById(R.id.iv_adv2));

    }

    /**
     * 网络请求入参初始化
     *
     * @param params
     * @param map
     */
    @Override
    protected void httpParamsInit(Map params, Map map) {
        // Adds the target URL to the map, then passes both maps to the MessageHandler singleton.
        map.put("url",BASE_URL);
        MessageHandler.getInstance().submit(map,params);
    }

    /**
     * 网络请求回调处理
     */
    @Override
    protected <T> void httpResponseInit(T response) {
        // The response is cast to a map, and the raw body is read from its "json" key.
        Map<String, String> map = (Map<String, String>) response;
        //解析数据
        String json = map.get("json").toString();
        JSONObject object;
        try {
            object = new JSONObject(json);
            int code = object.getInt("code");
            // Only code 1 is handled. Any other code, or a JSONException (which is only printed),
            // leaves the lists unset and skips init, so the logo click does nothing.
            if(code == 1){
                JSONObject data = object.getJSONObject("data");
                //解析分类
                String index = data.getString("nav");
                Gson gson = new Gson();
                mList = gson.fromJson(index,new TypeToken<List<SortIndex>>(){}.getType());
                // Adds a suffix to each tab name, for example "X" becomes "X馆". The one exact name
                // it checks for is replaced by a fixed label instead.
                for(SortIndex item : mList){
                    if(item.getName().equals("澳大利亚")){
                        item.setName("澳洲馆");
                        continue;
                    }
                    item.setName(item.getName() + "馆");
                }
                mList.get(0).setClick(true);

                //解析国家
                String list = data.getString("list");
                mCountryList = gson.fromJson(list,new TypeToken<List<Country>>(){}.getType());

                // Runs only after both lists are parsed, because init ends in initCountry, which
                // reads mCountryList.
                init();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化
     */
    private void init(){
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new GalleryAdapter<SortIndex>(this,mList,R.layout.item_about_head) {
            @Override
            public void convert(GalleryAdapter<SortIndex>.ViewHolder holder, SortIndex item, int position) {
                holder.setText(R.id.tv_title,item.getName());
                ImageView imageView = (ImageView) holder.getView(R.id.iv_mark);
                // Reads the click flag from mList rather than item. Both hold the same object at
                // the same position, so the selected tab is drawn red with its mark shown.
                if(mList.get(position).isClick()){
                    holder.setTextColorRes(R.id.tv_title,getResources().getColor(R.color.text_color_red));
                    imageView.setVisibility(View.VISIBLE);
                }else{
                    holder.setTextColorRes(R.id.tv_title,getResources().getColor(R.color.text_color_black));
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                selectIndex(position);
            }
        });
        // Shows the country at mLastIndicator (0 on first load) without waiting for a tab tap.
        initCountry();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_logo:
                if(mCountryList == null){ // 国家数据未到或加载失败
                    break;
                }
                Intent intent = new Intent(this,SearchResultActivity.class);
                // Sends the id of the country whose tab is selected.
                intent.putExtra("country_id",mCountryList.get(mLastIndicator).getId());
                startActivity(intent);
                break;
        }
    }

    /**
     * 切换分类
     */
    private void selectIndex(int position){
        // Clears the old flag before mLastIndicator is overwritten. Tapping the tab that is
        // already selected clears its flag and sets it again, so it stays selected.
        mList.get(mLastIndicator).setClick(false);
        mList.get(position).setClick(true);
        mAdapter.notifyData(mList);
        mLastIndicator = position;
        initCountry();
    }

    /**
     * 初始化国家数据
     */
    private void initCountry(){
        //更新图标
        ImageLoaderUtils.getInstance().displayImage(mCountryList.get(mLastIndicator).getImg(),iv_logo);
        // Replaces the list reference, which the grid click listener reads.
        mBrandList = mCountryList.get(mLastIndicator).getBrand();
        //广告
        final List<Adv> list = mCountryList.get(mLastIndicator).getAdv();
        // Fills ad slots in order and gives each one a listener that keeps its own Adv.
        if(list != null && list.size()>0){
            //更新图片
            int i =0;
            for(final Adv adv : list) {
                //广告位只有两个
                if (i >= mAdvList.size()) {
                    break;
                }
                ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/wap/country/adv2/" + adv.getPic(), mAdvList.get(i));
                mAdvList.get(i).setVisibility(View.VISIBLE);
                mAdvList.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringUtils.toActivityByModel(mContext, adv);
                    }
                });
                i++;
            }
        }else{
            // With no ads, both slots are hidden. Their old listeners stay but cannot be tapped.
            mAdvList.get(0).setVisibility(View.GONE);
            mAdvList.get(1).setVisibility(View.GONE);
        }

        // Stops a second ad left over from the previous country from staying visible. For example,
        // going from a country with 2 ads to one with 1 fills slot 0 and hides slot 1.
        if(list != null && list.size() == 1){
            mAdvList.get(1).setVisibility(View.GONE);
        }

        //更新品牌数据
        mGridAdapter.notifyData(mBrandList);
    }
}
