/*
 * Shows the member's saved delivery addresses and lets each one be made default, deleted, edited
 * or added; when opened with a non-zero "extra" it instead lets the user pick one and returns it
 * to the caller. BaseActivity's onCreate calls initUI, which builds the list adapter, and then
 * sends the first request. httpParamsInit adds the member id and the list URL and submits the
 * request, and httpResponseInit parses the reply into mList. Default and delete actions send their
 * own requests through MessageHandler, update mList in place and refresh the adapter. mChange and
 * mDelete record what deletes did, so exit can report a replacement address id.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Address;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.DialogStyle1;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 地址
 */

public class AddressActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private ListView mListView;
    private TextView tv_apply;

    /**
     * Backing list for the adapter. httpResponseInit replaces it with a freshly parsed list, and
     * the adapter callbacks read this field rather than a captured copy, so they see the
     * replacement.
     */
    private List<Address> mList;
    private CommonAdapter mListAdapter;

    /**
     * Set when a deleted address was the default. It stays true afterwards, so exit returns the
     * first remaining id (or "0"), and each later successful delete also promotes the new first
     * entry.
     */
    private boolean mChange = false;
    /**
     * Set when a deleted non-default address had the id the caller passed as "addressId". exit
     * then returns the id of the remaining entry that is marked default.
     */
    private boolean mDelete = false;

    /**
     * Non-zero means picking mode: checkboxes are hidden, a label marks the default entry, tapping
     * an item returns its id, and onInit forwards results instead of reloading.
     */
    private int mDefault = 0;
    private String mAddressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_address, R.string.text_address);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mContext = this;
        // Read before the adapter is built, because convert and the item click listener branch on
        // it.
        mDefault = getIntent().getIntExtra("extra",0);
        mAddressId = getIntent().getStringExtra("addressId");
        mList = new ArrayList<>();

        mListView = (ListView) findViewById(R.id.lv_listview);
        mListAdapter = new CommonAdapter<Address>(this, mList, R.layout.item_address) {

            @Override
            public void convert(ViewHolder holder, final Address item, final int position) {
                holder.setText(R.id.tv_name,item.getTruename());
                holder.setText(R.id.tv_phone,item.getPhone());
                holder.setText(R.id.tv_address,item.getArea_info()+" "+item.getAddress());

                final CheckBox cb = (CheckBox) holder.getView(R.id.cb_default);
                if(mDefault != 0){
                    holder.setVisible(R.id.cb_default,View.GONE);
                    if(item.getIs_default().equals("1")){
                        holder.setVisible(R.id.tv_default,View.VISIBLE);
                    }else{
                        holder.setVisible(R.id.tv_default,View.GONE);
                    }
                }

                // The checkbox state is set on every bind, so a reused row does not carry over
                // another item's state.
                if(mList.get(position).getIs_default().equals("1")){
                    cb.setChecked(true);
                }else{
                    cb.setChecked(false);
                }

                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks only the tapped entry as default in the local list, then tells the
                        // server. For example, tapping row 2 of 4 gives is_default
                        // "0","0","1","0". mDefaultListener does nothing with the reply.
                        for(int i=0;i<mList.size();i++){
                            if(i==position){
                                mList.get(i).setIs_default("1");
                            }else{
                                mList.get(i).setIs_default("0");
                            }
                        }
                        httpRequestDefault(mList.get(position).getId());
                        mListAdapter.notifyData(mList);
                        // Re-checks the box, because tapping the current default would otherwise
                        // toggle it off.
                        cb.setChecked(true);
                    }
                });

                holder.setOnClickListener(R.id.tv_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog reports the user's choice through returnActivity, and only a
                        // Boolean true sends the delete request.
                        new DialogStyle1(mContext, "确定删除该地址?", new DialogListener() {
                            @Override
                            public void returnActivity(Object object) {
                                if (object.equals(true)) {
                                    httpRequestDelete(item.getId(), item);
                                }
                            }
                        });
                    }
                });

                holder.setOnClickListener(R.id.tv_modify, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,AddAddressActivity.class);
                        intent.putExtra("type","edit");
                        // The Address object itself goes in the intent, so it must be Serializable
                        // or Parcelable. The edit screen's RESULT_OK comes back through
                        // BaseActivity to onInit.
                        intent.putExtra("address",mList.get(position));
                        startActivityForResult(intent,0);
                    }
                });
            }
        };
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mDefault == 0){
                    Intent intent = new Intent(mContext,AddAddressActivity.class);
                    intent.putExtra("type","edit");
                    intent.putExtra("address",mList.get(position));
                    startActivityForResult(intent,0);
                }else{
                    // Reuses the launching intent, replacing the int "extra" with the chosen
                    // address id string, and hands it back as the result.
                    Intent intent = getIntent();
                    intent.putExtra("extra",mList.get(position).getId());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
        mListView.setAdapter(mListAdapter);

        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
    }

    @Override
    public void exit() {
        Intent intent;
        // This override decides the result returned to the caller. After the default address was
        // deleted, it returns the first remaining id, or "0" when the list is empty.
        if(mChange){
            intent = getIntent();
            if(mList.size() > 0){
                intent.putExtra("extra",mList.get(0).getId());
            }else{
                intent.putExtra("extra","0");
            }
            setResult(RESULT_OK,intent);
        }
        // Runs after the block above, so when both flags are set, a remaining default entry's id
        // overwrites the value. If no entry is marked default, this block sets no result.
        if(mDelete){
            intent = getIntent();
            for(Address address : mList){
                if(address.getIs_default().equals("1")){
                    intent.putExtra("extra",address.getId());
                    setResult(RESULT_OK,intent);
                }
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id){
            case R.id.tv_apply:
                intent.setClass(mContext, AddAddressActivity.class);
                intent.putExtra("type","add");
                startActivityForResult(intent,0);
                break;
        }
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        final String BASE_URL = "https://www.shop.example/Interfaces/My/Address";

        // Called from BaseActivity.httpRequestInit, whose control map already holds mInitListener
        // and the context, so the reply reaches httpResponseInit through that listener.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        map.put("url",BASE_URL);

        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T t) {
        // The "json" entry holds a JSON array of addresses. Gson maps it to List<Address> through
        // the TypeToken, which preserves the generic element type.
        String json = ((Map) t).get("json").toString();
        mList = getList(json);

        mListAdapter.notifyData(mList);
    }

    private List<Address> getList(Object o){
        Gson gson = new Gson();
        Type type = new TypeToken<List<Address>>() {}.getType();
        return gson.fromJson(o.toString(),type);
    }

    private void httpRequestDefault(String id){
        final String BASE_URL = "https://www.shop.example/Interfaces/My/DefAddress";

        Map<String,Object> params = new HashMap<>();
        Map<String,Object> map = new HashMap<>();

        params.put("mid",DataUtils.getInstance().loadPreferences("id"));
        params.put("id",id);
        map.put("url",BASE_URL);
        map.put("context",mContext);
        map.put("listener", mDefaultListener);

        MessageHandler.getInstance().submit(map,params);
    }

    /**
     * Receives the set-default reply and ignores it.
     */
    ResponseListener mDefaultListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {

        }
    };

    private void httpRequestDelete(String id,Address address){
        final String BASE_URL = "https://www.shop.example/Interfaces/My/DeleteAddress";

        Map<String,Object> params = new HashMap<>();
        Map<String,Object> map = new HashMap<>();

        params.put("mid",DataUtils.getInstance().loadPreferences("id"));
        params.put("id",id);
        map.put("url",BASE_URL);
        map.put("context",mContext);
        map.put("listener", mDeleteListener);
        // The Address travels in the control map so that mDeleteListener can read it back from the
        // response map.
        map.put("address",address);

        MessageHandler.getInstance().submit(map,params);
    }

    ResponseListener mDeleteListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            // A null response changes nothing, and a "data" value other than 1 shows the busy
            // toast. A missing or non-integer "data" raises JSONException, which is only printed.
            if(response != null){
                Map<String,Object> map = (Map<String, Object>) response;
                String json = map.get("json").toString();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int data = jsonObject.getInt("data");

                    if(data == 1){
                        int position = mList.indexOf(map.get("address")); // 之前的删除可能已移动了下标
                        // The default check comes first, so deleting the default never sets
                        // mDelete, even when its id matches addressId.
                        if(mList.get(position).getIs_default().equals("1")){
                            mChange = true;
                        }else if(mList.get(position).getId().equals(mAddressId)){
                            mDelete = true;
                        }
                        mList.remove(position);
                        // Example: deleting the default from [A(default), B, C] leaves [B, C], and
                        // B is then marked default both locally and on the server.
                        if(mChange && mList.size()>0){
                            mList.get(0).setIs_default("1");
                            httpRequestDefault(mList.get(0).getId());
                        }
                        mListAdapter.notifyData(mList);
                    }else{
                        ToastUtils.getInstance().showToast(mContext,"服务器繁忙，请稍候重试！",Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onInit(Intent intent) {
        // Reached after onNewIntent or a RESULT_OK result, such as from AddAddressActivity. In
        // management mode the list is reloaded. In picking mode the returned intent becomes this
        // screen's result and the screen closes.
        if(mDefault == 0){
            httpRequestInit();
        }else{
            setResult(RESULT_OK,intent);
            finish();
        }
    }
}
