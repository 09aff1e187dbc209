/*
 * Shows a sale area page: a banner, a horizontal category strip and a grid of goods with
 * pull-to-refresh and load-more. The overridden httpParams adds the selected category to each
 * request and submits it. onRefresh rebuilds the banner, categories, goods and background colour
 * from the reply, and onLoadMore appends the next page. Tapping a category stores its id and
 * starts a fresh load. While the grid scrolls, the category strip moves out of the scrolling
 * header into a fixed bar once the banner has scrolled past, and moves back when the banner
 * returns.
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
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.SortIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特卖专区
 */
public class SpecialSaleActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    private final String BASE_URL = "https://www.shop.example/Interfaces/Theme/saleArea";

    private Context mContext;

    private LinearLayout ll_index_head;

    private RelativeLayout rl_index_body;

    private ImageView iv_logo; // 头部图片

    /**
     * Banner height in pixels, used as the scroll offset at which the category strip gets pinned.
     * It is 0 until the post below runs.
     */
    private int mHeight = 0;

    private RecyclerView mRecyclerView; // 横向列表

    private List<SortIndex> mIndexList; // 商品分类数据
    private GalleryAdapter mGalleryAdapter; // 商品分类适配器

    private List<Goods> mList; // 商品列表数据
    private CommonAdapter mGridAdapter; // 网格适配器

    private String mClassId; // 商品分类ID
    /**
     * Index into mIndexList of the highlighted category. It survives reloads, so onRefresh
     * re-marks the same position.
     */
    private int mIndex = 0; // 当前选中的商品分类

    private PullableGridView mGridView;

    private ImageView iv_null;

    private PullToRefreshLayout ptr_refresh_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_special_sale, R.string.text_special_sale);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext = this;
        mList = new ArrayList<>();
        mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
        // The grid adapter comes from GuessAdapter, and mList here is only the starting list.
        // Later lists are passed in through notifyData.
        mGridAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4).getAdapter();
        // 头布局
        LayoutInflater mInflater = LayoutInflater.from(this);
        View headView = mInflater.inflate(R.layout.layout_special_sale_head, mGridView, false);
        // The header holds the banner, the category strip and iv_null, so it scrolls with the
        // goods.
        mGridView.addHeaderView(headView);
        // 向下滑动加载更多
        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnScrollYListener(mOnScrollYListener);
        // 横向分类列表
        mRecyclerView = (RecyclerView) headView.findViewById(R.id.rv_recyclerview);
        rl_index_body = (RelativeLayout) headView.findViewById(R.id.rl_index_body);
        ll_index_head = (LinearLayout) findViewById(R.id.ll_index_head);
        // 线性布局
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // 设置水平排序
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // mIndexList is still null here. Categories are supplied later through notifyData in
        // onRefresh.
        mGalleryAdapter = new GalleryAdapter<SortIndex>(this, mIndexList, R.layout.item_about_head) {
            @Override
            public void convert(GalleryAdapter<SortIndex>.ViewHolder holder, SortIndex item, int position) {
                holder.setText(R.id.tv_title, item.getName());
                ImageView iv_mark = (ImageView) holder.getView(R.id.iv_mark);
                if (item.isClick()) {
                    holder.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_red));
                    iv_mark.setVisibility(View.VISIBLE);
                } else {
                    holder.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_black));
                    iv_mark.setVisibility(View.INVISIBLE);
                }
            }
        };
        mRecyclerView.setAdapter(mGalleryAdapter);
        mGalleryAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping the already selected category does nothing. Otherwise the highlight
                // moves and the list reloads from scratch for the new class_id.
                if (position != mIndex) {
                    mIndexList.get(mIndex).setClick(false);
                    mIndexList.get(position).setClick(true);
                    mIndex = position;
                    mGalleryAdapter.notifyData(mIndexList);
                    mClassId = mIndexList.get(position).getId();
                    httpRequest(Constants.ACTION_PULL_INIT);
                }
            }
        });
        iv_null = (ImageView) headView.findViewById(R.id.iv_null);
        iv_logo = (ImageView) headView.findViewById(R.id.iv_logo);
        ptr_refresh_view = (PullToRefreshLayout) findViewById(R.id.ptr_refresh_view);
        // post runs after the view has been laid out, so the measured banner height is available
        // there.
        iv_logo.post(new Runnable() {
            @Override
            public void run() {
                mHeight = iv_logo.getMeasuredHeight(); // 头部图片高度
            }
        });
    }

    /**
     * 设置请求参数
     *
     * @param params 请求参数
     * @param map    请求配置
     */
    @Override
    public void httpParams(Map params, Map map) {
        // Before any category is tapped, mClassId is null and the request goes out without
        // "class_id".
        if (mClassId != null) {
            params.put("class_id", mClassId);
        }
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * 加载完成界面更新
     *
     * @param result 响应数据
     */
    @Override
    public <T> void onRefresh(T result) {
        String json = ((Map<String, String>) result).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("code") == 1) {
                JSONObject dataJSON = jsonObject.getJSONObject("data");
                if (dataJSON.has("banner")) {
                    JSONObject bannerJSON = dataJSON.getJSONObject("banner");
                    String url = "https://cdn.shop.example/uploads/area/" + bannerJSON.getString("pic");
                    ImageLoaderUtils.getInstance().displayImage(url, iv_logo);
                }
                Gson gson = new Gson();
                if (dataJSON.has("class")) {
                    json = dataJSON.getString("class");
                    mIndexList = gson.fromJson(json, new TypeToken<List<SortIndex>>() {
                    }.getType());
                    // Keeps the highlight in range when the new list is shorter. With mIndex 3 and
                    // two categories, no category is marked.
                    if (mIndex < mIndexList.size()) // 选中的商品分类(开始时为第一条)重新标为选中
                        mIndexList.get(mIndex).setClick(true);
                    mGalleryAdapter.notifyData(mIndexList);
                }
                // "list" is read whether or not "class" was present. If it is missing, the
                // JSONException skips loaded(true).
                json = dataJSON.getString("list");
                mList = gson.fromJson(json, new TypeToken<List<Goods>>() {
                }.getType());
                mGridAdapter.notifyData(mList);
                if (dataJSON.has("bc_color")) { // 设置背景颜色
                    // The colour string must be in a form Color.parseColor accepts, such as
                    // "#RRGGBB".
                    ptr_refresh_view.setBackgroundColor(Color.parseColor(dataJSON.getString("bc_color")));
                }
                // Reached only when code is 1 and the whole reply parsed.
                this.loaded(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载更多
     *
     * @param result 响应数据
     */
    @Override
    public <T> void onLoadMore(T result) {
        // The local list shadows the field, hence this.mList below. An empty page marks the end of
        // the data.
        List<Goods> mList = this.getList(result);
        boolean isNoMoreData = false;
        if (mList.size() == 0) {
            isNoMoreData = true;
        }
        this.noMoreData(isNoMoreData);
        this.mList.addAll(mList);
        mGridAdapter.notifyData(this.mList);
    }

    /**
     * 获取商品列表
     *
     * @param result 响应数据
     * @return 商品列表，解析失败时为空列表
     */
    private List<Goods> getList(Object result) {
        String json = ((Map<String, String>) result).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("code") == 1) {
                json = jsonObject.getJSONObject("data").getString("list");
                Gson gson = new Gson();
                return gson.fromJson(json, new TypeToken<List<Goods>>() {
                }.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any non-1 code or parse failure yields an empty list, which onLoadMore treats as no more
        // data.
        return new ArrayList<>();
    }

    /**
     * 滑动监听
     */
    OnScrollYListener mOnScrollYListener = new OnScrollYListener() {

        @Override
        public void onScrollY(View view, int y) {
            // With mHeight 300, a y of 320 pins the strip in ll_index_head and a y of 280 puts it
            // back. The parent checks stop a view that is already attached from being added again,
            // which addView would reject.
            if (y > mHeight && mRecyclerView.getParent() == rl_index_body) {
                // iv_null is given the strip's height as its minimum, so it fills the space the
                // strip leaves in the header.
                iv_null.setMinimumHeight(mRecyclerView.getHeight());
                rl_index_body.removeView(mRecyclerView);
                ll_index_head.addView(mRecyclerView);
            } else if (y <= mHeight && mRecyclerView.getParent() == ll_index_head) {
                ll_index_head.removeView(mRecyclerView);
                rl_index_body.addView(mRecyclerView);
            }
        }
    };

}
