/*
 * Shows the signed-in member's followed brands in a list and lets the member unfollow one.
 * onActivityCreated caches the activity and root view that initUI reads when it builds the
 * adapter, click handlers and empty-state label. httpParamsInit submits the list request, and
 * httpResponseInit replaces mList with the parsed brands. A confirmed long press makes
 * httpRequestConcern post an unfollow request that carries the row position, and mConcernListener
 * removes that row when the server answers code 2. mList is shared by the adapter, the click
 * handlers and both response paths.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Brand;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcernBrandFragment extends BaseFragment {

    private Context mContext;
    private View mView;
    /**
     * Rows shown by the adapter; each list response replaces it and each successful unfollow
     * removes one entry, so click positions index straight into it.
     */
    private List<Brand> mList;
    private CommonAdapter mListAdapter;
    private ListView mListView;
    private TextView tv_no_data;

    /**
     * Endpoint that loads the followed brands; BASE_URL2 is the favorite endpoint this fragment
     * uses to unfollow.
     */
    private final String BASE_URL = "https://www.shop-host.example/Interfaces/My/brandFavorite";
    private final String BASE_URL2 = "https://www.shop-host.example/Interfaces/Goods/addFavorite";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both fields are set before the super call, so they already hold values during anything
        // the base class runs from that call.
        mContext = getActivity();
        mView = getView();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_concern_brand, container, false);
    }

    @Override
    protected void initUI() {
        mList = new ArrayList<>();
        // Created over the still-empty mList; later lists reach it through notifyData.
        mListAdapter = new CommonAdapter<Brand>(mContext, mList, R.layout.item_concern_brand) {
            @Override
            public void convert(ViewHolder holder, Brand item, int position) {
                // The logo URL is built from the brand id, e.g. id 12 gives
                // .../uploads/brand/logo/12.jpg.
                holder.setImageByUrl(R.id.iv_image, "https://cdn.shop-host.example/uploads/brand/logo/"
                        + item.getId() + ".jpg");
                holder.setText(R.id.tv_name, item.getName());
                // The follower count gets a fixed suffix, e.g. 35 becomes "35人关注".
                holder.setText(R.id.tv_concern, item.getFoucs() + "人关注");
            }
        };

        mListView = (ListView)mView.findViewById(R.id.lv_listview);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the brand page through the host activity, so the host activity, not this
                // fragment, receives the result for request code 0; the brand id goes under the
                // "extra" key.
                Intent intent = new Intent(mContext, BrandActivity.class);
                intent.putExtra("extra", mList.get(position).getId());
                ((Activity)mContext).startActivityForResult(intent, 0);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                // The dialog's listener receives a Boolean, and only true sends the unfollow
                // request for the pressed row.
                new DialogStyle1(mContext, "是否取消关注该品牌?", new DialogListener() {

                    @Override
                    public void returnActivity(Object obj) {
                        boolean flag = (Boolean)obj;
                        if (flag) {
                            httpRequestConcern(position);
                        }
                    }
                });
                // Returning true consumes the long press, so no item click fires after it.
                return true;
            }
        });

        tv_no_data = (TextView)mView.findViewById(R.id.tv_no_data);
    }

    @Override
    protected void httpParamsInit(Map params, Map map) {
        // The member id comes from stored preferences under "id"; this method submits the request
        // itself once params and the url entry are filled.
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    @Override
    protected <T> void httpResponseInit(T result) {
        // The result is a map whose "json" entry holds the raw response text.
        Map<String, Object> map = (Map)result;
        String json = map.get("json").toString();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Only code 1 updates the list; any other code leaves the rows and the empty label as
            // they were.
            if (jsonObject.getInt("code") == 1) {
                // A missing data or list key throws JSONException, which is caught below and
                // leaves the list unchanged.
                String shop = jsonObject.getJSONObject("data").getString("list");
                Gson gson = new Gson();
                // mList is replaced rather than refilled, so the new list is passed to the adapter
                // below.
                mList = gson.fromJson(shop, new TypeToken<List<Brand>>() {}.getType());
                if (mList.size() == 0) { // 显示提示条目
                    tv_no_data.setVisibility(View.VISIBLE);
                } else {
                    tv_no_data.setVisibility(View.GONE);
                }
                mListAdapter.notifyData(mList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void httpRequestConcern(final int position) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        // The brand id is read when the request is sent, from the row that was long-pressed.
        params.put("id", mList.get(position).getId());
        params.put("type", "brand");
        // The listener and the position travel in map, so mConcernListener can tell which row to
        // drop when the answer arrives.
        map.put("listener", mConcernListener);
        map.put("context", this);
        map.put("url", BASE_URL2);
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
                    // Only code 2 counts as a successful unfollow; any other code keeps the row.
                    if (jsonObject.getInt("code") == 2) {
                        // intValue() selects remove(int), removal by index rather than by object;
                        // e.g. position 3 drops the fourth row.
                        mList.remove(((Integer)map.get("position")).intValue());
                        mListAdapter.notifyData(mList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
