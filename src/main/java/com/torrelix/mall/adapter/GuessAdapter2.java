/*
 * Binds one row of a two-cell goods grid from the first one or two entries of a list, writing
 * straight into the given ViewHolder, and wires the row's click actions. The constructor does all
 * the binding. The left cell and the right cell run the same steps against ids ending in 1 and 2:
 * self-run badge, name, promotion tag, tax badge, image, price and sold-out mark. A cart click
 * checks the stored login and the stock, then calls httpRequest. That submits through
 * MessageHandler with mCartListener, which on success refreshes the main hint and reveals the
 * layout kept in the list view's tag.
 */
package com.torrelix.mall.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainProxyActivity;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuessAdapter2 {
    private final String TAG = getClass().getSimpleName();
    /**
     * Cart-add endpoint, sent as the "url" parameter by httpRequest.
     */
    private final String BASE_URL = "https://www.mall.example/Interfaces/Cart/cartAdd";
    /**
     * Used for toasts and cast to Activity to start screens, so it must be an Activity.
     */
    private Context mContext;
    /**
     * Only its tag is read, after a successful cart add; a LinearLayout stored there is made
     * visible.
     */
    private AbsListView mAbsListView;
    /**
     * Handles the cart-add reply. A null response is ignored, and nothing else is done when
     * parsing fails.
     */
    ResponseListener mCartListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            if (response != null) {
                // The response must be a Map whose "json" entry holds the server reply text.
                String json = ((Map) response).get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Only code 1 counts as success; any other code shows the server's "msg" text
                    // instead.
                    if (jsonObject.getInt("code") == 1) {
                        MainProxyActivity.getInstance().refreshHint();
                        ToastUtils.getInstance().showToast(mContext, "商品已加入购物车", Toast.LENGTH_LONG);
                        // 显示列表Tag中保存的布局
                        Object object = mAbsListView.getTag();
                        if (object != null && object instanceof LinearLayout) {
                            LinearLayout linear = (LinearLayout) object;
                            linear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks "code" (or "msg" on failure), is
                    // only printed here and the user sees no toast.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The list must hold at least one entry, or list.get(0) throws. Entries past the second are
     * never read. Everything is bound once, here, and the click listeners keep references to the
     * list and context.
     */
    public GuessAdapter2(Context context, AbsListView view, ViewHolder holder, final List<Goods> list) {
        mContext = context;
        mAbsListView = view;
        // 左边控件
        Goods goods = list.get(0);
        String name = goods.getName();
        // 自营
        if (goods.getIs_zy() == 1) {
            holder.setVisible(R.id.tv_self1, View.VISIBLE);
            holder.setText(R.id.tv_self1, "自营");
            // Html.fromHtml collapses plain spaces, so HTML names get nine &nbsp; entities and
            // plain names get nine spaces. Either way the name keeps nine leading blanks.
            if (name.contains("<font"))
                name = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + name;
            else
                name = "         " + name;
        } else {
            holder.setVisible(R.id.tv_self1, View.GONE);
        }
        // 重构<font>标签中的文本
        if (name.contains("<font"))
            holder.setText(R.id.tv_name1, Html.fromHtml(name));
        else
            holder.setText(R.id.tv_name1, name);

        // 促销
        String tag = goods.getPromotion_tab();
        if (!TextUtils.isEmpty(tag)) {
            holder.setVisible(R.id.tv_activity1, View.VISIBLE);
            holder.setText(R.id.tv_activity1, tag);
        } else
            holder.setVisible(R.id.tv_activity1, View.GONE);

        // 跨境标识
        String noTaxs = goods.getIs_ms();
        // For example, is_ms "1" shows the purple 完税 badge. An empty value hides the badge. Any
        // other non-empty value shows it without changing its text or background.
        if (!TextUtils.isEmpty(noTaxs)) {
            holder.setVisible(R.id.tv_bonded1, View.VISIBLE);
            if (noTaxs.equals("0")) {
                holder.setText(R.id.tv_bonded1, "保税");
                holder.setBackgroundResource(R.id.tv_bonded1, R.drawable.sharp_2dp_radius_blue_solid);
            } else if (noTaxs.equals("1")) {
                holder.setText(R.id.tv_bonded1, "完税");
                holder.setBackgroundResource(R.id.tv_bonded1, R.drawable.sharp_2dp_radius_purple_solid);
            } else if (noTaxs.equals("2")) {
                holder.setText(R.id.tv_bonded1, "免税");
                holder.setBackgroundResource(R.id.tv_bonded1, R.drawable.sharp_2dp_radius_green_solid);
            }
        } else
            holder.setVisible(R.id.tv_bonded1, View.GONE);
        // 优先使用id，为空时使用goods_id
        String tempId = list.get(0).getId();
        // For example, an empty id with goods_id "88" makes "88" the value used for both the cart
        // request and the detail screen.
        if (TextUtils.isEmpty(tempId))
            tempId = list.get(0).getGoods_id();
        // A final copy so both click listeners below can capture the chosen id.
        final String id = tempId;
        holder.setImageByUrl(R.id.iv_image1, "https://cdn.mall.example/uploads/goods/m/" + goods.getCover());
        holder.setText(R.id.tv_price1, "¥" + goods.getPrice());

        // 添加到购物车
        holder.setOnClickListener(R.id.iv_join_cart1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is judged only by a non-empty stored "id" preference. Without it, the
                // login screen opens with request code 0 and no cart request is sent.
                if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
                    // 如果没有登录，先跳到登录页
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 0);
                } else if (list.get(0).getStorage().equals("0")) {
                    ToastUtils.getInstance().showToast(mContext, "库存不足", Toast.LENGTH_SHORT);
                } else {
                    httpRequest(id);
                }
            }
        });

        // 是否售罄
        if (goods.getStorage().equals("0")) {
            holder.setVisible(R.id.iv_sell_out1, View.VISIBLE);
        } else {
            holder.setVisible(R.id.iv_sell_out1, View.GONE);
        }

        // 跳转到商品详情
        holder.setOnClickListener(R.id.ll_goods1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GoodsActivity.class);
                intent.putExtra("id", id);
                ((Activity) mContext).startActivityForResult(intent, 0);
            }
        });

        // 右边控件
        if (list.size() > 1) {
            holder.setVisible(R.id.ll_goods2, View.VISIBLE);
            Goods goods2 = list.get(1);
            // The name variable is reused. The right cell repeats the left cell's steps against
            // the suffix-2 ids.
            name = goods2.getName();
            // 自营
            if (goods2.getIs_zy() == 1) {
                holder.setVisible(R.id.tv_self2, View.VISIBLE);
                holder.setText(R.id.tv_self2, "自营");
                if (name.contains("<font"))
                    name = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + name;
                else
                    name = "         " + name;
            } else {
                holder.setVisible(R.id.tv_self2, View.GONE);
            }
            // 重构<font>标签中的文本
            if (name.contains("<font"))
                holder.setText(R.id.tv_name2, Html.fromHtml(name));
            else
                holder.setText(R.id.tv_name2, name);

            // 促销
            tag = goods2.getPromotion_tab();
            if (!TextUtils.isEmpty(tag)) {
                holder.setVisible(R.id.tv_activity2, View.VISIBLE);
                holder.setText(R.id.tv_activity2, tag);
            } else
                holder.setVisible(R.id.tv_activity2, View.GONE);

            // 跨境标识
            noTaxs = goods2.getIs_ms();
            if (!TextUtils.isEmpty(noTaxs)) {
                holder.setVisible(R.id.tv_bonded2, View.VISIBLE);
                if (noTaxs.equals("0")) {
                    holder.setText(R.id.tv_bonded2, "保税");
                    holder.setBackgroundResource(R.id.tv_bonded2, R.drawable.sharp_2dp_radius_blue_solid);
                } else if (noTaxs.equals("1")) {
                    holder.setText(R.id.tv_bonded2, "完税");
                    holder.setBackgroundResource(R.id.tv_bonded2, R.drawable.sharp_2dp_radius_purple_solid);
                } else if (noTaxs.equals("2")) {
                    holder.setText(R.id.tv_bonded2, "免税");
                    holder.setBackgroundResource(R.id.tv_bonded2, R.drawable.sharp_2dp_radius_green_solid);
                }
            } else
                holder.setVisible(R.id.tv_bonded2, View.GONE);
            // 优先使用id，为空时使用goods_id
            tempId = list.get(1).getId();
            if (TextUtils.isEmpty(tempId))
                tempId = list.get(1).getGoods_id();
            // A separate final id, so the right cell's listeners don't share the left cell's id.
            final String id2 = tempId;
            holder.setImageByUrl(R.id.iv_image2, "https://cdn.mall.example/uploads/goods/m/" + goods2.getCover());
            holder.setText(R.id.tv_price2, "¥" + goods2.getPrice());

            // 添加到购物车
            holder.setOnClickListener(R.id.iv_join_cart2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
                        // 如果没有登录，先跳到登录页
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        ((Activity) mContext).startActivityForResult(intent, 0);
                    } else if (list.get(1).getStorage().equals("0")) {
                        ToastUtils.getInstance().showToast(mContext, "库存不足", Toast.LENGTH_SHORT);
                    } else {
                        httpRequest(id2);
                    }
                }
            });

            // 是否售罄
            if (goods2.getStorage().equals("0")) {
                holder.setVisible(R.id.iv_sell_out2, View.VISIBLE);
            } else {
                holder.setVisible(R.id.iv_sell_out2, View.GONE);
            }

            // 跳转到商品详情
            holder.setOnClickListener(R.id.ll_goods2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, GoodsActivity.class);
                    intent.putExtra("id", id2);
                    ((Activity) mContext).startActivityForResult(intent, 0);
                }
            });
        } else {
            holder.setVisible(R.id.ll_goods2, View.INVISIBLE);
        }
    }

    /**
     * 添加购物车网络请求
     *
     * @param id 商品id
     */
    private void httpRequest(String id) {
        // Request body: the member id from preferences, the chosen goods id, and a quantity fixed
        // at "1".
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("mid", DataUtils.getInstance().loadPreferences("id"));
        dataMap.put("goods_id", id);
        dataMap.put("goods_num", "1");
        // The listener, context and url go in a separate map from the body. The reply is expected
        // back through mCartListener.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("listener", mCartListener);
        paramsMap.put("context", mContext);
        paramsMap.put("url", BASE_URL);
        MessageHandler.getInstance().submit(paramsMap, dataMap);
    }
}
