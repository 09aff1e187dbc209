/*
 * Shows one promotional activity: its id arrives in the "extra" intent extra, httpParamsInit sends
 * it to the activity endpoint, and httpResponseInit fills the header banner, the title and a grid
 * of goods. The grid is a header-capable GridView whose adapter comes from GuessAdapter. The goods
 * list from the response is parsed by Gson and pushed into that adapter with notifyData.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.weight.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private final String BASE_URL = "https://www.shop.example/Interfaces/Activity/index";

    private Context mContext;

    private String mActivityId;

    /**
     * Starts empty so the adapter has a list before data arrives; the response replaces it with a
     * new list rather than filling this one.
     */
    private List<Goods> mList;
    private CommonAdapter mGridAdapter;

    private TextView tv_title;
    private ImageView iv_logo;

    private GridViewWithHeaderAndFooter mGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_activity, R.string.text_activate);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext = this;
        Intent intent = super.getIntent();
        mActivityId = intent.getStringExtra("extra");

        mList = new ArrayList<>();

        mGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_gridview);
        mGridAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4).getAdapter();

        LayoutInflater mInflater = LayoutInflater.from(this);
        // attachToRoot false lets the grid's layout params apply without adding the view to the
        // grid directly; the grid receives it through addHeaderView.
        View headView = mInflater.inflate(R.layout.layout_activity_head, mGridView, false);
        mGridView.addHeaderView(headView);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setTag(true);

        tv_title = (TextView) findViewById(R.id.tv_title);
        // The logo lives in the header view, so it is looked up there rather than in the activity
        // layout.
        iv_logo = (ImageView) headView.findViewById(R.id.iv_logo);
    }

    @Override
    protected void httpParamsInit(Map params, Map obj) {
        params.put("id", mActivityId);

        obj.put("url", BASE_URL);

        MessageHandler.getInstance().submit(obj, params);
    }

    @Override
    protected <T> void httpResponseInit(T obj) {
        Map map = (Map) obj;

        String json = map.get("json").toString();
        try {
            JSONObject jo = new JSONObject(json);
            int code = jo.getInt("code");
            // This endpoint reports success as 1; any other code leaves the header and grid empty.
            if (code == 1) {
                JSONObject data = jo.getJSONObject("data");

                tv_title.setText(data.getString("name"));

                ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/activity/banner/wap/"
                        + data.getString("banner"), iv_logo);

                // The list value is read back as JSON text and parsed by Gson into Goods objects.
                json = data.getString("list");
                Gson gson = new Gson();
                mList = gson.fromJson(json, new TypeToken<List<Goods>>() {}.getType());

                mGridAdapter.notifyData(mList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
