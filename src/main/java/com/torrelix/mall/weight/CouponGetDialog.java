/*
 * Shows a full-width list of coupons the user can claim, each with its value, spending threshold,
 * name, description and remaining stock. Each row's ll_apply view carries a tag for its state: 0
 * means claimable, 1 already claimed and 2 out of stock. The click handler reads this tag to
 * either send a claim request or show a toast. Claims go through MessageHandler with
 * mResponseListener. On success the row at mLastIndex is marked claimed with the count the server
 * returns, and the list is redrawn.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.CouponGet;
import com.torrelix.mall.vo.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券领取对话框
 */

public class CouponGetDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    private List<CouponGet> mList;
    private DialogListener mDialogListener;
    private ImageView iv_close;
    private CommonAdapter mListAdapter;
    private ListView mListView;
    /**
     * This is the row of the most recent claim request, which the response callback updates. Only
     * one index is kept.
     */
    private int mLastIndex = 0;
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/My/receiveCoupon";

    public CouponGetDialog(Context context, List<CouponGet> list, DialogListener dialogListener) {
        super(context, R.style.Transparent);
        mContext = context;
        mList = list;
        mDialogListener = dialogListener;
        setContentView(R.layout.dialog_coupon_get);
        show();
        initUI();
    }

    private void initUI() {
        Window window = getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.PopupUp);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListAdapter = new CommonAdapter<CouponGet>(mContext,mList,R.layout.item_coupon_get) {
            @Override
            public void convert(ViewHolder holder, CouponGet item, final int position) {
                // The image address is a fixed prefix followed by the coupon's image file name.
                holder.setImageByUrl(R.id.iv_image,"https://cdn.mall.example/uploads/coupon/" + item.getCoupon_img());
                holder.setText(R.id.tv_value,"¥" + item.getValue());
                holder.setText(R.id.tv_quota,"满" + item.getQuota() + "元可用");
                holder.setText(R.id.tv_name,item.getNames());
                holder.setText(R.id.tv_description,item.getDescription());
                holder.setText(R.id.tv_left,"剩余" + item.getSurplus() + "张");
                LinearLayout ll_apply = (LinearLayout) holder.getView(R.id.ll_apply);

                // An is_use of "1" means already claimed: the stock and the claim button are
                // hidden and the cover is shown. Otherwise a stock of 0 or less gives tag 2, and
                // anything else gives tag 0 with the claim button.
                if(item.getIs_use().equals("1")){
                    holder.setVisible(R.id.tv_left,View.GONE);
                    holder.setVisible(R.id.ll_cover,View.VISIBLE);
                    holder.setVisible(R.id.tv_apply,View.GONE);
                    ll_apply.setTag(1);
                }else{
                    if(item.getSurplus() <= 0){
                        holder.setVisible(R.id.tv_left,View.VISIBLE);
                        holder.setVisible(R.id.ll_cover,View.GONE);
                        holder.setVisible(R.id.tv_apply,View.GONE);
                        ll_apply.setTag(2);
                    }else{
                        holder.setVisible(R.id.tv_left,View.VISIBLE);
                        holder.setVisible(R.id.ll_cover,View.GONE);
                        holder.setVisible(R.id.tv_apply,View.VISIBLE);
                        holder.setText(R.id.tv_apply,"立即领取");
                        ll_apply.setTag(0);
                    }
                }

                // The cover image depends on stock alone, whatever the claim state.
                if(item.getSurplus() <= 0){
                    holder.setImageResource(R.id.iv_cover,R.drawable.coupon_whitout);
                }else{
                    holder.setImageResource(R.id.iv_cover,R.drawable.coupon_took);
                }

                holder.setOnClickListener(R.id.ll_apply, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is set each time the row is bound, so it reflects the item's
                        // state at the last redraw.
                        int tag = (Integer) view.getTag();
                        if(tag == 0){
                            // The captured row position selects the coupon id, and mLastIndex is
                            // set so the response knows which row to update.
                            httpRequest(mList.get(position).getId());
                            mLastIndex = position;
                        }else if(tag == 1){
                            ToastUtils.getInstance().showToast(mContext,"你已领取过该优惠券了",Toast.LENGTH_SHORT);
                        }else if(tag == 2){
                            ToastUtils.getInstance().showToast(mContext,"该优惠券已领完",Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        };
        mListView.setAdapter(mListAdapter);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                dismiss();
                break;
        }
    }

    private void httpRequest(String id){
        //如果未登录
        if(TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))){
            Intent intent = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(intent);
        }else{
            //设置头部
            Map<String,Object> params = new HashMap<String,Object>();
            //设置消息体
            Map<String,Object> map = new HashMap<String,Object>();
            // params carries the member id under "mid" and the coupon id under "id". map carries
            // the listener, the context and the endpoint for MessageHandler.
            params.put("mid",DataUtils.getInstance().loadPreferences("id"));
            params.put("id",id);
            map.put("listener",mResponseListener);
            map.put("context",mContext);
            map.put("url",BASE_URL2);
            MessageHandler.getInstance().submit(map,params);
        }
    }

    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            // The response is a map whose "json" entry holds the reply text. The server's "msg" is
            // shown as a toast whatever the code.
            if(response != null){
                Map<String,Object> map = (Map<String,Object>) response;
                String json = map.get("json").toString();
                try {
                    JSONObject jsonStr = new JSONObject(json);
                    ToastUtils.getInstance().showToast(mContext,jsonStr.getString("msg"),Toast.LENGTH_SHORT);
                    // A code of 1 means success. data.surplus becomes the row's stock and is_use
                    // becomes "1", so the redrawn row binds with tag 1. For example, claiming from
                    // a stock of 5 with the server returning 4 shows the cover and hides the
                    // button.
                    if(jsonStr.getInt("code") == 1){
                        JSONObject jsonData = jsonStr.getJSONObject("data");
                        int surplus = jsonData.getInt("surplus");
                        mList.get(mLastIndex).setIs_use("1");
                        mList.get(mLastIndex).setSurplus(surplus);
                        mListAdapter.notifyData(mList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
