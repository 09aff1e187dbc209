/*
 * Shows the member's followed goods in a grid, filtered by a three-way radio choice, and lets the
 * member unfollow an item. initUI wires the radio group, grid adapter, long-press dialog and
 * empty-state label. A radio change stores a type code in mType and calls httpRequestInit, and
 * httpParamsInit sends mType along with the member id. httpResponseInit replaces mList with the
 * parsed goods array, while httpRequestConcern and mConcernListener remove one entry after the
 * server answers code 2. mList and mType are the state these paths share.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcernGoodsFragment extends BaseFragment {

    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private View mView;
    private RadioGroup rg_index;
    private GridView mGridView;
    /**
     * Grid rows; each list response replaces this list and each confirmed unfollow removes one
     * entry from it.
     */
    private List<Goods> mList;
    private CommonAdapter mGridAdapter;
    /**
     * Filter code sent as "type". It starts at "0" and only the radio listener changes it.
     */
    private String mType = "0";
    private TextView tv_no_data;

    private final String BASE_URL = "https://www.shop-host.example/Interfaces/My/goodsFavorite";
    private final String BASE_URL2 = "https://www.shop-host.example/Interfaces/Goods/addFavorite";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before the super call, so both fields hold values during anything the base class
        // runs from that call.
        mContext = getActivity();
        mView = getView();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_concern_goods, container, false);
    }

    @Override
    protected void initUI() {
        mList = new ArrayList<>();
        rg_index = (RadioGroup)mView.findViewById(R.id.rg_index);
        rg_index.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mGridView = (GridView)mView.findViewById(R.id.gv_gridview);
        // The grid's adapter comes from GuessAdapter, built over the empty mList; later lists
        // reach it through notifyData.
        mGridAdapter = new GuessAdapter(mContext, mGridView, mList, R.layout.item_goods_style4)
                .getAdapter();
        mGridView.setAdapter(mGridAdapter);
        mGridView.setTag("mine");

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                // Only a true answer from the dialog sends the unfollow request for the pressed
                // cell.
                new DialogStyle1(mContext, "是否取消关注该商品?", new DialogListener() {

                    @Override
                    public void returnActivity(Object obj) {
                        boolean flag = (Boolean)obj;
                        if (flag) {
                            httpRequestConcern(position);
                        }
                    }
                });
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        tv_no_data = (TextView)mView.findViewById(R.id.tv_no_data);
    }

    RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked button to a type code, e.g. rb_has_goods gives "1". An unknown id
            // keeps the old code but still reloads.
            switch (checkedId) {
                case R.id.rb_default:
                    mType = "0";
                    break;
                case R.id.rb_has_goods:
                    mType = "1";
                    break;
                case R.id.rb_activity:
                    mType = "2";
                    break;
                default:
                    break;
            }
            // Reloads on every change; httpParamsInit reads mType, so a request built after this
            // point carries the new filter.
            httpRequestInit();
        }
    };

    @Override
    protected void httpParamsInit(Map params, Map map) {
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        // The current filter goes out with every list request, so the grid always reflects the
        // selected radio button.
        params.put("type", mType);
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T result) {
        Map<String, Object> map = (Map)result;
        String json = map.get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Only code 1 updates the grid; any other code leaves the rows and the empty label as
            // they were.
            if (jsonObject.getInt("code") == 1) {
                // Goods arrive under data.goods; a missing key throws JSONException, which is
                // caught below and leaves the list unchanged.
                String goods = jsonObject.getJSONObject("data").getString("goods");
                Gson gson = new Gson();
                // mList is replaced rather than refilled, so the new list is handed to the adapter
                // below.
                mList = gson.fromJson(goods, new TypeToken<List<Goods>>() {}.getType());
                // An empty result shows the no-data label; any rows hide it again.
                if (mList.size() == 0) { // 显示提示条目
                    tv_no_data.setVisibility(View.VISIBLE);
                } else {
                    tv_no_data.setVisibility(View.GONE);
                }
                mGridAdapter.notifyData(mList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void httpRequestConcern(final int position) {
        Map<String, Object> params = new HashMap<>();
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        // 请求类型
        params.put("type", "goods");
        // Goods are identified by getGoods_id when unfollowing, read from the row that was
        // long-pressed.
        params.put("id", mList.get(position).getGoods_id());
        Map<String, Object> map = new HashMap<>();
        map.put("listener", mConcernListener);
        map.put("context", this);
        map.put("url", BASE_URL2);
        // The position rides along in map so the listener can drop that same cell when the answer
        // arrives.
        map.put("position", position);
        MessageHandler.getInstance().submit(map, params);
    }

    ResponseListener mConcernListener = new ResponseListener() {

        @Override
        public void onResponse(Object result) {
            if (result != null) {
                Map<String, Object> map = (Map)result;
                String json = map.get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Only code 2 counts as a successful unfollow; any other code keeps the cell.
                    if (jsonObject.getInt("code") == 2) {
                        // intValue() selects remove(int), removal by index rather than by object;
                        // e.g. position 0 drops the first cell.
                        mList.remove(((Integer)map.get("position")).intValue());
                        mGridAdapter.notifyData(mList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
