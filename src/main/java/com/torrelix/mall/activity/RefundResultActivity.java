/*
 * Shows the after-sale progress of one refund request for the Order passed in the "extra" intent
 * extra, and lets the user edit or cancel it. initUI builds a timeline ListView with a status
 * header. httpParamsInit submits the afterSale query, and httpResponseInit parses the reply into
 * shop, status and countdown fields, refills the timeline and calls setStatusText to fill in the
 * header. When other_chose is "0", a Timer decrements mTime every second and signals mHandler,
 * which rewrites the countdown on the UI thread; onDestroy cancels that timer. Cancelling goes
 * through a confirmation dialog, then httpRequest and mResponseListener.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.vo.Refund;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundResultActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();
    private LinearLayout ll_refund_info;
    /**
     * Read from the intent in initUI and used by both requests. httpResponseInit overwrites its
     * status and proof images, and the edit button forwards it to RefundActivity.
     */
    private Order mOrder;
    private CommonAdapter mAdapter;
    /**
     * Replaced as a whole in httpResponseInit; the adapter's convert reads its size to decide
     * which connector lines to hide, so it must match the list passed to notifyData.
     */
    private List<Refund> mList;
    private ListView mListView;
    private View mHeadView;
    private TextView tv_apply;
    private TextView tv_cancel;
    private TextView tv_operate;
    private TextView tv_time;
    private TextView tv_3;
    private TextView tv_4;
    private ImageView iv_line_right2;
    private ImageView iv_line_left3;
    private ImageView iv_line_right3;
    private ImageView iv_line_left4;

    private String mShopAddress;
    private String mShopName;
    private String mShopPhone;
    private String mOtherChose;
    private String mStatus;
    private String mPhone;
    private String mServiceTime;
    /**
     * Seconds used by the countdown, loaded from end_time and decremented once per tick; mHandler
     * multiplies it by 1000 before formatting.
     */
    private long mTime;
    private Timer mTimer;

    private TextView tv_state3;
    private TextView tv_state4;
    private TextView tv_address;
    private TextView tv_phone;
    private TextView tv_name;
    private final String BASE_URL = "https://www.mall.example/Interfaces/Refund/afterSale";
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/Refund/cancleAfter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_listview_cover, R.string.text_refund_result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();

        // Callers must put an Order under "extra"; httpParamsInit and onClick dereference mOrder
        // without a null check.
        mOrder = (Order) getIntent().getSerializableExtra("extra");

        mList = new ArrayList<>();
        // Draws a vertical timeline: the first row gets a red dot, red text and no top connector,
        // and the last row has no bottom connector. With 3 entries, row 0 hides its top line, row
        // 1 shows both lines and row 2 hides its bottom line; a single entry shows a dot with no
        // lines.
        mAdapter = new CommonAdapter<Refund>(this, mList, R.layout.item_refund) {
            @Override
            public void convert(ViewHolder holder, Refund item, int position) {
                holder.setText(R.id.tv_state, item.getMessage());
                // add_time is parsed as a long, so a non-numeric value throws
                // NumberFormatException while the row is rendered.
                holder.setText(R.id.tv_time, TimeUtils.getStrTime2(Long.valueOf(item.getAdd_time())));
                // Positions count only adapter rows; the header added through addHeaderView is not
                // included, so 0 is the first Refund.
                if (position == 0) {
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
                    // Both branches set every attribute they touch, so a recycled row that was
                    // first before does not keep its red styling or hidden lines.
                    if (position == mList.size() - 1) {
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
        // Passing the ListView with attachToRoot false gives the header correct layout params
        // without adding it as a child. addHeaderView comes before setAdapter because older
        // Android versions reject headers added afterwards.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.layout_refund_head, mListView, false);
        mListView.addHeaderView(mHeadView);
        mListView.setAdapter(mAdapter);

        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        tv_operate = (TextView) findViewById(R.id.tv_operate);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        iv_line_right2 = (ImageView) findViewById(R.id.iv_line_right2);
        iv_line_left3 = (ImageView) findViewById(R.id.iv_line_left3);
        iv_line_right3 = (ImageView) findViewById(R.id.iv_line_right3);
        iv_line_left4 = (ImageView) findViewById(R.id.iv_line_left4);
        tv_state3 = (TextView) findViewById(R.id.tv_state3);
        tv_state4 = (TextView) findViewById(R.id.tv_state4);

        ll_refund_info = (LinearLayout) findViewById(R.id.ll_refund_info);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_name = (TextView) findViewById(R.id.tv_name);
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        // Uses the member id stored under "id" in preferences, the key that RegisterActivity
        // writes after a successful login or registration.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_sn", mOrder.getOrder_sn());

        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T t) {
        // The response is a Map whose "json" entry holds the raw body, the same shape that
        // mResponseListener receives.
        String json = ((Map) t).get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Any other code leaves the screen unchanged without a message. A missing key throws
            // JSONException, which is caught below after some fields may already be set, and
            // setStatusText is then not called.
            if (jsonObject.getInt("code") == 1) {
                JSONObject dataObject = jsonObject.getJSONObject("data");

                JSONObject addressObject = dataObject.getJSONObject("address");
                mShopAddress = addressObject.getString("shop_address");
                mShopPhone = addressObject.getString("shop_phone");
                mShopName = addressObject.getString("shop_name");

                JSONObject infoObject = dataObject.getJSONObject("info");
                mStatus = infoObject.getString("status");
                mOtherChose = infoObject.getString("other_chose");
                mServiceTime = dataObject.getString("service_time");
                mPhone = dataObject.getString("sysTel");
                // end_time is treated as a plain count of seconds that the timer counts down from.
                mTime = infoObject.getLong("end_time");

                mOrder.setStatus(infoObject.getString("order_status"));
                Gson gson = new Gson();
                String image = infoObject.getString("proof_image");
                // The string "0" means there are no proof images, and the order's existing list is
                // left untouched; anything else is parsed as a JSON array of strings.
                if (!image.equals("0")) {
                    List<String> proofImages = gson.fromJson(image, new TypeToken<List<String>>() {
                    }.getType());
                    mOrder.setProof_image(proofImages);
                }

                // Reassigning mList as well as passing it to notifyData keeps the size checks in
                // convert consistent with the rows on screen.
                mList = gson.fromJson(dataObject.getString("orderLog"), new TypeToken<List<Refund>>() {
                }.getType());
                mAdapter.notifyData(mList);

                // Must run after parsing, because it branches on mOtherChose and mStatus.
                setStatusText();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the header text and step highlighting from other_chose and then status; values
     * outside the branches below leave the layout's defaults.
     */
    private void setStatusText() {
        if (mOtherChose.equals("0")) {
            // Cancelling any earlier timer stops repeated responses from stacking timers, each of
            // which would also decrement mTime, making the countdown run twice as fast.
            if (mTimer != null) {
                mTimer.cancel();
            }
            // Counts down the seller's remaining handling time once per second
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTime--;
                    // The message value is only a trigger; mHandler reads mTime directly. Posting
                    // through the Handler moves the TextView update off the Timer thread and onto
                    // the main thread.
                    mHandler.sendEmptyMessage((int) mTime);
                }
            }, 0, 1000);

        } else if (mOtherChose.equals("1")) {
            // For other_chose "1", the header shows the declined text together with guidance on
            // resubmitting the application.
            tv_operate.setText("商家已拒绝");
            tv_time.setText("如果商家同意，请按照给出的退货地址退货。如果商家拒绝，您可以修改退款申请后再次发出，商家会重新处理。");

        } else if (mOtherChose.equals("2")) {
            // For other_chose "2", both the edit and cancel buttons are hidden, whatever the
            // status.
            tv_apply.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);

            if (mStatus.equals("4")) {
                tv_3.setBackgroundResource(R.drawable.sharp_circle_red_solid);
                tv_3.setTextColor(getResources().getColor(R.color.white));
                iv_line_right2.setImageResource(R.color.text_color_red);
                iv_line_left3.setImageResource(R.color.text_color_red);
                tv_operate.setText("商家已处理");
                tv_time.setText("商家已同意您的退款申请，请耐心等待...");
                tv_state3.setTextColor(getResources().getColor(R.color.text_color_red));

            } else if (mStatus.equals("3") || mStatus.equals("4")) {
                tv_3.setBackgroundResource(R.drawable.sharp_circle_red_solid);
                tv_3.setTextColor(getResources().getColor(R.color.white));
                iv_line_right2.setImageResource(R.color.text_color_red);
                iv_line_left3.setImageResource(R.color.text_color_red);
                tv_operate.setText("卖家已同意您的退款申请");
                tv_time.setText("请将货物寄回以下地址，卖家收到货物会及时与您联系并操作退款。");
                tv_state3.setTextColor(getResources().getColor(R.color.text_color_red));
                // The return-address block is made visible only in this branch; the other branches
                // leave it at its layout visibility.
                ll_refund_info.setVisibility(View.VISIBLE);
                tv_address.setText("退货地址：" + mShopAddress);
                tv_phone.setText("商家电话：" + mShopPhone);
                tv_name.setText("商家名称：" + mShopName);

            } else if (mStatus.equals("5")) {
                // Status "5" highlights both steps 3 and 4 and all four connector lines, and shows
                // the support phone and service hours from sysTel and service_time.
                tv_3.setBackgroundResource(R.drawable.sharp_circle_red_solid);
                tv_3.setTextColor(getResources().getColor(R.color.white));
                tv_4.setBackgroundResource(R.drawable.sharp_circle_red_solid);
                tv_4.setTextColor(getResources().getColor(R.color.white));
                tv_state3.setTextColor(getResources().getColor(R.color.text_color_red));
                tv_state4.setTextColor(getResources().getColor(R.color.text_color_red));

                iv_line_right2.setImageResource(R.color.text_color_red);
                iv_line_left3.setImageResource(R.color.text_color_red);
                iv_line_right3.setImageResource(R.color.text_color_red);
                iv_line_left4.setImageResource(R.color.text_color_red);
                tv_operate.setText("您的退款将在1-3个工作日内退回到您的支付账号，如有疑问，请联系优选商城客服");
                tv_time.setText("客服：" + mPhone + "\r\n（" + mServiceTime + "）");
            }
        }
    }

    /**
     * Sends the cancel request; unlike httpParamsInit it puts the context and mResponseListener
     * into the map, so the reply goes to that listener.
     */
    private void httpRequest() {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_sn", mOrder.getOrder_sn());

        map.put("url", BASE_URL2);
        map.put("context", this);
        map.put("listener", mResponseListener);

        MessageHandler.getInstance().submit(map, params);
    }

    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object result) {

            if (result != null) {
                String json = ((Map) result).get("json").toString();

                try {
                    JSONObject jsonObject = new JSONObject(json);

                    if (jsonObject.getInt("code") == 1) {

                        // The result is set before finish so that the calling activity receives
                        // RESULT_OK along with the original intent.
                        setResult(RESULT_OK, getIntent());
                        finish();

                        ToastUtils.getInstance().showToast(RefundResultActivity.this, jsonObject.getString("msg"),
                                Toast.LENGTH_SHORT);
                    } else {
                        // On a non-success code the activity stays open and only the server's msg
                        // is shown.
                        ToastUtils.getInstance().showToast(RefundResultActivity.this, jsonObject.getString("msg"),
                                Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply:
                // Reopens the refund form in edit mode with the same Order, including any proof
                // images loaded from the last response.
                Intent intent = new Intent(this, RefundActivity.class);
                intent.putExtra("extra", mOrder);
                intent.putExtra("edit", true);
                startActivity(intent);
                break;
            case R.id.tv_cancel:
                new DialogStyle1(this, "确定取消该退款申请?", new DialogListener() {
                    @Override
                    public void returnActivity(Object result) {
                        // The dialog reports a Boolean; only true sends the cancel request.
                        boolean b = (Boolean) result;
                        if (b) {
                            httpRequest();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Created during field initialisation, so handleMessage runs on the main thread. With mTime
     * 3600, TimeUtils.getDifference receives 3600000.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tv_time.setText("若商家在" + TimeUtils.getDifference(mTime * 1000) + "内未处理，将自动同意");
        }
    };

    @Override
    public void exit() {
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing OrderRefundActivity by clearing the
        // activities above it, instead of stacking a new copy on top of this screen.
        Intent intent = new Intent(this, OrderRefundActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
