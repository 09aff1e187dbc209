/*
 * Shows the shopping card of the member whose id is stored in preferences: balance, card number
 * and phone, plus links to the modify, recharge, password, bill and QR-code screens. onInit starts
 * the load through httpRequestInit, and httpParamsInit sends that member id. httpResponseInit
 * fills the labels from the first entry of the reply's "card" array and keeps its account number
 * in mAccount. Every linked screen receives mAccount as the "extra" intent extra.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**购物卡
 */
public class ShoppingCardActivity extends BaseActivity  implements View.OnClickListener{
    private TextView tv_money, tv_card_num, tv_phone, tv_recharge, tv_password, tv_modify, tv_bill, tv_qrcode;
    /**
     * Card account number, null until httpResponseInit has read a card. Clicks before that, or
     * when the reply has no card, pass null as "extra".
     */
    private String mAccount;
    
     // 接口地址
     private final String BASE_URL = "https://www.mall-api.example/Interfaces/My/myCard";
     
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_shopping_card, R.string.text_shopping_card);
    }
    
    @Override
    protected void onInit(Intent intent) {
        super.onInit(intent);
        httpRequestInit();
    }
    
    @Override
    protected void initUI() {
        super.initUI();
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_recharge.setOnClickListener(this);
        tv_password = (TextView) findViewById(R.id.tv_password);
        tv_password.setOnClickListener(this);
        tv_modify = (TextView) findViewById(R.id.tv_modify);
        tv_modify.setOnClickListener(this);
        tv_bill = (TextView) findViewById(R.id.tv_bill);
        tv_bill.setOnClickListener(this);
        tv_qrcode = (TextView) findViewById(R.id.tv_qrcode);
        tv_qrcode.setOnClickListener(this);
        
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_card_num = (TextView) findViewById(R.id.tv_card_num);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Intent intent = new Intent();
        // "extra" is set once here for every case, and the bill and QR-code cases put the same
        // value again.
        intent.putExtra("extra", mAccount);
        switch(id)
        {
            case R.id.tv_modify: // 修改
            {
                intent.setClass(this, ShoppingModifyActivity.class);
                intent.putExtra("type", "modify");
                // Only the modify screen is opened for a result, with request code 0, and it is
                // told "type" = "modify".
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.tv_recharge: // 充值
            {
                intent.setClass(this, ShoppingRechargeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_password: // 密码
            {
                intent.setClass(this, ShoppingPasswordActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_bill: // 账单
            {
                intent.setClass(this, CardBillActivity.class);
                intent.putExtra("extra", mAccount);
                startActivity(intent);
                break;
            }
            case R.id.tv_qrcode: // 二维码
            {
                intent.setClass(this, QRCodeActivity.class);
                intent.putExtra("extra", mAccount);
                startActivity(intent);
                break;
            }
        }
    }
    
    @Override
    protected void httpParamsInit(Map params, Map param) {
        // mid is read from stored preferences on each request rather than taken from the intent.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));

        param.put("url", BASE_URL);
        MessageHandler.getInstance().submit(param, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> void httpResponseInit(T object) {
        Map<String,String> map = (Map<String, String>) object;
        String json = map.get("json").toString();
        try
        {
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = jObject.getJSONArray("card");
            // Only the first card is shown, and an empty "card" array leaves the labels and
            // mAccount untouched. No "code" field is checked here, so a reply without a "card"
            // array ends in the JSONException branch and is only logged.
            if(jArray.length() > 0)
            {
                jObject = jArray.getJSONObject(0);
                mAccount = jObject.getString("account");
                tv_money.setText(jObject.getString("balance"));
                // Labels get a two-space lead and a prefix, so account "1234" shows as "  卡号:
                // 1234".
                tv_card_num.setText("  卡号: " + mAccount);
                tv_phone.setText("  手机: " + jObject.getString("phone"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
