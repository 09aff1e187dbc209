/*
 * Shows a shop's goods classes as groups of sub-classes in an expandable list and opens
 * ShopGoodsActivity filtered to the chosen class. The shop id comes from the "extra" intent extra,
 * and httpParamsInit sends it. httpResponseInit parses data.list into ShopSort groups, puts a
 * synthetic "全部分类" child at the head of each group and hands the list to the adapter. Only one
 * group is open at a time, and the tv_all label opens the shop's goods with class_id "all".
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.ShopSortAdapter;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.ShopSort;
import com.torrelix.mall.vo.ShopSortItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**门店分类
 */
public class ShopSortActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG = getClass().getSimpleName();
    private String mShopId;
    
    private ExpandableListView mExpandableListView;
    private ShopSortAdapter mShopSortAdapter;
    private List<ShopSort> mList;
    private TextView tv_all;
    
     // 接口地址
     private final String BASE_URL = "https://www.mall-api.example/Interfaces/Shop/shopGoodsClass";
     
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_shop_sort, R.string.text_shop_sort);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected void initUI()
    {
        mShopId = getIntent().getStringExtra("extra");
        super.initUI();
        mList = new ArrayList<ShopSort>();
        
        mExpandableListView = (ExpandableListView) findViewById(R.id.elv_expandablelistview);
        mShopSortAdapter = new ShopSortAdapter(this, mList);
        mExpandableListView.setAdapter(mShopSortAdapter);
        // Passing null removes the default group indicator arrow.
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long childId) {
                // The child is looked up in the field mList at click time, so it comes from the
                // list set by the latest successful response. Child positions include the inserted
                // head item.
                ShopSortItem data = mList.get(groupPosition).getData().get(childPosition);
                
                Intent intent = new Intent(ShopSortActivity.this, ShopGoodsActivity.class);
                intent.putExtra("id", mShopId);
                // The child's id becomes class_id, and for the inserted head item this is the
                // parent group's own id.
                intent.putExtra("class_id", data.getId());
                startActivity(intent);
                
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        // 只保持一个分组展开
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Collapsing every other group on each expand keeps at most one group open. With
                // groups 0 to 3 and group 2 expanded, groups 0, 1 and 3 are collapsed.
                int count = mExpandableListView.getExpandableListAdapter().getGroupCount();
                for(int i=0; i<count; i++)
                {
                    if(i != groupPosition) mExpandableListView.collapseGroup(i);
                }
            }
        });
        tv_all = (TextView) findViewById(R.id.tv_all);
        tv_all.setOnClickListener(this);
    }
    
    @Override
    protected void httpParamsInit(Map params, Map param)
    {
        params.put("shop_id", mShopId);

        param.put("url", BASE_URL);
        MessageHandler.getInstance().submit(param, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> void httpResponseInit(T object)
    {
        Map<String, String> map = (Map<String, String>) object;
        String json = map.get("json").toString();
        try
        {
            JSONObject jObject = new JSONObject(json);
            int code = jObject.getInt("code");
            // Any code other than 1 leaves mList and the adapter as they were, and a JSONException
            // is only logged.
            if (code == 1)
            {
                Gson gson = new Gson();
                String str = jObject.getJSONObject("data").getString("list");
                mList = gson.fromJson(str, new TypeToken<List<ShopSort>>()
                {
                }.getType());
                // 每个分组前插入"全部分类"子项
                for(ShopSort shopSort : mList)
                {
                    // The head item reuses the group's own id, so "全部分类" opens goods of the whole
                    // group. For example, a group with id "7" and children [a, b] becomes
                    // [全部分类("7"), a, b].
                    ShopSortItem item = new ShopSortItem();
                    item.setId(shopSort.getId());
                    item.setName("全部分类");
                    List<ShopSortItem> list = new ArrayList<ShopSortItem>();
                    List<ShopSortItem> data = shopSort.getData();
                    list.add(item);
                    list.addAll(data);
                    shopSort.setData(list);
                }
                mShopSortAdapter.notifyData(mList);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Intent intent = new Intent();
        switch(id)
        {
            case R.id.tv_all:
            {
                intent.setClass(this, ShopGoodsActivity.class);
                intent.putExtra("id", mShopId);
                // "all" goes out as class_id in place of a real class id. ShopGoodsActivity's
                // httpParams passes it through unchanged because it is not empty.
                intent.putExtra("class_id", "all");
                startActivity(intent);
                break;
            }
        }
    }

   
}
