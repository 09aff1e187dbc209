/*
 * Shows one shop's goods in a pull-to-refresh grid that can be narrowed by keyword, by class and
 * by a sort order. The shop id, an optional starting keyword and an optional class id arrive as
 * intent extras. The search box, the search button and the sort labels change mKey or mType and
 * then call httpRequest with ACTION_PULL_INIT. httpParams rebuilds the request from the current
 * mShopId, mType, mKey and mClassId each time, so every reload reflects the latest filter state.
 * Replies pass through getList, after which onRefresh replaces the grid's contents and onLoadMore
 * appends a page.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GuessAdapter;
import com.torrelix.mall.refresh.PullableGridView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**门店商品
 */
public class ShopGoodsActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * mKey and mClassId may be null or empty, and httpParams then leaves the matching parameter
     * out of the request.
     */
    private String mShopId, mKey, mClassId;
    
    private PullableGridView mGridView;
    private List<Goods> mList;
    private CommonAdapter mGridAdapter;
    private TextView tv_default, tv_popularity, tv_sales, tv_new, tv_price;
    private EditText et_search;
    private TextView tv_search;
    private LinearLayout ll_price;
    private ImageView iv_arrow;
    
    private LinearLayout ll_no_data;
    
    // 排序标识：1全部、2人气、3销量、4最新、51价格(升序)、52价格(降序)
    private String mType = "1";
    /**
     * The sort label currently drawn in red. setTextColor repaints it black before highlighting
     * the next one, so it must be set (to tv_default in initUI) before any sort click.
     */
    private TextView mLastView;
    
     // 接口地址
     private final String BASE_URL = "https://www.mall-api.example/Interfaces/Shop/shopAllGoodsInfo";
     
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_shop_goods, R.string.text_shop);
    }
    
    @Override
    protected void initUI()
    {
        mContext = ShopGoodsActivity.this;
        
        mShopId = getIntent().getStringExtra("id");
        mKey = getIntent().getStringExtra("key");
        mClassId = getIntent().getStringExtra("class_id");
        super.initUI();
        mList = new ArrayList<Goods>();
        
        mGridView = (PullableGridView) findViewById(R.id.gv_gridview);
        // GuessAdapter builds the grid's adapter around mList, and only the CommonAdapter it
        // returns is kept and later refreshed through notifyData.
        GuessAdapter mGuessAdapter = new GuessAdapter(this, mGridView, mList, R.layout.item_goods_style4);
        mGridAdapter = mGuessAdapter.getAdapter();
        mGridView.addLoadMoreView(R.layout.item_load_more);
        mGridView.setAdapter(mGridAdapter);
        
        // 排序选项
        tv_default = (TextView) findViewById(R.id.tv_default);
        tv_default.setOnClickListener(this);
        mLastView = tv_default;
        tv_popularity = (TextView) findViewById(R.id.tv_popularity);
        tv_popularity.setOnClickListener(this);
        tv_sales = (TextView) findViewById(R.id.tv_sales);
        tv_sales.setOnClickListener(this);
        tv_new = (TextView) findViewById(R.id.tv_new);
        tv_new.setOnClickListener(this);
        tv_price = (TextView) findViewById(R.id.tv_price);
        ll_price = (LinearLayout) findViewById(R.id.ll_price);
        ll_price.setOnClickListener(this);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Anything but a search with non-empty text returns false, which leaves the editor
                // action to its default handling. True is returned only once a reload has been
                // started.
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String word = et_search.getText().toString();
                    if(TextUtils.isEmpty(word))
                    {
                        ToastUtils.getInstance().showToast(mContext, "请输入关键词!", Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        // Search replaces the previous keyword but keeps mType and mClassId, so
                        // results stay in the chosen sort and class.
                        mKey = word;
                        httpRequest(Constants.ACTION_PULL_INIT);
                        handled = true;
                    }
                }
                return handled;
            }
        });
        tv_search = (TextView) findViewById(R.id.tv_search);
        tv_search.setOnClickListener(this);
        ll_no_data = (LinearLayout) findViewById(R.id.ll_no_data);
    }
    
    /**初始化参数*/
    @Override
    public void httpParams(Map params, Map param)
    {
        // mType is sent as the status value: "1", "2", "3", "4", "51" or "52", as set by onClick.
        params.put("status", mType);
        params.put("shop_id", mShopId);
        if(!TextUtils.isEmpty(mKey)) params.put("keyword", mKey);
        if(!TextUtils.isEmpty(mClassId)) params.put("class_id", mClassId);
        
        param.put("url", BASE_URL);
        // Both maps go to MessageHandler: params holds the query values and param carries the
        // endpoint under "url".
        MessageHandler.getInstance().submit(param, params);
    }
    
    /**
     * Turns a reply into a goods list. A null reply, a code other than 1 or a JSONException each
     * give an empty list. Only code 1 calls loaded(true) and parses data.list with Gson, so
     * {"code":1,"data":{"list":[...]}} yields the parsed goods while {"code":0} yields an empty
     * list.
     */
    private List<Goods> getList(Object object)
    {
        List<Goods> list;
        
        if(object == null)
        {
            list = new ArrayList<Goods>();
        }
        else
        {
            Map map = (Map) object;
            String json = map.get("json").toString();
            try
            {
                JSONObject jObject = new JSONObject(json);
                int code = jObject.getInt("code");
                if (code == 1)
                {
                    loaded(true);
                    String str = jObject.getJSONObject("data").getString("list");
                    Gson gson = new Gson();
                    list = gson.fromJson(str, new TypeToken<List<Goods>>()
                    {
                    }.getType());
                }
                else
                {
                    list = new ArrayList<Goods>();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                list = new ArrayList<Goods>();
            }
        }
        return list;
    }

    /**刷新*/
    @Override
    public void onRefresh(Object object)
    {
        // A refresh swaps in a new list rather than clearing the old one, then shows the
        // empty-state view when that list has no items.
        mList = getList(object);
        if(mList.size() == 0)   ll_no_data.setVisibility(View.VISIBLE);
        else    ll_no_data.setVisibility(View.GONE);
        mGridAdapter.notifyData(mList);
    }

    /**上拉加载更多*/
    @Override
    public <T> void onLoadMore(T object)
    {
        List<Goods> list = getList(object);
        // An empty page marks the end of the data. noMoreData is told before appending, and
        // appending an empty list leaves mList unchanged.
        boolean no_more = (list.size() == 0);
        noMoreData(no_more);
        mList.addAll(list);
        mGridAdapter.notifyData(mList);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch(id)
        {
            case R.id.tv_search: //搜索
            {
                // mKey is overwritten even with empty text, so no request is sent then, but the
                // next sort change reloads without any keyword.
                mKey = et_search.getText().toString();
                if(TextUtils.isEmpty(mKey))
                {
                    ToastUtils.getInstance().showToast(this, "请输入关键词!", Toast.LENGTH_SHORT);
                }
                else
                {
                    httpRequest(Constants.ACTION_PULL_INIT);
                }
                break;
            }
            case R.id.tv_default: //默认排序
            {
                // Each sort case sets mType before setTextColor, because setTextColor reads mType
                // to pick the arrow and then reloads with it.
                mType = "1";
                setTextColor(v);
                break;
            }
            case R.id.ll_price: //价格
            {
                // The price label toggles: from any other sort the first tap gives "51"
                // (ascending), a second tap gives "52", and a third goes back to "51".
                if(mType.equals("51"))  mType = "52";
                else    mType = "51";
                // tv_price is highlighted rather than v, because the click lands on its parent
                // ll_price.
                setTextColor(tv_price);
                break;
            }
            case R.id.tv_popularity: //人气排序
            {
                mType = "2";
                setTextColor(v);
                break;
            }
            case R.id.tv_sales: //销量排序
            {
                mType = "3";
                setTextColor(v);
                break;
            }
            case R.id.tv_new: //最新排序
            {
                mType = "4";
                setTextColor(v);
                break;
            }
        }
    }
    
    //改变字体颜色
    private void setTextColor(View tv)
    {
        // Moves the red highlight from the previous label to tv and shows an up or down arrow only
        // for the price sorts. It then scrolls the grid to its first item and starts a fresh load
        // with the new mType.
        mLastView.setTextColor(getResources().getColor(R.color.text_color_black));
        mLastView = (TextView) tv;
        mLastView.setTextColor(getResources().getColor(R.color.text_color_red));
        if(mType.equals("51"))
        {
            iv_arrow.setImageResource(R.drawable.arrow_up_style1_red);
            iv_arrow.setVisibility(View.VISIBLE);
        }
        else if(mType.equals("52"))
        {
            iv_arrow.setImageResource(R.drawable.arrow_down_style1_red);
            iv_arrow.setVisibility(View.VISIBLE);
        }
        else
        {
            iv_arrow.setVisibility(View.GONE);
        }
        mGridView.setSelection(0);
        httpRequest(Constants.ACTION_PULL_INIT);
    }
}
