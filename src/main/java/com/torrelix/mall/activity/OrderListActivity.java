/*
 * Shows a member's orders under five status tabs and lets the user act on each order from its row.
 * initUI builds the tab header lists and a two-level adapter in which every order row holds a
 * nested list of its goods. httpParams sends the selected tab index as the query type, and
 * onRefresh and onLoadMore turn the reply into Order objects through getList. Row buttons send
 * delete, cancel or delivery requests through httpRequest, and mResponseListener answers by
 * reloading or by moving to the comment tab. Buy-again runs through httpRequestAgain and
 * mAgainListener. mIndex links the highlighted tab, the request type and the extras passed to
 * detail screens.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.AgainBuyDialog;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.OrderCancelDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;

    /**
     * Selected tab, 0 to 4. It indexes mTitle and mTab in parallel and is also sent as the list
     * request's type.
     */
    private int mIndex = 0;
    /**
     * Tab labels in the order all, wait pay, wait send, wait take, wait comment. Their positions
     * match the indices that onClick assigns.
     */
    private List<TextView> mTitle;
    /**
     * Underline images, parallel to mTitle. Only the entry at mIndex is visible.
     */
    private List<ImageView> mTab;

    private CommonAdapter mAdapter;
    /**
     * Orders currently shown. onRefresh and tab switches replace this list, and onLoadMore appends
     * to it.
     */
    private List<Order> mList;
    private PullableListView mListView;
    private LinearLayout ll_no_data;
    /**
     * Order whose buy-again button was tapped last. The stock-shortage dialog in mAgainListener
     * reads it when the user confirms.
     */
    private Order mOrder;

    /**
     * Endpoint for fetching one page of orders, used by httpParams.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Order/order";
    /**
     * Endpoint for per-order operations (delete, cancel, delivery) sent by httpRequest.
     */
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/Order/orderOperate";
    /**
     * BASE_URL3 and BASE_URL4 are the two buy-again endpoints. httpRequestAgain picks BASE_URL3
     * when its flag is true and BASE_URL4 when it is false.
     */
    private final String BASE_URL3 = "https://www.shop.example/Interfaces/Order/checkBuyAgain";
    private final String BASE_URL4 = "https://www.shop.example/Interfaces/Order/orderTbCart";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands the layout and title resource to the BaseActivity overload instead of calling
        // setContentView here.
        super.onCreate(savedInstanceState, R.layout.activity_order_list, R.string.text_order_list);
    }

    @Override
    protected void onInit(Intent intent) {

        // Reads the tab to show from the supplied intent; 0, the all-orders tab, is the default.
        int index = intent.getIntExtra("index", 0);

        // The highlight moves only when the tab differs. The new tab is painted red before the old
        // one turns black, which is safe because the guard keeps the two indices distinct.
        if (index != mIndex) {

            mTitle.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
            mTitle.get(mIndex).setTextColor(getResources().getColor(R.color.text_color_black));

            mTab.get(index).setVisibility(View.VISIBLE);
            mTab.get(mIndex).setVisibility(View.INVISIBLE);

            mIndex = index;

        }

        // Reloads from the first page even when the tab did not change.
        httpRequest(Constants.ACTION_PULL_INIT);

    }

    @Override
    protected void initUI() {
        super.initUI();

        mContext = this;
        // Sets the starting tab before any header view is styled, so the highlight below uses it.
        mIndex = getIntent().getIntExtra("index", 0);

        mTitle = new ArrayList<>();
        mTitle.add((TextView) findViewById(R.id.tv_order_all));
        mTitle.add((TextView) findViewById(R.id.tv_order_wait_pay));
        mTitle.add((TextView) findViewById(R.id.tv_order_wait_send));
        mTitle.add((TextView) findViewById(R.id.tv_order_wait_take));
        mTitle.add((TextView) findViewById(R.id.tv_order_wait_comment));

        mTab = new ArrayList<>();
        mTab.add((ImageView) findViewById(R.id.iv_order_all));
        mTab.add((ImageView) findViewById(R.id.iv_order_wait_pay));
        mTab.add((ImageView) findViewById(R.id.iv_order_wait_send));
        mTab.add((ImageView) findViewById(R.id.iv_order_wait_take));
        mTab.add((ImageView) findViewById(R.id.iv_order_wait_comment));

        // The Activity handles every tab click itself in onClick.
        for (TextView tv : mTitle)
            tv.setOnClickListener(this);

        // Resets tab 0, which the layout presumably shows as selected, before marking mIndex.
        // Because mIndex is marked second, it wins when it is 0. Example: mIndex 2 gives tab 0
        // black and hidden, tab 2 red and visible.
        mTitle.get(0).setTextColor(getResources().getColor(R.color.text_color_black));
        mTitle.get(mIndex).setTextColor(getResources().getColor(R.color.text_color_red));

        mTab.get(0).setVisibility(View.INVISIBLE);
        mTab.get(mIndex).setVisibility(View.VISIBLE);

        mList = new ArrayList<>();
        mAdapter = new CommonAdapter<Order>(mContext, mList, R.layout.item_order) {
            @Override
            public void convert(ViewHolder holder, final Order item, final int position) {

                // add_time must parse as a long; a non-numeric string throws NumberFormatException
                // while the row is bound.
                holder.setText(R.id.tv_time, TimeUtils.getStrTime(Long.valueOf(item.getAdd_time())));


                // The status string is parsed to an int and mapped to a label by getStatus, with
                // the same int deciding the buttons in setButton below.
                holder.setText(R.id.tv_status, getStatus(Integer.valueOf(item.getStatus())));

                // The count is the number of goods entries, not the sum of their quantities.
                holder.setText(R.id.tv_num, "共" + item.getGoods().size() + "件商品");
                holder.setText(R.id.tv_amount, "合计￥" + item.getOrder_amount());

                // listview列表
                ListView lv_order_product = (ListView) holder.getView(R.id.lv_listview);

                List<Goods> list = item.getGoods();
                // Each order row gets its own adapter over that order's goods list, so the nested
                // list is rebuilt on every bind of the row.
                lv_order_product.setAdapter(new CommonAdapter<Goods>(mContext, list, R.layout.item_order_goods) {
                    @Override
                    public void convert(ViewHolder holder, Goods goods, int position) {
                        holder.setImageByUrl(R.id.iv_image, "https://cdn.shop.example/uploads/goods/s/" + goods.getCover());

                        String goods_name = goods.getGoods_name();


                        // buy_zeng is expected as at least two comma-separated parts. For example
                        // "3,1" appends a red "(买3赠1)" after the name, with num[0] as the bought
                        // count and num[1] as the free count.
                        if (!TextUtils.isEmpty(goods.getBuy_zeng())) {

                            String[] num = goods.getBuy_zeng().split(",");
                            holder.setText(R.id.tv_name, Html.fromHtml(goods_name + "&nbsp;&nbsp;<font color=\"#ca1626\">" + "(买" + num[0] + "赠" + num[1] + ")" + "</font>"));

                        } else {
                            holder.setText(R.id.tv_name, goods_name);
                        }

                        // Applies the obsolete-text style to the old-price view on every bind;
                        // whether that view shows is decided below.
                        holder.setTextObsolete(R.id.tv_old_price);

                        // A discount counts only when it is non-empty and parses above zero. For
                        // example "12.5" shows goods_price as the old price and 12.5 through
                        // float45, while "0" hides the old price and shows goods_price alone. A
                        // non-numeric value throws NumberFormatException.
                        if (!TextUtils.isEmpty(goods.getDiscount_price()) && Float.valueOf(goods.getDiscount_price()) > 0) {
                            holder.setVisible(R.id.tv_old_price, View.VISIBLE);

                            holder.setText(R.id.tv_old_price, "￥" + goods.getGoods_price());

                            holder.setText(R.id.tv_price, "￥" + StringUtils.float45(Float.valueOf(goods.getDiscount_price())));
                        } else {
                            holder.setVisible(R.id.tv_old_price, View.GONE);
                            holder.setText(R.id.tv_price, "￥" + goods.getGoods_price());
                        }

                        holder.setText(R.id.tv_num, "x" + goods.getGoods_num());
                    }
                });

                // 设置listview列表单击事件
                lv_order_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                        Intent intent = new Intent(mContext, OrderDetailsActivity.class);
                        // pos is the goods position inside this order, not the order's position in
                        // mList. The order itself is identified by its order_sn.
                        intent.putExtra("position", pos);
                        intent.putExtra("extra", item.getOrder_sn());
                        intent.putExtra("index", mIndex);
                        // Request code 0 is shared with the other detail, refund and comment
                        // screens this Activity starts for a result.
                        startActivityForResult(intent, 0);
                    }
                });

                // Called on every bind with this row's status, so the visible buttons always
                // follow the current item.
                setButton(holder, Integer.valueOf(item.getStatus()), item, position);

                holder.setOnClickListener(R.id.tv_order_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new DialogStyle1(mContext, "确定删除该订单？", new DialogListener() {
                            @Override
                            public void returnActivity(Object data) {

                                // The confirm dialog hands back a Boolean; only true sends the
                                // delete request, and any other answer does nothing.
                                if ((boolean) data) {

                                    httpRequest(item, "delete", position, null);

                                }
                            }
                        });
                    }
                });
            }
        };

        // The outer list shares the nested list's view id but is looked up on the Activity, not on
        // a row holder.
        mListView = (PullableListView) findViewById(R.id.lv_listview);
        // Adds the footer view that the load-more paging of PullableListView uses.
        mListView.addLoadMoreView(R.layout.item_load_more);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(mContext, OrderDetailsActivity.class);
                intent.putExtra("position", position);
                // position is looked up directly in mList to find the tapped order's order_sn.
                intent.putExtra("extra", mList.get(position).getOrder_sn());
                intent.putExtra("index", mIndex);
                startActivityForResult(intent, 0);
            }
        });

        ll_no_data = (LinearLayout) findViewById(R.id.ll_no_data);

    }

    @Override
    public void onClick(View view) {

        // -1 marks a click on a view outside the five tabs, which the guard below ignores.
        int index = -1;
        switch (view.getId()) {

            case R.id.tv_order_all:
                index = 0;
                break;

            case R.id.tv_order_wait_pay:
                index = 1;
                break;

            case R.id.tv_order_wait_send:
                index = 2;
                break;

            case R.id.tv_order_wait_take:
                index = 3;
                break;

            case R.id.tv_order_wait_comment:
                index = 4;
                break;
        }

        // Tapping the tab that is already selected neither reloads nor restyles.
        if (index != -1 && index != mIndex) {

            // Empties the list before the request so the previous tab's orders do not stay visible
            // while the new tab loads.
            mList = new ArrayList<>();
            mAdapter.notifyData(mList);

            mTitle.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
            mTitle.get(mIndex).setTextColor(getResources().getColor(R.color.text_color_black));

            mTab.get(index).setVisibility(View.VISIBLE);
            mTab.get(mIndex).setVisibility(View.INVISIBLE);

            // mIndex changes before the request because httpParams reads it as the type sent to
            // the server.
            mIndex = index;

            httpRequest(Constants.ACTION_PULL_INIT);

        }
    }

    @Override
    public void exit() {

        // Leaving this screen always opens MainActivity and finishes this one, rather than
        // returning to whatever screen came before.
        Intent intent = new Intent(OrderListActivity.this, MainActivity.class);

        startActivity(intent);
        finish();

    }

    @Override
    public void httpParams(Map params, Map object) {

        // The member id comes from the stored preference "id", and the tab index goes out as a
        // string, for example "3" for wait take.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("type", mIndex + "");
        object.put("url", BASE_URL);

        MessageHandler.getInstance().submit(object, params);
    }

    @Override
    public void onRefresh(Object object) {

        // A failed or empty reply gives an empty list, which shows the no-data panel instead of
        // the list.
        mList = getList(object);

        if (mList.size() == 0) {
            ll_no_data.setVisibility(View.VISIBLE);
        } else {
            ll_no_data.setVisibility(View.GONE);
        }

        mAdapter.notifyData(mList);

    }

    @Override
    public <T> void onLoadMore(T object) {

        // The next page is appended. An empty page calls noMoreData(true), so an error reply also
        // ends paging.
        List<Order> list = getList(object);
        noMoreData(list.size() == 0);

        mList.addAll(list);
        mAdapter.notifyData(mList);

    }

    private List<Order> getList(Object object) {

        String data;

        // A null response is treated like an empty page.
        if (object == null) {
            return new ArrayList<>();
        } else {

            // The response map must hold a "json" entry, or toString throws NullPointerException.
            data = ((Map) object).get("json").toString();

            try {

                JSONObject json = new JSONObject(data);

                // A reply counts only with code 1 and an info value other than the literal text
                // "null". loaded(true) runs before Gson parses info, so it is set even if the info
                // array turns out empty.
                if (json.getInt("code") == 1 && !json.getString("info").equals("null")) {

                    loaded(true);

                    data = json.getString("info");
                    Gson gson = new Gson();

                    return gson.fromJson(data, new TypeToken<List<Order>>() {
                    }.getType());
                }

            } catch (JSONException e) {
                // Only JSONException is caught here; any other failure, including from the Gson
                // parse, goes up to the caller.
                e.printStackTrace();
            }
            return new ArrayList<>();
        }
    }


    /**
     * Handles replies to httpRequest operations. Code 1 is success; any other code is ignored
     * without a message.
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object object) {

            if (object != null) {
                Map map = (Map) object;
                String data = map.get("json").toString();

                try {
                    JSONObject json = new JSONObject(data);

                    if (json.getInt("code") == 1) {

                        // After a confirmed delivery, clicking tab 4 moves to the wait-comment tab
                        // and loads it. onClick ignores the click when tab 4 is already selected,
                        // so nothing reloads in that case.
                        if (map.get("type").toString().equals("delivery")) {

                            mTitle.get(4).performClick();

                        } else {

                            // Delete and cancel reload the current tab from the first page, so the
                            // changed order drops out or shows its new status.
                            httpRequest(Constants.ACTION_PULL_INIT);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }
    };

    /**
     * Handles buy-again replies from both endpoints, keyed on the reply code.
     */
    ResponseListener mAgainListener = new ResponseListener() {
        @Override
        public void onResponse(Object object) {

            if (object != null) {
                Map map = (Map) object;
                String data = map.get("json").toString();

                try {
                    JSONObject json = new JSONObject(data);

                    Intent intent = new Intent(mContext, CartActivity.class);

                    // Code 200 opens the cart with the returned type and goods_ids. Code 1 opens
                    // it with no extras.
                    if (json.getInt("code") == 200) {

                        JSONObject value = json.getJSONObject("data");

                        intent.putExtra("type", value.getString("type"));
                        intent.putExtra("goods_ids", value.getString("goods_ids"));

                        mContext.startActivity(intent);

                    } else if (json.getInt("code") == 1) {

                        mContext.startActivity(intent);
                    } else if (json.getInt("code") == 400) {


                        // Code 400 carries the goods that lack stock. Confirming the dialog
                        // resends the order to BASE_URL4 through mOrder.
                        JSONObject value = json.getJSONObject("data");

                        intent.putExtra("type", value.getString("type"));
                        intent.putExtra("goods_ids", value.getString("goods_ids"));

                        Gson gson = new Gson();

                        List<Goods> list = gson.fromJson(value.getString("goods"), new TypeToken<List<Goods>>() {
                        }.getType());

                        // 库存不足弹框
                        new AgainBuyDialog(mContext, list, new DialogListener() {
                            @Override
                            public void returnActivity(Object data) {

                                if ((boolean) data) {

                                    // mOrder was set in the tv_again click before the first
                                    // request, so this resends the order whose button was tapped
                                    // last.
                                    httpRequestAgain(mOrder, false);

                                }
                            }
                        });

                    } else {
                        // Any other code only shows the stock-shortage toast.
                        ToastUtils.getInstance().showToast(mContext, "库存不足，加入商品失败", Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * Sends one operation for an order. type is "delete", "cancel" or "delivery" at the calls
     * shown, and reason is only non-null for cancel.
     */
    private void httpRequest(Order order, String type, int position, String reason) {

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> object = new HashMap<>();

        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_id", order.getId());
        params.put("order_sn", order.getOrder_sn());
        params.put("type", type);

        // 取消原因
        if (!TextUtils.isEmpty(reason)) {
            params.put("reason", reason);
        }

        object.put("listener", mResponseListener);
        object.put("context", mContext);
        object.put("url", BASE_URL2);
        object.put("position", position);
        // The operation type also goes into the request object; mResponseListener reads a "type"
        // entry from the map it receives to choose its follow-up.
        object.put("type", type);

        MessageHandler.getInstance().submit(object, params);
    }


    /**
     * all true calls BASE_URL3, the first buy-again call from the button. all false calls
     * BASE_URL4, the retry after the user accepts the stock-shortage dialog. Only order_sn and the
     * member id are sent.
     */
    private void httpRequestAgain(Order order, boolean all) {

        Map<String, Object> params = new HashMap<>();
        Map<String, Object> object = new HashMap<>();

        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_sn", order.getOrder_sn());

        object.put("listener", mAgainListener);
        object.put("context", mContext);

        if (all) {

            object.put("url", BASE_URL3);
        } else {

            object.put("url", BASE_URL4);
        }
        MessageHandler.getInstance().submit(object, params);
    }


    /**
     * Maps the numeric order status to its display label. Codes 0 to 6 and 60 have their own
     * labels; any other value, for example 7, falls to the closed label "已关闭".
     */
    private String getStatus(int type) {

        String status;

        switch (type) {

            case 0:
                status = "已取消";
                break;

            case 1:
                status = "待付款";
                break;

            case 2:
                status = "待发货";
                break;

            case 3:
                status = "待收货";
                break;

            case 4:
                status = "待评价";
                break;

            case 5:
                status = "已完成";
                break;

            case 6:
                status = "待商家审核";
                break;

            case 60:
                status = "金额不一致";
                break;

            default:
                status = "已关闭";
                break;
        }

        return status;
    }

    /**
     * Shows the action buttons for one row by status, then attaches click handlers. Every case
     * sets all nine buttons, so the row's button set depends only on the status passed in.
     */
    private void setButton(final ViewHolder holder, int status, final Order item, final int position) {

        switch (status) {

            case 0: // 已取消

                holder.setVisible(R.id.tv_again, View.GONE);
                holder.setVisible(R.id.tv_order_delete, View.VISIBLE);
                holder.setVisible(R.id.tv_logistics, View.GONE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.GONE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                break;

            case 1: // 待付款

                holder.setVisible(R.id.tv_again, View.GONE);
                holder.setVisible(R.id.tv_order_delete, View.GONE);
                holder.setVisible(R.id.tv_logistics, View.GONE);
                holder.setVisible(R.id.tv_order_cancel, View.VISIBLE);
                holder.setVisible(R.id.tv_pay, View.VISIBLE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.GONE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                // The pay and cancel handlers are attached only for status 1, the only status in
                // which those buttons are shown.
                holder.setOnClickListener(R.id.tv_pay, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(mContext, PaymentActivity.class);
                        intent.putExtra("extra", item.getOrder_sn());
                        mContext.startActivity(intent);
                    }
                });

                // 取消订单
                holder.setOnClickListener(R.id.tv_order_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // 取消购买原因
                        new OrderCancelDialog(mContext, new DialogListener() {
                            @Override
                            public void returnActivity(Object data) {

                                // The cancel dialog's result is sent as the reason text. No
                                // boolean check is made, so any call of this listener issues the
                                // cancel request.
                                httpRequest(item, "cancel", position, data.toString());

                            }
                        });

                    }
                });

                break;

            case 2: // 待发货

                holder.setVisible(R.id.tv_again, View.VISIBLE);
                holder.setVisible(R.id.tv_order_delete, View.GONE);
                holder.setVisible(R.id.tv_logistics, View.GONE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.VISIBLE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                break;

            case 3: // 待收货

                holder.setVisible(R.id.tv_again, View.VISIBLE);
                holder.setVisible(R.id.tv_order_delete, View.GONE);
                holder.setVisible(R.id.tv_logistics, View.VISIBLE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.VISIBLE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.VISIBLE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                holder.setOnClickListener(R.id.tv_order_delivery, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new DialogStyle1(mContext, "是否确认收货？", new DialogListener() {
                            @Override
                            public void returnActivity(Object data) {

                                // Only a true answer to the delivery confirmation sends the
                                // request. Its success moves the list to the wait-comment tab in
                                // mResponseListener.
                                if ((boolean) data) {

                                    httpRequest(item, "delivery", position, null);
                                }
                            }
                        });
                    }
                });


                break;

            case 4: // 待评价

                holder.setVisible(R.id.tv_again, View.VISIBLE);
                holder.setVisible(R.id.tv_order_delete, View.GONE);
                holder.setVisible(R.id.tv_logistics, View.VISIBLE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.VISIBLE);
                holder.setVisible(R.id.tv_order_refund, View.GONE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                break;

            case 5: // 已完成

                holder.setVisible(R.id.tv_again, View.VISIBLE);
                holder.setVisible(R.id.tv_order_delete, View.VISIBLE);
                holder.setVisible(R.id.tv_logistics, View.VISIBLE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.GONE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                break;

            case 6: // 待商家审核

                holder.setVisible(R.id.tv_again, View.GONE);
                holder.setVisible(R.id.tv_order_delete, View.GONE);
                holder.setVisible(R.id.tv_logistics, View.VISIBLE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.GONE);
                holder.setVisible(R.id.tv_order_refund_result, View.VISIBLE);

                break;

            // Covers 60 and every unknown status: all buttons are hidden.
            default: // 金额不一致、已关闭等: 无按钮

                holder.setVisible(R.id.tv_again, View.GONE);
                holder.setVisible(R.id.tv_order_delete, View.GONE);
                holder.setVisible(R.id.tv_logistics, View.GONE);
                holder.setVisible(R.id.tv_order_cancel, View.GONE);
                holder.setVisible(R.id.tv_pay, View.GONE);
                holder.setVisible(R.id.tv_order_delivery, View.GONE);
                holder.setVisible(R.id.tv_order_comment, View.GONE);
                holder.setVisible(R.id.tv_order_refund, View.GONE);
                holder.setVisible(R.id.tv_order_refund_result, View.GONE);

                break;

        }

        // 物流信息
        holder.setOnClickListener(R.id.tv_logistics, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mContext, LogisticsActivity.class);
                intent.putExtra("extra", item.getOrder_sn());
                mContext.startActivity(intent);

            }
        });

        // 退款申请
        holder.setOnClickListener(R.id.tv_order_refund, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mContext, RefundActivity.class);
                // The whole Order is put in the intent, not just its order_sn as for logistics.
                intent.putExtra("extra", item);
                startActivityForResult(intent, 0);

            }
        });

        // 退款详情
        holder.setOnClickListener(R.id.tv_order_refund_result, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mContext, RefundResultActivity.class);
                intent.putExtra("extra", item);
                mContext.startActivity(intent);

            }
        });

        // 评价
        holder.setOnClickListener(R.id.tv_order_comment, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mContext, CommentActivity.class);
                intent.putExtra("extra", item);
                startActivityForResult(intent, 0);

            }
        });

        //再次购买
        holder.setOnClickListener(R.id.tv_again, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Records the order first so that mAgainListener's stock dialog can resend it
                // later through httpRequestAgain.
                mOrder = item;

                httpRequestAgain(item, true);
            }
        });

    }
}
