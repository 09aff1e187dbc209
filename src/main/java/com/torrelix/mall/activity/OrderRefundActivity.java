/*
 * Shows the signed-in member's refund orders in a pull-to-refresh list that can load more pages.
 * onInit starts the first pull, and the base class is expected to call httpParams to post the
 * member id and type "6" to the order endpoint. Replies reach onRefresh, which replaces the list,
 * or onLoadMore, which appends to it; both parse the reply through getList. Each row nests its own
 * goods list. Tapping an order or one of its goods opens the order details in "refund" mode, and
 * the result link opens the refund result screen.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRefundActivity extends BaseActivity {

    private Context mContext;
    private PullableListView mListView;
    private LinearLayout ll_no_data;
    private CommonAdapter mAdapter;
    private List<Order> mList;
    private final String TAG=getClass().getSimpleName();
    /**
     * Sent unchanged as the "type" parameter on every list request; no code here changes it.
     */
    private String mType="6";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives the layout and the title string resource, so this activity does
        // no view setup of its own here.
        super.onCreate(savedInstanceState, R.layout.activity_order_refund,R.string.text_order_refund);
    }

    /* 请求Action */
    private final String BASE_URL="https://www.mall.example/Interfaces/Order/order";
    /* 订单操作Action */
    private final String BASE_URL2="https://www.mall.example/Interfaces/Order/orderOperate";

    @Override
    protected void onInit(Intent bundle) {
        // The initial load goes through the same request path as a pull-to-refresh, so its reply
        // arrives in onRefresh.
        httpRequest(Constants.ACTION_PULL_INIT);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext=this;
        mList = new ArrayList<>();
        // Binds one order per row; the rows share mList, which onRefresh and onLoadMore keep in
        // step with the adapter.
        mAdapter=new CommonAdapter<Order>(mContext,mList,R.layout.item_order){
            @Override
            public void convert(ViewHolder holder,final Order item,int position) {
                // add_time must be a numeric string, because Long.valueOf throws on anything else.
                holder.setText(R.id.tv_time, TimeUtils.getStrTime(Long.valueOf(item.getAdd_time())));  //时间
                // Only a refund_status of exactly "4" shows as refunding; null or any other value
                // falls through to the awaiting-review text.
                if(item.getRefund_status()!=null&&item.getRefund_status().equals("4")){
                    holder.setText(R.id.tv_status,"退款中");//状态
                }else{
                    holder.setText(R.id.tv_status,"待商家审核");
                }
                // The count is the number of goods entries, not the sum of their quantities: two
                // entries with x3 each still read as 2.
                holder.setText(R.id.tv_num,"共"+item.getGoods().size()+"件商品");//数量
                holder.setText(R.id.tv_amount,"合计￥"+item.getOrder_amount());//总价
                holder.setVisible(R.id.tv_order_refund_result,View.VISIBLE);
                holder.setOnClickListener(R.id.tv_order_refund_result,new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(mContext,RefundResultActivity.class);
                        intent.putExtra("extra",item);
                        // All child screens start with request code 0.
                        startActivityForResult(intent,0);
                    }
                });

                ListView lv_order_product = (ListView)holder.getView(R.id.lv_listview);//商品列表
                List<Goods> list=item.getGoods();
                // Each row builds a new inner adapter over that order's goods list.
                lv_order_product.setAdapter(new CommonAdapter<Goods>(mContext,list,R.layout.item_order_goods) {
                    @Override
                    public void convert(ViewHolder holder, Goods item, int position) {
                        holder.setImageByUrl(R.id.iv_image,"https://cdn.mall.example/uploads/goods/s/"+ item.getCover());
                        holder.setText(R.id.tv_name, item.getGoods_name());
                        holder.setText(R.id.tv_price, "￥" + item.getGoods_price());
                        holder.setText(R.id.tv_num, "x" + item.getGoods_num());
                    }
                });
                lv_order_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent=new Intent(mContext,OrderDetailsActivity.class);
                        intent.putExtra("position",position);
                        // Here item is the enclosing order, not the tapped goods, so every goods
                        // tap opens the same order's details.
                        intent.putExtra("extra",item.getOrder_sn());
                        intent.putExtra("type","refund");
                        startActivityForResult(intent,0);
                    }
                });
            }

        };
        mListView = (PullableListView)findViewById(R.id.lv_listview);
        mListView.addLoadMoreView(R.layout.item_load_more);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(mContext,OrderDetailsActivity.class);
                intent.putExtra("position",position);
                // position indexes mList directly, so it assumes the added load-more view adds no
                // header rows before the orders.
                intent.putExtra("extra",mList.get(position).getOrder_sn());
                intent.putExtra("type","refund");
                startActivityForResult(intent,0);
            }
        });
        ll_no_data= (LinearLayout) findViewById(R.id.ll_no_data);
    }

    @Override
    public void httpParams(Map params, Map where) {
        // The member id is read from stored preferences on each request, so it reflects the
        // current login.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("type",mType);
        where.put("url",BASE_URL);
        // The where map carries only the URL, so the reply is routed back through the base class
        // refresh or load-more callbacks.
        MessageHandler.getInstance().submit(where,params);
    }

    @Override
    public void onRefresh(Object object) {
        // The list reference is replaced rather than cleared, and the new list is handed to the
        // adapter in notifyData.
        mList=getList(object);
        // An empty or failed reply shows the no-data panel, because getList returns an empty list
        // for both.
        if(mList.size()==0){
            ll_no_data.setVisibility(View.VISIBLE);
        }else{
            ll_no_data.setVisibility(View.GONE);
        }
        mAdapter.notifyData(mList);
    }

    @Override
    public <T> void onLoadMore(T t) {
        boolean flag=false;
        List<Order> list=getList(t);
        // An empty page marks the end of data. Non-empty pages are appended in order, so a
        // repeated page would duplicate rows.
        if(list.size()==0){
            flag=true;
        }
        noMoreData(flag);
        mList.addAll(list);
        mAdapter.notifyData(mList);
    }

    private List<Order> getList(Object object){
        if(object==null){
            return new ArrayList<Order>();
        }else{
            // The reply is expected to be a map whose "json" entry holds the raw body.
            String json=((Map<?, ?>) object).get("json").toString();
            try {
                JSONObject jsonObject=new JSONObject(json);
                // Only code 1 with an info value other than the literal "null" is parsed, and
                // loaded(true) runs only in that case. Any other code, or a JSON error, yields an
                // empty list.
                if (jsonObject.getInt("code") ==1&&!jsonObject.getString("info").equals("null")){
                    loaded(true);
                    json=jsonObject.getString("info");
                    Gson gson=new Gson();
                    return gson.fromJson(json,new TypeToken<List<Order>>(){}.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList<Order>();
        }
    }

    /**
     * Used only by the order-operation request below. It shows the server's msg when code is 1 and
     * stays silent on other codes or parse errors.
     */
    ResponseListener mResponseListener=new ResponseListener() {
        @Override
        public void onResponse(Object object) {
            if (object != null) {
                String json = ((Map<?, ?>) object).get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("code") == 1) {
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 发送Http请求
     */
    private void httpRequest(Order item,String order_status){
        // Unlike httpParams, this request attaches a listener and context, so its reply goes to
        // mResponseListener instead of the list callbacks.
        final Map<String, Object> params=new HashMap<>();
        final Map<String, Object> where=new HashMap<>();
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_id",item.getId());/** 订单ID */
        params.put("order_sn",item.getOrder_sn());/** 订单编号 */
        params.put("type",order_status);
        where.put("listener",mResponseListener);
        where.put("context",mContext);
        where.put("url",BASE_URL2);
        MessageHandler.getInstance().submit(where,params);
    }

    @Override
    public void exit() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity and drops the screens above it instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
