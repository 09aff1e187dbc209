/*
 * Shows the delivery tracking for one order. A header lists the goods cover, status, carrier and
 * waybill number, and below it a timeline list shows the tracking entries. The order number comes
 * from the "extra" intent string. httpParamsInit submits it with the stored member id, and
 * httpResponseInit fills the header and replaces the timeline list.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.Logistics;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物流查看界面
 */
public class LogisticsActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private ListView mListView;
    private View mHeadView;
    private CommonAdapter mAdapter;

    private List<Logistics> mList;
    private String mOrderSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_listview_cover, R.string.text_logistics);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mOrderSn = getIntent().getStringExtra("extra");
        mList = new ArrayList<Logistics>();

        // Draws one timeline row. The first row gets a red dot and red text with no line above it.
        // The last row has no line below it. Every branch sets both lines, the dot and the colors,
        // because recycled rows keep whatever state the previous item left.
        mAdapter = new CommonAdapter<Logistics>(this, mList, R.layout.item_logistics) {
            @Override
            public void convert(ViewHolder holder, Logistics item, int poiston) {
                holder.setText(R.id.tv_state, item.getMessage());
                // The time field must be a numeric string, or Long.valueOf throws
                // NumberFormatException.
                holder.setText(R.id.tv_time, TimeUtils.getStrTime2(Long.valueOf(item.getTime())));
                // For 3 entries: row 0 is red, with the top line hidden and the bottom line shown.
                // Row 1 shows both lines. Row 2 is grey, with the top line shown and the bottom
                // line hidden. A single entry hides both lines.
                if (poiston == 0) {
                    holder.setImageResource(R.id.iv_point, R.drawable.point_red_24dp);
                    holder.getView(R.id.iv_line_top).setVisibility(View.INVISIBLE);
                    if (mList.size() == 1) {
                        holder.getView(R.id.iv_line_bottom).setVisibility(View.INVISIBLE);
                    } else {
                        holder.getView(R.id.iv_line_bottom).setVisibility(View.VISIBLE);
                    }
                    holder.setTextColorRes(R.id.tv_state, R.color.text_color_red);
                    holder.setTextColorRes(R.id.tv_time, R.color.text_color_red);
                } else {
                    if (poiston == mList.size() - 1) {
                        holder.setVisible(R.id.iv_line_bottom, View.INVISIBLE);
                    } else {
                        holder.setVisible(R.id.iv_line_bottom, View.VISIBLE);
                    }
                    holder.setImageResource(R.id.iv_point, R.drawable.point_grey_24dp);
                    holder.setVisible(R.id.iv_line_top, View.VISIBLE);
                    holder.setTextColorRes(R.id.tv_state, R.color.text_color_black);
                    holder.setTextColorRes(R.id.tv_time, R.color.text_color_black);
                }
            }
        };
        mListView = (ListView) findViewById(R.id.lv_listview);
        // Inflated against the list so its layout params apply, but not attached. addHeaderView
        // then adds it, before setAdapter.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.layout_logistics_head, mListView, false);
        mListView.addHeaderView(mHeadView);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        // The member id comes from the "id" preference, which the login screens save.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_sn", mOrderSn);

        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T response) {
        String json = ((Map) response).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Only code 1 updates the screen. Any other code leaves the header and list as they
            // were.
            if (jsonObject.getInt("code") == 1) {

                JSONObject data = jsonObject.getJSONObject("data");

                ImageView iv_image = (ImageView) mHeadView.findViewById(R.id.iv_image);
                // goods_cover is appended to a fixed CDN path to form the cover image address.
                ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/goods/s/" + data.getString("goods_cover"), iv_image);
                TextView tv_state = (TextView) mHeadView.findViewById(R.id.tv_state);
                tv_state.setText("物流状态:" + data.getString("express_status"));

                JSONObject shipping = data.getJSONObject("express");
                TextView tv_shipping_name = (TextView) mHeadView.findViewById(R.id.tv_shipping_name);
                String shipping_name = shipping.getString("shipping_name");
                // A JSON null read through getString comes back as the text "null", so it is
                // replaced with a placeholder.
                if (shipping_name.equals("null")) {
                    shipping_name = "暂无信息";
                }
                tv_shipping_name.setText("承运来源:" + shipping_name);
                TextView tv_shipping_code = (TextView) mHeadView.findViewById(R.id.tv_shipping_code);
                tv_shipping_code.setText("运单编号:" + shipping.getString("shipping_code"));

                Gson gson = new Gson();
                // mList is reassigned rather than filled, so the size checks in convert read the
                // new list. notifyData then hands that same list to the adapter.
                mList = gson.fromJson(data.getString("logistics_lnfo"),
                        new TypeToken<List<Logistics>>() {
                        }.getType());
                mAdapter.notifyData(mList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Tracking endpoint, posted with mid and order_sn.
     */
    private final String BASE_URL = "https://www.mall.example/Interfaces/My/logisticsInfo";
}
