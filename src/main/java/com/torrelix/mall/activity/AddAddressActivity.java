/*
 * Adds or edits a shipping address, with the mode given by the "type" intent extra. In edit mode
 * the Address from the "address" extra pre-fills the form; the area row opens a DistrictDialog
 * whose callback writes the chosen province, city and district ids into mAddress. The apply button
 * validates the fields, and httpRequest posts them to the add or edit endpoint through
 * MessageHandler, with mResponseListener handling the reply. On success the new address id is
 * returned to the caller as a result and the screen closes.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.IDCardUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Address;
import com.torrelix.mall.vo.City;
import com.torrelix.mall.vo.District;
import com.torrelix.mall.vo.Province;
import com.torrelix.mall.weight.DistrictDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 添加收获地址
 */
public class AddAddressActivity extends BaseActivity implements OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private final String BASE_URL = "https://www.shop.example/Interfaces/My/AddAddress";
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/My/EditAddress";
    private final String BASE_URL3 = "https://www.shop.example/Interfaces/District/get_list";

    private Context mContext;

    /**
     * Either "add" or "edit": initUI pre-fills only for "edit", and httpRequest uses the add URL
     * only for "add", so any other value is sent to the edit endpoint.
     */
    private String mType;

    private Province mProvince;
    private City mCity;
    private District mDistrict;

    /**
     * Holds the ids sent to the server; in edit mode it comes from the intent, otherwise the
     * district callback creates it on the first pick.
     */
    private Address mAddress;

    private TextView tv_location;
    private EditText et_name;
    private EditText et_phone;
    private EditText et_id_card;
    private EditText et_address;
    private TextView tv_area;
    private TextView tv_apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_add_address, R.string.text_add_address);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mContext = this;

        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_id_card = (EditText) findViewById(R.id.et_id_card);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_area.setOnClickListener(this);
        tv_location = (TextView) findViewById(R.id.tv_location);
        et_address = (EditText) findViewById(R.id.et_address);
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);

        mType = super.getIntent().getStringExtra("type");

        if (mType.equals("edit")) {
            mAddress = (Address) super.getIntent().getSerializableExtra("address");

            TextView tv_title = (TextView) findViewById(R.id.tv_title);

            tv_title.setText("修改地址");

            et_name.setText(mAddress.getTruename());
            et_phone.setText(mAddress.getPhone());
            tv_area.setText(mAddress.getArea_info());
            et_address.setText(mAddress.getAddress());

            et_id_card.setText(mAddress.getId_code());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_area:
                // The ids default to "0" when no address exists yet; after a pick, reopening the
                // dialog passes the chosen ids back in.
                String province = "0";
                String city = "0";
                String district = "0";
                Map<String, Object> params = new HashMap<>();

                if (mAddress != null) {
                    province = mAddress.getProvince_id();
                    city = mAddress.getCity_id();
                    district = mAddress.getArea_id();
                }

                params.put("province", province);
                params.put("city", city);
                params.put("district", district);
                // 地区选择菜单
                new DistrictDialog(mContext, params,
                        new DialogListener() {
                            @Override
                            public void returnActivity(Object obj) {
                                // Created lazily so add mode has somewhere to store ids; in edit
                                // mode the existing address is updated in place, so its id
                                // survives for the edit request.
                                if (mAddress == null) {
                                    mAddress = new Address();
                                }

                                Map map = (Map) obj;
                                mProvince = (Province) map.get("province");
                                mAddress.setProvince_id(mProvince.getId());
                                mCity = (City) map.get("city");
                                mAddress.setCity_id(mCity.getId());
                                mDistrict = (District) map.get("district");
                                mAddress.setArea_id(mDistrict.getId());

                                // The area row shows the three names joined by commas, e.g. names
                                // A, B and C give "A,B,C".
                                tv_area.setText(mProvince.getName() + "," + mCity.getName() + "," + mDistrict.getName());
                            }
                        });
                break;
            case R.id.tv_apply:
                String name = et_name.getText().toString();
                String phone = et_phone.getText().toString();
                String location = tv_area.getText().toString();
                String address = et_address.getText().toString();
                String idCard = et_id_card.getText().toString();
                // Checks run in a fixed order and only the first failure is shown: emptiness of
                // name, phone, area, address and ID card, then ID card format, then phone format.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写真实姓名！", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(phone)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写手机号码！", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(location)) {
                    ToastUtils.getInstance().showToast(mContext, "请选择地区！", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(address)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写详细地址！", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(idCard)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写与真实姓名相符的身份证号码！", Toast.LENGTH_SHORT);
                } else if (!IDCardUtils.isIdcard(idCard)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写正确的身份证号码！", Toast.LENGTH_SHORT);
                } else if (!StringUtils.isPhoneNum(phone)) {
                    ToastUtils.getInstance().showToast(mContext, "请填写正确的手机号码！", Toast.LENGTH_SHORT);
                } else {
                    // httpRequest reads the region ids from mAddress, which in add mode only the
                    // district callback creates.
                    httpRequest(name, phone, address, idCard);
                }
                break;
        }
    }

    private void httpRequest(String name, String phone, String address, String idCard) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("listener", mResponseListener);
        map.put("context", mContext);

        // The member id comes from stored preferences under the "id" key.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("truename", name);
        params.put("id_code", idCard);
        params.put("telephone", phone);

        params.put("province_id", mAddress.getProvince_id());
        params.put("city_id", mAddress.getCity_id());
        params.put("area_id", mAddress.getArea_id());
        params.put("address", address);

        if (mType.equals("add")) {
            map.put("url", BASE_URL);
        } else {
            map.put("url", BASE_URL2);
            // Edits also send the existing address id; adds leave it out.
            params.put("id", mAddress.getId());
        }

        MessageHandler.getInstance().submit(map, params);
    }

    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object obj) {
            // A null response is ignored, leaving the form open without a message.
            if (obj != null) {
                Map map = (Map) obj;

                String json = map.get("json").toString();

                try {
                    JSONObject jo = new JSONObject(json);

                    int code = jo.getInt("code");
                    if (code == 1) {
                        // The launching intent is reused to carry the server's address_id back to
                        // the caller under "extra" with RESULT_OK.
                        Intent intent = getIntent();
                        intent.putExtra("extra", jo.getString("address_id"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Any code other than 1 shows a generic busy message and keeps the form
                        // open so the user can retry.
                        ToastUtils.getInstance().showToast(mContext, "服务器繁忙，请稍候重试！", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON is only logged; the form stays open.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Requests the district list for a level and parent id from the district endpoint, with
     * replies sent to mAreaResponseListener.
     */
    private void httpRequestArea(String level, String upid) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("listener", mAreaResponseListener);
        map.put("context", mContext);
        map.put("url", BASE_URL3);

        params.put("level", level);
        params.put("upid", upid);

        MessageHandler.getInstance().submit(map, params);
    }

    ResponseListener mAreaResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object obj) {
        }
    };

}
