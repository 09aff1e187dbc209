/*
 * Shows the full details of one shopping-card bill whose id arrives as the launch extra from
 * CardBillActivity. httpParamsInit posts that id with the stored member id to the detail endpoint.
 * httpResponseInit parses data.detail into a CardBill and fills the views that initUI looked up,
 * so initUI must have run before a response is handled. The order-details, source and description
 * sections are shown or hidden according to the bill's type and fields, and a barcode is drawn
 * from the order number. When the bill has goods, their names are listed in a ListView.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.vo.CardBill;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.zxing.utils.QRCodeUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：账户详细明细
 */
public class CardBillDetailsActivity extends BaseActivity {

    private CommonAdapter mListAdapter;
    private String mCardId;
    private LinearLayout ll_order_details;
    private ImageView iv_barcode;
    private ListView mListView;
    private RelativeLayout rl_form;
    private RelativeLayout rl_descr;
    private TextView tv_price;
    private TextView tv_type;
    private TextView tv_time;
    private TextView tv_order_sn;
    private TextView tv_form_type;
    private TextView tv_form_member;
    private TextView tv_descr;
    private TextView tv_barcode_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_card_bill_details,
                R.string.text_shopping_card_details);
    }

    @Override
    protected void initUI() {
        super.initUI();
        // This is the id CardBillActivity puts in the extra on a row click; httpParamsInit sends
        // it as the id parameter.
        mCardId = getIntent().getStringExtra("extra");
        ll_order_details = (LinearLayout) findViewById(R.id.ll_order_details);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_order_sn = (TextView) findViewById(R.id.tv_order_sn);
        tv_form_type = (TextView) findViewById(R.id.tv_form_type);
        tv_form_member = (TextView) findViewById(R.id.tv_form_member);
        tv_descr = (TextView) findViewById(R.id.tv_descr);
        tv_barcode_text = (TextView) findViewById(R.id.tv_barcode_text);
        rl_form = (RelativeLayout) findViewById(R.id.rl_form);
        rl_descr = (RelativeLayout) findViewById(R.id.rl_descr);
        iv_barcode = (ImageView) findViewById(R.id.iv_barcode);
    }

    /**
     * 抓取网络参数
     *
     * @param header  http请求头参数配置文件
     * @param extras  http传参
     */
    @Override
    protected void httpParamsInit(Map extras, Map header) {
        extras.put("id", mCardId);
        extras.put("mid", DataUtils.getInstance().loadPreferences("id"));

        header.put("url", BASE_URL);

        MessageHandler.getInstance().submit(header, extras);
    }

    private final String BASE_URL = "https://www.mall.example/Interfaces/My/shoppingCardDetail";

    @Override
    protected <T> void httpResponseInit(T obj) {
        // On a code other than 1, or on a JSONException, nothing is filled in beyond the printed
        // stack trace, so the views keep their layout defaults.
        Map map = (Map) obj;
        String json = map.get("json").toString();
        try {
            JSONObject object = new JSONObject(json);

            int code = object.getInt("code");
            if (code == 1) {

                json = object.getJSONObject("data").getString("detail");
                Gson gson = new Gson();
                CardBill bill = gson.fromJson(json, CardBill.class);

                // The amount gets a ¥ prefix, so 25.00 becomes ¥25.00. Green is applied only for
                // types 10 and 30; for other types the layout's color stays.
                tv_price.setText("¥" + bill.getOrder_amount());
                tv_type.setText(bill.getTypecn());
                if ("10".equals(bill.getType()) || "30".equals(bill.getType())) {
                    tv_price.setTextColor(getResources().getColor(R.color.text_color_green));
                }

                // The order-details block stays visible only for type 20; any other type,
                // including a missing type, hides it.
                if (!"20".equals(bill.getType())) {
                    ll_order_details.setVisibility(View.GONE);
                }

                tv_time.setText(bill.getPayment_time());
                tv_order_sn.setText(bill.getOrder_sn());
                tv_barcode_text.setText(bill.getOrder_sn());

                // The barcode encodes the same order number shown in the two text views above. It
                // is sized to the ImageView's measured width and height at the moment the response
                // is handled.
                iv_barcode.setImageBitmap(QRCodeUtil.creatBarcode(bill.getOrder_sn(),
                        iv_barcode.getMeasuredWidth(), iv_barcode.getMeasuredHeight()));

                // These two sections are only ever made visible here and never hidden, so when the
                // value is empty their visibility comes from the layout.
                if (!StringUtils.isEmpty(bill.getFrom())) {
                    rl_form.setVisibility(View.VISIBLE);
                    tv_form_type.setText(bill.getFrom());
                    tv_form_member.setText(bill.getMer_name());
                }

                if (!StringUtils.isEmpty(bill.getDescr())) {
                    rl_descr.setVisibility(View.VISIBLE);
                    tv_descr.setText(bill.getDescr());
                }

                // The ListView and its adapter are set up only when the bill has at least one
                // goods entry; with none, lv_listview gets no adapter.
                if (bill.getGoods() != null && bill.getGoods().size() > 0) {
                    mListView = (ListView) findViewById(R.id.lv_listview);
                    mListAdapter = new CommonAdapter<CardBill.Goods>(mContext,
                            bill.getGoods(), R.layout.item_simple_text_style3) {
                        @Override
                        public void convert(ViewHolder holder, CardBill.Goods item,
                                            int position) {
                            holder.setText(R.id.tv_name, item.getGoods_name());
                        }
                    };
                    mListView.setAdapter(mListAdapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
