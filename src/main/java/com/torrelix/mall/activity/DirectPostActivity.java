/*
 * Shows a direct-mail page: one request (BASE_URL) supplies a banner image and a list of floor
 * sections, and a second (BASE_URL2) supplies the goods that fill the grid below them.
 * httpResponseInit parses the first reply, loads the banner into the fixed header and rebuilds the
 * floor headers through setHeadView, each floor holding a horizontal strip of its own goods.
 * onRefresh and onLoadMore parse goods replies through getList and push mList into the grid
 * adapter. initUI must run before any response handler, since they all use the grid, inflater and
 * header views it creates.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Banner;
import com.torrelix.mall.vo.DirectPost;
import com.torrelix.mall.vo.Goods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectPostActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private final String BASE_URL = "https://www.mall.example/Interfaces/DirectMail/index";
    /**
     * Goods-list endpoint used by httpParams; its replies are parsed by getList for refresh and
     * load-more.
     */
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/DirectMail/getGoodsList";

    private CommonAdapter mGridAdapter;
    private List<Goods> mList;
    private List<DirectPost> mDirectPostList;
    /**
     * Tracks every header added by setHeadView (floor rows plus the title row) so the next rebuild
     * can remove exactly those; mHeadView is never in this list.
     */
    private List<View> mHeadViewList;

    private LayoutInflater mInflater;
    private PullableGridView mGridView;
    private View mHeadView;
    private ImageView iv_logo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_gridview_cover, R.string.text_direct_post);
    }
    @Override
    protected void initUI() {
        super.initUI();
        mList = new ArrayList<>();
        mDirectPostList = new ArrayList<>();
        mHeadViewList = new ArrayList<>();
        mInflater = LayoutInflater.from(this);
        mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
        // The adapter is built over mList, and later list changes reach it only through
        // notifyData, because onRefresh replaces the mList reference.
        mGridAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4).getAdapter();

        // Inflated against the grid for layout params but not attached; addHeaderView below does
        // the attaching.
        mHeadView = mInflater.inflate(R.layout.layout_direct_post_head, mGridView, false);
        iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);

        // Added first and never removed, so the banner header stays on top across floor rebuilds.
        mGridView.addHeaderView(mHeadView);
        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);
    }

    @Override
    protected void httpParamsInit(Map param, Map map) {
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, param);
    }

    @Override
    protected <T> void httpResponseInit(T response) {
        @SuppressWarnings("unchecked")
        String json = ((Map) response).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            // Only code 1 counts as success; any other code leaves the banner and floor headers as
            // they were.
            if (code == 1) {
                Gson gson = new Gson();
                JSONObject data = jsonObject.getJSONObject("data");
                //设置提示图片
                String banner = data.getString("banner");
                // getString returns the banner array as JSON text, which Gson then parses into
                // Banner objects.
                List<Banner> banners = gson.fromJson(banner, new TypeToken<List<Banner>>() {
                }.getType());
                // Only the first banner is shown, if there is one. Its pic is a file name appended
                // to the area upload path.
                if (banners.size() > 0) {
                    String url = banners.get(0).getPic();
                    ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/area/" + url , iv_logo);
                }

                String floor = data.getString("floor");
                // The parsed floors replace mDirectPostList entirely, and setHeadView rebuilds all
                // floor headers from it.
                mDirectPostList = gson.fromJson(floor, new TypeToken<List<DirectPost>>() {
                }.getType());
                setHeadView();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void httpParams(Map param, Map map) {
        map.put("url", BASE_URL2);
        MessageHandler.getInstance().submit(map, param);
    }

    /**
     * Returns an empty list on a null response, a non-1 code or a JSONException, and the data.good
     * array otherwise; onLoadMore reads an empty result as the end of the data.
     */
    private List<Goods> getList(Object response) {
        if (response == null) {
            return new ArrayList<Goods>();
        }
        @SuppressWarnings("unchecked")
        String json = ((Map) response).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                JSONObject data = jsonObject.getJSONObject("data");
                json = data.getString("good");
                Gson gson = new Gson();
                //转换,得到List<Goods>
                return gson.fromJson(json, new TypeToken<List<Goods>>() {
                }.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<Goods>();
    }

    @Override
    public void onRefresh(Object response) {
        // Replaces the list reference, so the adapter only sees the new goods because they are
        // passed through notifyData.
        mList = getList(response);
        mGridAdapter.notifyData(mList);

    }

    @Override
    public <T> void onLoadMore(T response) {
        List<Goods> tempList = getList(response);
        // 如果数据为空,说明已经请求到最后一页
        boolean isEmpty = (tempList.size() == 0);
        noMoreData(isEmpty);
        // Appends to the list last set by onRefresh, e.g. 20 shown goods plus a page of 20 gives
        // 40 passed to the adapter.
        mList.addAll(tempList);
        mGridAdapter.notifyData(mList);
    }

    /**
     * Rebuilds the floor headers: drops those from the previous call, adds one row per floor with
     * its names, logo, ad image and goods strip, then a title row, and sets the grid adapter
     * again.
     */
    private void setHeadView() {
        // 移除之前添加的头部视图
        if (mHeadViewList.size() > 0) {
            for (View view : mHeadViewList) {
                mGridView.removeHeaderView(view);
            }
        }
        // A fresh list, so headers removed above are not tracked any longer.
        mHeadViewList = new ArrayList<>();
        for (DirectPost directPost : mDirectPostList) {
            View headView = mInflater.inflate(R.layout.item_direct_post, mGridView, false);
            mGridView.addHeaderView(headView);
            mHeadViewList.add(headView);

            //添加类别名称
            TextView tv_main_name = (TextView) headView.findViewById(R.id.tv_main_name);
            tv_main_name.setText(directPost.getClass_show_name());

            TextView tv_second_name = (TextView) headView.findViewById(R.id.tv_second_name);
            // The sub name gets a leading slash, e.g. "Snacks" shows as "/Snacks" beside the main
            // name.
            tv_second_name.setText("/" + directPost.getClass_sub_name());
            //添加原商品LOGO
            ImageView iv_main_logo = (ImageView) headView.findViewById(R.id.iv_main_logo);
            // Floor logo and ad image are file names appended to separate CDN folders.
            ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/area/direct/logo/" + directPost.getFloor_logo(), iv_main_logo);
            //添加广告logo
            ImageView iv_second_logo = (ImageView) headView.findViewById(R.id.iv_second_logo);
            ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/area/direct/adv/" + directPost.getFloor_adv(), iv_second_logo);
            //添加商品内容
            RecyclerView recyclerView = (RecyclerView) headView.findViewById(R.id.rv_recyclerview);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            // Kept final so the click listener below can look up the tapped goods by position in
            // this floor's own list.
            final List<Goods> list = directPost.getGoods();
            GalleryAdapter<Goods> adapter = new GalleryAdapter<Goods>(this, list, R.layout.item_goods_style10) {
                @Override
                public void convert(GalleryAdapter<Goods>.ViewHolder holder, Goods item, int position) {
                    holder.setText(R.id.tv_name, item.getName());
                    String url = "https://cdn.mall.example/uploads/goods/s/" + item.getCover();
                    holder.setImageByUrl(R.id.iv_image, url);
                }
            };
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Intent intent = new Intent(DirectPostActivity.this, GoodsActivity.class);
                    // The strip position indexes this floor's goods, and its id is passed to
                    // GoodsActivity as "id".
                    intent.putExtra("id", list.get(position).getId());
                    startActivity(intent);
                }
            });
        }
        //添加标题
        View headView = mInflater.inflate(R.layout.layout_direct_post_head_title, mGridView, false);
        mGridView.addHeaderView(headView);
        mHeadViewList.add(headView);
        mGridView.setAdapter(mGridAdapter);
    }


}
