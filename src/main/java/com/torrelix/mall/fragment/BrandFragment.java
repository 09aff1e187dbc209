/*
 * Shows brands in a grid filled from the server through BaseFragment's request cycle. httpParams
 * adds the brand URL and submits the request through MessageHandler; responses reach onRefresh,
 * which replaces the list, or onLoadMore, which appends a page and ends paging on an empty one.
 * getList reads the text under "json" in the response map, takes its "brand_info" array and
 * converts it to Brand objects with Gson, returning an empty list for a null response or bad JSON.
 * Tapping a cell opens BrandActivity with that brand's id.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.BrandActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Brand;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandFragment extends BaseFragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * BaseFragment keeps its own context and view private, so this class holds its own copies.
     */
    private Context mContext = null;

    private View mView = null;

    private CommonAdapter mGridAdapter;

    private PullableGridView gv_gridview;

    private List<Brand> mList;

    private final String BASE_URL = "https://www.mall.example/Interfaces/Find/getBrandData";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Set before super.onActivityCreated because that call may run init and so initUI, which
        // uses both fields.
        mContext = getActivity();

        mView = getView();

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brand, container, false);
    }

    @Override
    protected void initUI() {

        mList = new ArrayList<>();

        mGridAdapter = new CommonAdapter<Brand>(mContext, mList, R.layout.item_goods_style3) {

            @Override
            public void convert(ViewHolder holder, Brand item, int position) {
                holder.setText(R.id.tv_name, item.getName());
                // The logo URL is built from the id: a brand with id 12 loads
                // ".../brand/logo/12.jpg".
                holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/brand/logo/" + item.getId() + ".jpg");
            }
        };

        gv_gridview = (PullableGridView) mView.findViewById(R.id.gv_gridview);
        gv_gridview.setPullDown(false);
        gv_gridview.setAutoLoad(false);
        gv_gridview.setAdapter(mGridAdapter);

        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(mContext, BrandActivity.class);
                // The position indexes mList directly, so mList must be the list last passed to
                // the adapter.
                intent.putExtra("extra", mList.get(position).getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void httpParams(Map params, Map map) {
        // The map already holds the listener and context from BaseFragment, and params holds the
        // page number.
        map.put("url", BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    private List<Brand> getList(Object response) {

        List<Brand> list;

        if (response == null) {
            list = new ArrayList<>();
        } else {
            Map result = (Map) response;

            // Expects the response to be a map whose "json" entry holds the JSON text.
            String str = result.get("json").toString();

            try {
                JSONObject jsonObject = new JSONObject(str);
                // A missing "brand_info" key throws JSONException, which yields an empty list
                // below.
                str = jsonObject.getString("brand_info");

                Gson gson = new Gson();
                list = gson.fromJson(str, new TypeToken<List<Brand>>() {
                }.getType());
            } catch (JSONException e) {
                e.printStackTrace();
                list = new ArrayList<>();
            }
        }

        return list;
    }

    @Override
    public void onRefresh(Object response) {
        mList = getList(response);
        // mList now points to the new list, and the adapter is given that same list.
        mGridAdapter.notifyData(mList);
        // true hides the loading overlay without showing the timeout panel.
        loaded(true);
    }

    @Override
    public <T> void onLoadMore(T response) {
        List<Brand> list = getList(response);

        // An empty page is the end signal: noMoreData(true) rolls back the page number and shows
        // the no-more state.
        boolean isFinish = list.size() == 0;

        noMoreData(isFinish);

        mList.addAll(list);
        mGridAdapter.notifyData(mList);
    }
}
