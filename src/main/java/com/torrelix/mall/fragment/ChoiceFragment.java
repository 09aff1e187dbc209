/*
 * Shows the discovery "featured" list, filled from the server through BaseFragment's request
 * cycle. httpParams adds the discovery URL and submits the request through MessageHandler;
 * onRefresh replaces the list and onLoadMore appends a page, ending paging when one comes back
 * empty. getList reads the text under "json", takes its "discovery" array, converts it to Find
 * objects with Gson and stamps each with layout type 0, the only type convert draws; a null
 * response or bad JSON gives an empty list. Each row shows an image, title, content and formatted
 * time, and a tap opens FindDetailActivity with the item's id.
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
import com.torrelix.mall.activity.FindDetailActivity;
import com.torrelix.mall.adapter.MultipleAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.Find;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现->精选
 */

public class ChoiceFragment extends BaseFragment {

    /**
     * BaseFragment keeps its own context and view private, so this class holds its own copies.
     */
    private Context mContext = null;
    private View mView = null;

    private MultipleAdapter mListAdapter;

    private PullableListView lv_listview;

    private List<Find> mList;

    private final String BASE_URL = "https://www.mall.example/Interfaces/Find/getFindData";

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
        return inflater.inflate(R.layout.fragment_choice, container, false);
    }

    @Override
    protected void initUI() {

        mList = new ArrayList<>();

        List<Integer> layouts = new ArrayList<>();
        // The only layout; convert handles only layoutType 0, which setLayoutType gives every
        // parsed item.
        layouts.add(R.layout.item_choice);

        mListAdapter = new MultipleAdapter<Find>(mContext, mList, layouts) {

            @Override
            public void convert(ViewHolder holder, Find item, int position, int layoutType) {
                if (layoutType == 0) {

                    // "&nbsp;" entities are removed from the content before it is shown.
                    String content = item.getContent().replaceAll("&nbsp;", "");
                    // The image path has the item id as folder and pic as file name: id 5 with pic
                    // "a.jpg" loads ".../find/5/a.jpg".
                    holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/wap/find/" + item.getId() + "/" + item.getPic());
                    holder.setText(R.id.tv_title, item.getTitle());
                    holder.setText(R.id.tv_content, content);
                    // add_time must be numeric text; Long.valueOf throws NumberFormatException
                    // otherwise.
                    holder.setText(R.id.tv_time, TimeUtils.getStrTime2(Long.valueOf(item.getAdd_time())));
                }
            }
        };

        lv_listview = (PullableListView) mView.findViewById(R.id.lv_listview);
        // Adds a footer row to the list for loading more.
        lv_listview.addLoadMoreView(R.layout.item_load_more);

        lv_listview.setAdapter(mListAdapter);

        lv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(mContext, FindDetailActivity.class);
                // The position indexes mList directly, so mList must be the list last passed to
                // the adapter.
                intent.putExtra("extra", mList.get(position).getId());
                startActivity(intent);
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

    private List<Find> getList(Object response) {

        List<Find> list;

        if (response == null) {
            list = new ArrayList<>();
        } else {
            Map result = (Map) response;

            // Expects the response to be a map whose "json" entry holds the JSON text.
            String str = result.get("json").toString();

            try {
                JSONObject jsonObject = new JSONObject(str);
                // A missing "discovery" key throws JSONException, which yields an empty list
                // below.
                str = jsonObject.getString("discovery");

                Gson gson = new Gson();
                list = gson.fromJson(str, new TypeToken<List<Find>>() {
                }.getType());

                // Each item gets its layout type here, before the list reaches the adapter, so
                // convert never sees an unset type.
                setLayoutType(list);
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
        mListAdapter.notifyData(mList);
        // true hides the loading overlay without showing the timeout panel.
        loaded(true);
    }

    @Override
    public <T> void onLoadMore(T response) {

        List<Find> list = getList(response);

        // An empty page is the end signal: noMoreData(true) rolls back the page number and shows
        // the no-more state.
        boolean isFinish = list.size() == 0;

        noMoreData(isFinish);

        // Appending an empty list changes nothing, so the adapter just redraws the same rows.
        mList.addAll(list);
        mListAdapter.notifyData(mList);
    }

    private void setLayoutType(List<Find> list) {

        // Every item gets type 0, matching the single entry in the layouts list.
        for (Find find : list) {
            find.setLayoutType(0);
        }
    }
}
