/*
 * Shows a topic page with a banner and a grid of area links in the header, a pullable goods grid
 * below, and a search box for the topic. The intent's extra string gives the topic id, which sets
 * the title and goes with each request. httpParamsInit asks the area endpoint for the banner and
 * the index, which httpResponseInit reads. httpParams asks the goods endpoint, and onRefresh and
 * onLoadMore turn its replies into lists through getList. Both the keyboard search action and the
 * search button open SearchResultActivity with the topic id and the entered key.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Banner;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题
 */
public class ThemeActivity extends BaseActivity implements  View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Area endpoint, which returns the banner and the area index; BASE_URL2 returns pages of
     * goods.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Topic/area";
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/Topic/toLoadAreaGoods";

    private LayoutInflater mInflater;
    private Context mContext;

    private ImageView iv_logo;

    private ScrollGridView mIndexView;
    private PullableGridView mGridView;

    private EditText et_search;

    private View mHeadView;

    private String mThemeId;
    private String mTitle;

    private List<Banner> mIndexList;//索引列表

    private List<Goods> mList;

    private CommonAdapter mIndexAdapter;
    private CommonAdapter mGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_theme, R.string.text_theme);
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        params.put("id", mThemeId);
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected void initUI() {
        mContext = this;
        // The id has to be read before getThemeTitle, which compares it with known ids.
        mThemeId = getIntent().getStringExtra("extra");
        mTitle = getThemeTitle();
        super.initUI();
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(mTitle);

        mList = new ArrayList<>();
        mIndexList = new ArrayList<>();

        mInflater = LayoutInflater.from(this);

        mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
        // The grid adapter starts from the empty mList; onRefresh and onLoadMore later hand it new
        // lists through notifyData.
        mGridAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4).getAdapter();

        // Inflated against the grid without attaching, so it gets layout params suited to the grid
        // before it is added as the header.
        mHeadView = mInflater.inflate(R.layout.layout_theme_head, mGridView, false);

        iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);

        mGridView.addHeaderView(mHeadView);
        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);

        mIndexAdapter = new CommonAdapter<Banner>(this, mIndexList, R.layout.item_sort_goods) {
            @Override
            public void convert(ViewHolder holder, Banner item, int position) {
                // The image path is built from the item id plus a _wap.jpg suffix, the same
                // pattern the banner uses with master_map's id.
                holder.setImageByUrl(R.id.iv_image, "https://cdn.shop.example/uploads/area/" +  item.getId() + "_wap.jpg");
                holder.setText(R.id.tv_sort_name, item.getName());
            }
        };

        mIndexView = (ScrollGridView) mHeadView.findViewById(R.id.gv_index);
        mIndexView.setAdapter(mIndexAdapter);

        mIndexView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the tapped area by position in the current mIndexList, which
                // httpResponseInit replaces, and passes that Banner as the routing model.
                StringUtils.toActivityByModel(mContext, mIndexList.get(position));
            }
        });

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The search action returns true even when the key is empty, so the keyboard
                // action is consumed and only the toast appears. Other actions return false and
                // keep their default handling.
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = et_search.getText().toString();
                    if (TextUtils.isEmpty(key)) {
                        ToastUtils.getInstance().showToast(ThemeActivity.this, "请输入关键词!", Toast.LENGTH_SHORT);
                    } else {
                        Intent intent = new Intent(ThemeActivity.this, SearchResultActivity.class);
                        // The topic id travels as class_id next to the search key.
                        intent.putExtra("class_id", mThemeId);
                        intent.putExtra("key", key);
                        startActivity(intent);
                    }
                    flag = true;
                }
                return flag;
            }

        });
    }

    @Override
    protected <T> void httpResponseInit(T t) {
        // The banner comes from data.output.master_map.id and the index from output.classify. A
        // missing key throws a JSONException, caught below. Because the banner is loaded first, a
        // reply missing only classify still shows the banner.
        String json = ((Map) t).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("code") == 1) {
                JSONObject data = jsonObject.getJSONObject("data");
                JSONObject output = data.getJSONObject("output");
                JSONObject master_map = output.getJSONObject("master_map");
                ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/area/" + master_map.getString("id") + "_wap.jpg", iv_logo);
                //加载索引
                Gson gson = new Gson();
                json = output.getString("classify");
                // The parsed list replaces the field, so later taps read items from the newest
                // index.
                mIndexList = gson.fromJson(json, new TypeToken<List<Banner>>() {}.getType());
                mIndexAdapter.notifyData(mIndexList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same check and navigation as the keyboard search action.
            case R.id.tv_search:
                String key = et_search.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    ToastUtils.getInstance().showToast(ThemeActivity.this, "请输入关键词!", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(this, SearchResultActivity.class);
                    intent.putExtra("class_id", mThemeId);
                    intent.putExtra("key", key);
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void httpParams(Map params, Map map) {
        params.put("id", mThemeId);
        map.put("url", BASE_URL2);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * 获取列表数据
     */
    private List<Goods> getList(Object object) {
        List<Goods> list = new ArrayList<>();
        // A null reply gives an empty list, so onRefresh empties the grid and onLoadMore flags
        // that no more data exists.
        if(object == null){
            return list;
        }
        String json = ((Map) object).get("json").toString();
        try {
            JSONObject jobject = new JSONObject(json);
            // Only code 1 is parsed. Any other code, or bad JSON, returns the empty list made
            // above.
            if (jobject.getInt("code") == 1) {
                json = jobject.getJSONObject("data").getString("list");
                //加载数据
                Gson gson = new Gson();
                list = gson.fromJson(json, new TypeToken<List<Goods>>(){}.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onRefresh(Object t) {
        // A refresh replaces mList with a new list, so later pages are appended to that list.
        mList = getList(t);
        mGridAdapter.notifyData(mList);
    }

    @Override
    public <T> void onLoadMore(T t) {
        List<Goods> list = getList(t);
        // An empty page flags that no more data exists, and appending it leaves the grid
        // unchanged.
        noMoreData(list.size() == 0);
        mList.addAll(list);
        mGridAdapter.notifyData(mList);
    }

    private String getThemeTitle(){
        // Maps seven fixed topic ids to titles. Any other id gives an empty string; e.g. "37" gets
        // its title and "5" gets "".
        String title = "";
        if(mThemeId.equals("4")){
            title =  "母婴用品";
        }else if(mThemeId.equals("37")){
            title =  "营养保健";
        }else if(mThemeId.equals("59")){
            title =  "美妆彩妆";
        }else if(mThemeId.equals("89")){
            title =  "日用百货";
        }else if(mThemeId.equals("109")){
            title =  "环球美食";
        }else if(mThemeId.equals("127")){
            title =  "品牌箱包";
        }else if(mThemeId.equals("132")){
            title =  "水果生鲜";
        }
        return title;
    }
}
