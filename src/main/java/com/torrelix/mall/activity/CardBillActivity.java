/*
 * Shows the shopping-card transaction history for one account in a pullable, paged list. initUI
 * reads the account from the launch intent and wires an adapter that formats each CardBill row.
 * httpParams sends that account with the stored member id to the record endpoint. Responses go
 * through getList, which turns the JSON envelope into CardBill objects; onRefresh replaces mList
 * with the result, while onLoadMore appends to it and reports when a page comes back empty.
 * Tapping a row opens CardBillDetailsActivity with that bill's id.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.CardBill;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：账户明细
 */
public class CardBillActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    private CommonAdapter mListAdapter;
    private PullableListView mListView;
    /**
     * Backing list shared by the adapter and the row click handler; it is null until onRefresh
     * assigns it, and onLoadMore then appends to it in place.
     */
    private List<CardBill> mList;
    private String mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_card_bill,
                R.string.text_shopping_card_list);
    }

    @Override
    protected void initUI() {
        super.initUI();

        // Sent as the account parameter by httpParams, next to the member id read from
        // preferences.
        mAccount = getIntent().getStringExtra("extra");
        mListView = (PullableListView) findViewById(R.id.lv_listview);

        mListAdapter = new CommonAdapter<CardBill>(this, mList, R.layout.item_card_bill) {
            @Override
            public void convert(ViewHolder holder, CardBill item, int position) {
                // Detail can hold any JSON value, so it is shown through toString and falls back
                // to an empty string when absent.
                Object detail = item.getDetail();
                String text = "";
                if (detail != null) {
                    text = detail.toString();
                }
                holder.setText(R.id.tv_name, text);
                holder.setText(R.id.tv_time, item.getPayment_time());

                text = item.getOrder_amount();
                // Types 10 and 30 are shown as credits: an amount of 25.00 with type 10 becomes
                // +25.00 in green, while any other type, including a null type, becomes -25.00 in
                // red.
                if ("10".equals(item.getType()) || "30".equals(item.getType())) {
                    text = "+" + text;
                    holder.setTextColorRes(R.id.tv_price, R.color.text_color_green);
                } else {
                    text = "-" + text;
                    holder.setTextColorRes(R.id.tv_price, R.color.text_color_red);
                }

                holder.setText(R.id.tv_price, text);
            }
        };

        mListView.addLoadMoreView(R.layout.item_load_more);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CardBillActivity.this, CardBillDetailsActivity.class);
                // CardBillDetailsActivity reads this id from the same extra key and sends it as
                // the id parameter to the detail endpoint.
                intent.putExtra("extra", mList.get(position).getId());
                startActivity(intent);
            }
        });

    }

    /**
     * 抓取网络参数
     *
     * @param header  http请求头参数配置文件
     * @param extras  http传参
     */
    @Override
    public void httpParams(Map extras, Map header) {
        extras.put("mid", DataUtils.getInstance().loadPreferences("id"));
        extras.put("account", mAccount);

        header.put("url", BASE_URL);
        MessageHandler.getInstance().submit(header, extras);
    }

    private final String BASE_URL = "https://www.mall.example/Interfaces/My/getShopCardRecord";

    /**
     * Returns an empty list, not null, when obj is null, when code is not 1, or when the JSON
     * cannot be parsed; only a code of 1 calls loaded(true) and reads data.list.
     */
    private List<CardBill> getList(Object obj) {
        List<CardBill> list = new ArrayList<>();
        if (obj != null) {
            Map map = (Map) obj;
            String json = map.get("json").toString();
            try {
                JSONObject object = new JSONObject(json);
                int code = object.getInt("code");
                if (code == 1) {
                    loaded(true);
                    json = object.getJSONObject("data").getString("list");
                    Gson gson = new Gson();
                    list = gson.fromJson(json, new TypeToken<List<CardBill>>() {
                    }.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public void onRefresh(Object obj) {
        mList = getList(obj);
        mListAdapter.notifyData(mList);
    }

    @Override
    public <T> void onLoadMore(T obj) {
        List<CardBill> list = getList(obj);
        // An empty page, whether there are no more records or the response failed to parse, is
        // reported as the end of the data.
        boolean nomore = (list.size() == 0);
        noMoreData(nomore);
        mList.addAll(list);
        mListAdapter.notifyData(mList);
    }

}
