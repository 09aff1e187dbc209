/*
 * Lets the user recharge a shopping card by picking a fixed amount or typing one, choosing a
 * payment method, and paying. initUI builds the amount grid, and a grid tap stores the chosen
 * value in mAmount and moves the red highlight. onClick switches the payment checkboxes and mType
 * together and, on confirm, posts the order through MessageHandler. mResponseListener then reads
 * the order reply and either passes its data to the Alipay helper or turns it into a WeChat
 * PayReq, choosing by checkbox state. A wait dialog is created only for WeChat payments and is
 * dismissed on an error reply or a new intent.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.alipay.Alipay;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.CardRecharge;
import com.torrelix.mall.vo.Global;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.AmountDialog;
import com.torrelix.mall.weight.WxpayWaitDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物卡充值
 */
public class ShoppingRechargeActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener {

    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;

    private GridView gv_gridview;

    private List<CardRecharge> mList;
    private CommonAdapter mAdapter;

    private WxpayWaitDialog mDialog;

    /**
     * Position of the entry currently highlighted. It starts at 0, so the first tap clears the
     * flag on the first entry before marking the new one.
     */
    private int mLastIndex;

    /**
     * Amount sent as "amount". It stays 0 until a fixed entry is tapped or a custom value is
     * entered, and confirm is refused while it is 0 or less.
     */
    private int mAmount;

    /**
     * Recharge account taken from the launching intent's "extra" and sent unchanged as "account".
     */
    private String mAccount;

    private TextView tv_amount;

    private LinearLayout ll_alipay;//支付宝

    private LinearLayout ll_wxpay;//微信支付

    private CheckBox cb_alipay;

    private CheckBox cb_wxpay;

    /**
     * Sent as "type" and kept in step with the checkboxes by onClick. The reply handler picks the
     * payment path from the checkboxes instead.
     */
    private String mType = "alipay";//记录支付类型

    private TextView tv_apply;//确认充值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_shopping_recharge,
                R.string.text_recharge);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Closes the WeChat wait dialog when the activity receives a new intent, and clears the
        // field so a later reply does not dismiss it again.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext = this;
        mAccount = this.getIntent().getStringExtra("extra");
        // The list must exist before the adapter below is built from it.
        this.setList();
        tv_amount = (TextView) this.findViewById(R.id.tv_amount);
        tv_apply = (TextView) this.findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        ll_alipay = (LinearLayout) this.findViewById(R.id.ll_alipay);
        ll_alipay.setOnClickListener(this);
        ll_wxpay = (LinearLayout) this.findViewById(R.id.ll_wxpay);
        ll_wxpay.setOnClickListener(this);
        cb_alipay = (CheckBox) this.findViewById(R.id.cb_alipay);
        cb_wxpay = (CheckBox) this.findViewById(R.id.cb_wxpay);
        mAdapter = new CommonAdapter<CardRecharge>(this, mList,
                R.layout.item_simple_text_style1) {
            @Override
            public void convert(ViewHolder holder, CardRecharge item, int position) {
                holder.setText(R.id.tv_name, item.getName());
                // Only the selected entry is drawn red. Click flags are kept in mList rather than
                // in the GridView's own selection.
                if (item.isClick()) {
                    holder.setTextColorRes(R.id.tv_name, R.color.text_color_red);
                } else {
                    holder.setTextColorRes(R.id.tv_name, R.color.text_color_black);
                }
            }
        };
        gv_gridview = (GridView) this.findViewById(R.id.gv_gridview);
        gv_gridview.setAdapter(mAdapter);
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "其它金额" entry has money 0, so mAmount is reset to 0 here and stays 0 until
                // the dialog returns a value. Tapping "200元" instead sets 200 and shows "¥200".
                mAmount = mList.get(position).getMoney();
                if (mAmount > 0) {
                    //普通金额
                    tv_amount.setText("¥" + mList.get(position).getMoney());
                } else {
                    //其他金额
                    new AmountDialog(mContext, "请输入金额", new DialogListener() {
                        @Override
                        public void returnActivity(Object object) {
                            tv_amount.setText("¥" + object.toString());
                            // The dialog text becomes both the label and the amount, so the value
                            // is parsed as an integer.
                            mAmount = Integer.valueOf(object.toString());
                        }
                    });
                }
                // Un-highlights the previous entry before highlighting the new one, so at most one
                // entry is red. Tapping the same entry twice leaves it highlighted.
                mList.get(mLastIndex).setClick(false);
                mList.get(position).setClick(true);
                mLastIndex = position;
                mAdapter.notifyData(mList);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wxpay:
                mType = "wxpay";
                cb_alipay.setChecked(false);
                cb_wxpay.setChecked(true);
                break;
            case R.id.ll_alipay:
                mType = "alipay";
                cb_alipay.setChecked(true);
                cb_wxpay.setChecked(false);
                break;
            case R.id.tv_apply:
                // Blocks confirming with no amount, including picking "其它金额" without finishing the
                // dialog.
                if (mAmount <= 0) {
                    ToastUtils.getInstance().showToast(mContext, "请选择或输入充值金额", 0);
                    return;
                }
                // The wait dialog is only created for WeChat. For Alipay, mDialog stays as it was.
                if (cb_wxpay.isChecked()) {
                    mDialog = new WxpayWaitDialog(mContext);
                }
                this.httpRequest();
                break;
        }
    }

    /**
     * 数据请求
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/My/shoppingCardOrder";

    private void httpRequest() {
        Map<String, Object> params = new HashMap<String, Object>();
        // "mid" comes from the saved preference "id". All four values go into the request body via
        // MessageHandler, together with the listener, URL and context in the config map.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("account", mAccount);// 充值账号
        params.put("amount", mAmount);// 充值金额
        params.put("type", mType);// 充值方式
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("listener", mResponseListener);
        map.put("url", BASE_URL);
        map.put("context", this);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * 下单完成，发起支付
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object result) {
            if (result != null) {
                // The reply arrives as a map whose "json" entry holds the raw response text.
                String json = ((Map<String, String>) result).get("json")
                        .toString();
                JSONObject jsonObject;
                String payInfo = null;
                try {
                    jsonObject = new JSONObject(json);
                    // Success needs "code" to parse as the integer 1, because equals(1) compares
                    // with an Integer. A reply of {"code":1,"data":{...}} yields payInfo as the
                    // JSON text of "data". Any other code closes the wait dialog and shows "msg".
                    if (jsonObject.get("code").equals(1)) {
                        payInfo = jsonObject.get("data").toString();
                    } else {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), 0);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The payment path is chosen from the checkbox state at reply time. If neither box
                // is checked, nothing is launched.
                if (cb_alipay.isChecked()) {
                    //支付宝支付
                    Alipay.getInstance().pay((Activity) mContext, payInfo, null, 2);
                } else if (cb_wxpay.isChecked()) {
                    //微信支付
                    Global.getInstance().setPayType(2, null, mContext);
                    IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false);
                    PayReq req = new PayReq();
                    try {
                        // The order data is parsed a second time because the WeChat request needs
                        // its fields one by one. Each key must be present, or the JSONException
                        // below stops the request.
                        JSONObject json1 = new JSONObject(payInfo);
                        req.appId = json1.getString("appid");
                        req.partnerId = json1.getString("partnerid");
                        req.prepayId = json1.getString("prepayid");
                        req.nonceStr = json1.getString("noncestr");
                        req.timeStamp = json1.getString("timestamp");
                        req.packageValue = json1.getString("package");
                        req.sign = json1.getString("sign");
                        req.extData = "app data"; // optional
                        api.sendReq(req);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * 设置list
     */
    private void setList() {
        // Nine fixed entries. The last one uses money 0 as the marker that onItemClick treats as a
        // custom amount.
        mList = new ArrayList<CardRecharge>();
        CardRecharge recharge100 = new CardRecharge(100, "100元");
        mList.add(recharge100);
        CardRecharge recharge200 = new CardRecharge(200, "200元");
        mList.add(recharge200);
        CardRecharge recharge300 = new CardRecharge(300, "300元");
        mList.add(recharge300);
        CardRecharge recharge500 = new CardRecharge(500, "500元");
        mList.add(recharge500);
        CardRecharge recharge1000 = new CardRecharge(1000, "1000元");
        mList.add(recharge1000);
        CardRecharge recharge1500 = new CardRecharge(1500, "1500元");
        mList.add(recharge1500);
        CardRecharge recharge2000 = new CardRecharge(2000, "2000元");
        mList.add(recharge2000);
        CardRecharge recharge3000 = new CardRecharge(3000, "3000元");
        mList.add(recharge3000);
        CardRecharge otherRecharge = new CardRecharge(0, "其它金额");
        mList.add(otherRecharge);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch event delivered through this listener.
        return true;
    }

}
