/*
 * Shows a goods page made of a banner, a horizontal strip of categories and a pullable grid of
 * goods, all served by one endpoint whose path comes from the launching intent. initUI builds the
 * grid, adds the banner and category header, and wires the listeners. httpParams submits each
 * request with the selected category id. onRefresh replaces the banner, the categories and the
 * goods, and onLoadMore appends further pages. Tapping a category updates mIndex and mClassId and
 * requests again. While the grid scrolls, the category strip moves between the grid header and a
 * fixed container, so it stays visible once the banner has scrolled away.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.refresh.PullToRefreshLayout;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.vo.BaseModel;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.SortIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateStyle1Activity extends BaseActivity implements  View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private RecyclerView mRecyclerView;
    private RelativeLayout rl_index_body;
    private LinearLayout ll_index_head;
    private PullableGridView mGridView;
    private List<SortIndex> mIndexList;
    private List<Goods> mList;

    private GalleryAdapter mGalleryAdapter;
    private CommonAdapter mGridAdapter;

    private Context mContext;

    /**
     * Measured banner height in pixels, used as the scroll offset past which the category strip is
     * pinned; while it is still 0, any offset above 0 pins the strip.
     */
    private int mHeight = 0;

    /**
     * Position of the highlighted category. It outlives each refresh, so onRefresh can mark the
     * same position again in a newly parsed category list.
     */
    private int mIndex = 0;

    private ImageView iv_logo, iv_null;
    private String mBannerUrl;
    private PullToRefreshLayout ptr_refresh_view;

    /**
     * Sent as class_id only when not null, so the first load carries no category filter.
     */
    private String mClassId;//分类Id

    /**
     * initUI appends the intent's api_url extra to this base, so the field holds the full request
     * URL only after initUI has run.
     */
    private String BASE_URL = "https://www.shop.example/Interfaces/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_special_sale, R.string.text_title);
    }

    @Override
    protected void initUI() {
        super.initUI();
        String title = getIntent().getStringExtra("web_title");
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);
        BASE_URL += getIntent().getStringExtra("api_url");
        mContext = this;
        mList = new ArrayList<>();

        mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
        // The grid adapter starts from the empty mList; onRefresh and onLoadMore later hand it new
        // lists through notifyData.
        mGridAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4).getAdapter();

        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated against the grid without attaching, so it gets layout params suited to the
        // grid; addHeaderView then places it above the goods.
        View headView = mInflater.inflate(R.layout.layout_special_sale_head, mGridView, false);
        mGridView.addHeaderView(headView);
        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);

        mGridView.setOnScrollYListener(mOnScrollYListener);

        //分类
        mRecyclerView = (RecyclerView) headView.findViewById(R.id.rv_recyclerview);
        rl_index_body = (RelativeLayout) headView.findViewById(R.id.rl_index_body);
        // Taken from the activity layout, not from the header, so it does not scroll with the
        // grid; it is where the category strip goes while pinned.
        ll_index_head = (LinearLayout)findViewById(R.id.ll_index_head);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // mIndexList is null at this point; the strip gets its items when onRefresh passes a
        // parsed list to notifyData.
        mGalleryAdapter = new GalleryAdapter<SortIndex>(this, mIndexList, R.layout.item_about_head) {
            @Override
            public void convert(ViewHolder holder, SortIndex item, int position) {
                holder.setText(R.id.tv_title, item.getName());
                ImageView imageView = holder.getView(R.id.iv_mark);
                // The selected category gets red text and a visible marker. For the others the
                // marker is INVISIBLE rather than GONE, so it keeps its space.
                if (item.isClick()) {
                    holder.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_red));
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    holder.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_black));
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };
        mRecyclerView.setAdapter(mGalleryAdapter);

        mGalleryAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A tap on the current category does nothing. Otherwise the old flag is cleared
                // before the new one is set, so one item stays marked; e.g. going from 0 to 2
                // unmarks item 0, marks item 2, stores 2 and requests with item 2's id.
                if (position != mIndex) {
                    mIndexList.get(mIndex).setClick(false);
                    mIndexList.get(position).setClick(true);
                    mIndex = position;
                    mGalleryAdapter.notifyData(mIndexList);
                    // mClassId is set before the request so httpParams puts the new category into
                    // class_id.
                    mClassId = mIndexList.get(position).getId();
                    httpRequest(Constants.ACTION_PULL_INIT);
                }
            }
        });

        // Placeholder in the header; it receives the strip's height while the strip is pinned, so
        // the header keeps its size.
        iv_null = (ImageView) headView.findViewById(R.id.iv_null);
        iv_logo = (ImageView) headView.findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);

        ptr_refresh_view = (PullToRefreshLayout)findViewById(R.id.ptr_refresh_view);

        // The height is read in a posted runnable because the banner has no measured size until
        // layout has run.
        iv_logo.post(new Runnable() {
            @Override
            public void run() {
                mHeight = iv_logo.getMeasuredHeight();
            }
        });
    }

    OnScrollYListener mOnScrollYListener = new OnScrollYListener() {
        @Override
        public void onScrollY(View view, int top) {
            // Checking the current parent makes each move happen once per crossing. With mHeight
            // 300, top 350 moves the strip into ll_index_head and further scrolling leaves it
            // there; top 300 or less moves it back into the header.
            if (top > mHeight && mRecyclerView.getParent() == rl_index_body) {
                // The placeholder takes the strip's height before the strip is removed, so the
                // space it filled stays occupied.
                iv_null.setMinimumHeight(mRecyclerView.getHeight());
                rl_index_body.removeView(mRecyclerView);
                ll_index_head.addView(mRecyclerView);
            } else if (top <= mHeight && mRecyclerView.getParent() == ll_index_head) {
                ll_index_head.removeView(mRecyclerView);
                rl_index_body.addView(mRecyclerView);
            }
        }
    };

    @Override
    public void httpParams(Map params, Map map) {
        if (mClassId != null) {
            params.put("class_id", mClassId);
        }
        map.put("url", BASE_URL);
        // The URL travels in map and the category filter in params.
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    public <T> void onRefresh(T t) {
        // The reply's json entry holds the body. Only code 1 is processed; any other code leaves
        // the page as it was.
        String json = ((Map) t).get("json").toString();
        try {
            JSONObject object = new JSONObject(json);
            if (object.getInt("code") == 1) {
                JSONObject data = object.getJSONObject("data");
                // banner and banner_url are optional; a reply without banner_url keeps the earlier
                // mBannerUrl.
                if (data.has("banner")) {
                    ImageLoaderUtils.getInstance().displayImage(data.getString("banner"), iv_logo);
                }
                if (data.has("banner_url")) {
                    mBannerUrl = data.getString("banner_url");
                }
                Gson gson = new Gson();
                //分类
                if (data.has("class")) {
                    json = data.getString("class");
                    // The parsed list replaces the field, so the click listener and the adapter
                    // both work on the newest categories. The old click flags are lost here.
                    mIndexList = gson.fromJson(json, new TypeToken<List<SortIndex>>(){}.getType());
                    // The selected category (the first one at the start) is marked again.
                    if (mIndex < mIndexList.size())
                        mIndexList.get(mIndex).setClick(true);
                    mGalleryAdapter.notifyData(mIndexList);
                }
                // list is required. If it is missing, getString throws a JSONException that is
                // caught below, so the goods, the background colour and loaded(true) are all
                // skipped.
                json = data.getString("list");
                //加载数据
                mList = gson.fromJson(json, new TypeToken<List<Goods>>(){}.getType());
                // The refresh replaces mList, so later pages are appended to this new list.
                mGridAdapter.notifyData(mList);
                if (data.has("bc_color")) {
                    ptr_refresh_view.setBackgroundColor(Color.parseColor(data.getString("bc_color")));
                }
                // Reached only after a code-1 reply has been fully parsed.
                loaded(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> void onLoadMore(T t) {
        // getList returns an empty list for a non-1 code or bad JSON. An empty page flags that no
        // more data exists, and appending it leaves the grid unchanged.
        List<Goods> list = getList(t);
        noMoreData(list.size() == 0);
        mList.addAll(list);
        mGridAdapter.notifyData(mList);
    }

    /**
     * 获取列表数据
     */
    private List<Goods> getList(Object object) {
        // Starts empty, so each failure path returns an empty list rather than null.
        List<Goods> list = new ArrayList<>();
        String json = ((Map) object).get("json").toString();
        try {
            JSONObject jobject = new JSONObject(json);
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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_logo:
                Gson gson = new Gson();
                // banner_url is itself JSON, parsed into the BaseModel that picks the screen to
                // open.
                BaseModel baseModel = gson.fromJson(mBannerUrl, BaseModel.class);
                StringUtils.toActivityByModel(mContext, baseModel);
                break;
        }
    }
}
