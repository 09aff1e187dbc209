/*
 * Shows coupons the user can claim, filtered by a category strip. initUI builds the horizontal
 * strip and the coupon list, then posts the user id to the category endpoint; its reply fills the
 * strip with a leading all-categories entry (id "0") and builds the dropdown popup over the same
 * list. Choosing a category from the strip or the popup goes through selectIndex, which moves the
 * highlight, stores the class id that httpParams sends to the coupon-list endpoint and asks for a
 * fresh list. onRefresh and onLoadMore parse pages through getList, which also loads the header
 * banner. A row's button either claims the coupon, with mLastIndex tying the claim reply back to
 * that row, or opens the shop, category search or home screen where the coupon can be used.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.CouponGet;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.weight.PopupWindowIndexStyle1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:优惠券领取界面
 */
public class CouponGetActivity extends BaseActivity implements View.OnClickListener{
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Endpoint for the coupon categories, posted with only the user id from httpParamsInit.
     */
    private final String BASE_URL = "https://www.mall.example/Interfaces/My/receiveCouponClass";
    /**
     * Endpoint for a page of coupons; httpParams sends the user id and mClassId to it.
     */
    private final String BASE_URL3 = "https://www.mall.example/Interfaces/My/receiveCouponList";
    /**
     * Endpoint that claims one coupon; httpRequest sends the user id and the coupon id.
     */
    private final String BASE_URL2 = "https://www.mall.example/Interfaces/My/receiveCoupon";

    /**
     * Coupons on screen: onRefresh replaces it, onLoadMore appends to it, and the row click
     * handlers and the claim reply index into it by position.
     */
    private List<CouponGet> mList;
    private CommonAdapter mListAdapter;
    private PullableListView mListView;
    private ImageView iv_logo;

    private LinearLayout ll_no_data;

    private Context mContext;
    /**
     * Built only after the categories load, over the same mSortList as the strip.
     */
    private PopupWindowIndexStyle1 mPopup;

    private ImageView iv_more;

    private RecyclerView mRecyclerView;
    /**
     * Category entries shared by the strip and the popup; index 0 is the all-categories entry, and
     * each entry's click flag marks the highlighted one.
     */
    private List<SortIndex> mSortList;
    private GalleryAdapter mSortAdapter;
    /**
     * Position of the highlighted category; starts at 0 to match the all-categories entry, which
     * is created already clicked.
     */
    private int mLastIndicator = 0;
    /**
     * Class id sent with each coupon-list request; "0" is the id given to the all-categories
     * entry.
     */
    private String mClassId = "0";
    /**
     * Row whose claim request was sent last; mResponseListener updates this row when the claim
     * succeeds.
     */
    private int mLastIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.activity_coupon_get,R.string.text_voucher_get);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mContext=this;

        mSortList = new ArrayList<>();

        iv_more = (ImageView)findViewById(R.id.iv_more);
        iv_more.setOnClickListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_recyclerview);
        //设置LayoutManager为LinearLayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        //初始化适配器
        mSortAdapter = new GalleryAdapter<SortIndex>(this, mSortList, R.layout.item_about_head) {
            @Override
            public void convert(ViewHolder holder,final SortIndex _item, int position) {
                holder.setText(R.id.tv_title, _item.getName());
                ImageView imageView = (ImageView)holder.getView(R.id.iv_mark);
                // Colour and marker follow the entry's click flag, which selectIndex moves from
                // the old position to the new one.
                if (mSortList.get(position).isClick()){
                    holder.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_red));
                    imageView.setVisibility(View.VISIBLE);
                }else {
                    holder.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_black));
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };

        mRecyclerView.setAdapter(mSortAdapter);

        // A tap on the strip takes the same selectIndex path as a choice in the popup.
        mSortAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                selectIndex(position);
            }
        });

        mList = new ArrayList<>();
        mListAdapter = new CommonAdapter<CouponGet>(mContext,mList,R.layout.item_coupon_get) {
            @Override
            public void convert(com.torrelix.mall.vo.ViewHolder holder, CouponGet _item, int position) {
                holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/coupon/" + _item.getCoupon_img());
                holder.setText(R.id.tv_value,"¥"+_item.getValue());
                holder.setText(R.id.tv_quota, "满"+_item.getQuota()+"元可用");
                holder.setText(R.id.tv_name, _item.getNames());
                holder.setText(R.id.tv_description, _item.getDescription());
                holder.setText(R.id.tv_left, "剩余"+_item.getSurplus()+"张");

                // The tag on ll_apply records the button state that the click handler reads: 0
                // claimable, 1 already claimed and usable, 2 none left.
                LinearLayout ll_apply = (LinearLayout) holder.getView(R.id.ll_apply);
                holder.setVisible(R.id.tv_apply,View.VISIBLE);// 复用的行可能是已领完的(按钮被隐藏)
                // Claimed takes precedence over stock, so a claimed coupon with surplus 0 still
                // gets tag 1 and the use button.
                if (_item.getIs_use().equals("1")){
                    holder.setVisible(R.id.tv_left,View.GONE);
                    holder.setVisible(R.id.ll_cover,View.VISIBLE);
                    holder.setText(R.id.tv_apply,"立即使用");
                    ll_apply.setTag(1);
                }else if (_item.getSurplus()<=0){
                    holder.setVisible(R.id.tv_left,View.VISIBLE);
                    holder.setVisible(R.id.ll_cover,View.GONE);
                    holder.setVisible(R.id.tv_apply,View.GONE);
                    ll_apply.setTag(2);
                }else {
                    holder.setVisible(R.id.tv_left,View.VISIBLE);
                    holder.setVisible(R.id.ll_cover,View.GONE);
                    holder.setText(R.id.tv_apply,"立即领取");
                    ll_apply.setTag(0);
                }
                // The cover image depends only on surplus. A claimed coupon with surplus 0 shows
                // coupon_whitout, and one with surplus 3 shows coupon_took.
                if (_item.getSurplus()<=0){
                    holder.setImageResource(R.id.iv_cover,R.drawable.coupon_whitout);
                }else {
                    holder.setImageResource(R.id.iv_cover,R.drawable.coupon_took);
                }

                holder.setOnClickListener(R.id.ll_apply, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The state comes from the tag set during binding. Row data is read from
                        // mList at click time, so it matches the current list even after onRefresh
                        // replaced it.
                        int status = (int) view.getTag();
                        if (status==0){
                            // mLastIndex records the row so mResponseListener can mark it claimed
                            // and update its surplus.
                            httpRequest(mList.get(position).getId());
                            mLastIndex = position;
                        }else if (status==1){
                            String shopId = mList.get(position).getShop_id();
                            String classId = mList.get(position).getGoods_class();

                            // The destination is picked in order. A shop id that is neither empty
                            // nor "0" opens that shop; otherwise such a goods class opens search
                            // results for it; otherwise MainActivity opens on its home jump and
                            // this screen closes. For example, shop_id "0" with goods_class "12"
                            // opens the search for class 12.
                            if (!TextUtils.isEmpty(shopId)&&!shopId.equals("0")){
                                Intent intent = new Intent(mContext,ShopActivity.class);
                                intent.putExtra("extra",mList.get(position).getShop_id());
                                startActivity(intent);
                            }else if (!TextUtils.isEmpty(classId)&&!classId.equals("0")){
                                Intent intent = new Intent(mContext,SearchResultActivity.class);
                                intent.putExtra("class_id",mList.get(position).getGoods_class());
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(mContext,MainActivity.class);
                                intent.putExtra("jump",Constants.REQUEST_HOME);
                                mContext.startActivity(intent);
                                ((Activity)mContext).finish();
                            }
                        }else {
                            ToastUtils.getInstance().showToast(mContext,"该优惠券已领完",Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        };
        mListView = (PullableListView)findViewById(R.id.lv_listview);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with the list as parent, but not attached, gives the header the list's layout
        // params; iv_logo is kept so getList can load the banner into it.
        View headView = inflater.inflate(R.layout.layout_coupon_get_head,mListView,false);
        iv_logo = (ImageView)headView.findViewById(R.id.iv_logo);
        mListView.addHeaderView(headView);

        mListView.addLoadMoreView(R.layout.item_load_more);
        mListView.setAdapter(mListAdapter);

        ll_no_data = (LinearLayout)findViewById(R.id.ll_no_data);

        // Only the category request is sent here, and mInitListener handles its reply.
        httpParamsInit();

    }

    /**
     * Posts the stored user id to the category endpoint, with this activity as context and
     * mInitListener to receive the reply.
     */
    private void httpParamsInit() {
        Map<String,Object> params = new HashMap<>();
        Map<String,Object> map = new HashMap<>();

//        string mid 用户编号

        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        map.put("context",this);
        map.put("listener",mInitListener);
        map.put("url",BASE_URL);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * Builds the category list: a leading all-categories entry with id "0", already clicked, then
     * the server's entries in order, then the popup over the same list. A JSON null "data" reads
     * as the string "null" and leaves the strip and popup untouched; a JSON parse error is only
     * printed.
     */
    ResponseListener mInitListener = new ResponseListener() {
        @Override
        public void onResponse(Object responseContent) {
            if (responseContent!=null) {
                String result = ((Map<String, Object>) responseContent).get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (!jsonObject.getString("data").equals("null")) {

                        mSortList = new ArrayList<>();

                        SortIndex sortIndex = new SortIndex();
                        sortIndex.setId("0");
                        sortIndex.setName("全部分类");
                        sortIndex.setClick(true);
                        mSortList.add(sortIndex);

                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        Gson gson = new Gson();
                        List<SortIndex> sortsTemp = gson.fromJson(jsonArray.toString(), new TypeToken<List<SortIndex>>(){}.getType());

                        mSortList.addAll(sortsTemp);

                        mSortAdapter.notifyData(mSortList);

                        mPopup = new PopupWindowIndexStyle1(mContext, mSortList, new DialogListener() {
                            @Override
                            public void returnActivity(Object params) {
                                // The popup reports the chosen position, and the strip scrolls to
                                // it before selectIndex highlights it and reloads.
                                mRecyclerView.smoothScrollToPosition((Integer) params);
                                selectIndex((Integer) params);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_more:
                // the popup exists only once the category list has been loaded
                if (mPopup != null) {
                    mPopup.showAsDropDown(view, 0, -view.getHeight());
                }
                break;
        }
    }
    /*选择分类索引*/
    private void selectIndex(int position) {
        // Choosing the position already highlighted does nothing, so no duplicate request is sent.
        // Otherwise the flag moves from mLastIndicator to position, and mClassId is set before the
        // request because httpParams reads it. For example, going from 0 to 2 clears the
        // all-categories highlight and requests the class id of entry 2.
        if (position!=mLastIndicator){
            mSortList.get(position).setClick(true);
            mSortList.get(mLastIndicator).setClick(false);
            mSortAdapter.notifyData(mSortList);
            mClassId = mSortList.get(position).getId();
            mLastIndicator = position;
            httpRequest(Constants.ACTION_PULL_INIT);
        }
    }

    /**
     * Adds the user id and the selected class id to the caller's params and posts them to the
     * coupon-list endpoint; only the url is added to map, and anything else in it is left as the
     * caller supplied it.
     */
    @Override
    public void httpParams(Map params, Map map) {
//        string mid  当前用户编号
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));

        //        class_id
        params.put("class_id",mClassId);

        map.put("url",BASE_URL3);
        MessageHandler.getInstance().submit(map, params);
    }

    /**
     * Replaces the list with the first page. The no-data view shows whenever parsing yields zero
     * coupons, which also covers null input and a code other than 1.
     */
    @Override
    public void onRefresh(Object responseContent) {
        mList = getList(responseContent);

        if (mList.size()==0){
            ll_no_data.setVisibility(View.VISIBLE);
        }else {
            ll_no_data.setVisibility(View.GONE);
        }

        mListAdapter.notifyData(mList);
    }

    /**
     * An empty page calls noMoreData(true) and is still appended, which adds nothing.
     */
    @Override
    public <T> void onLoadMore(T responseContent) {
        List<CouponGet> list = getList(responseContent);

        noMoreData(list.size()==0);

        mList.addAll(list);
        mListAdapter.notifyData(mList);
    }

    /**
     * Returns an empty list for null input, a JSON error, a code other than 1 or a null data. Only
     * a successful page calls loaded(true) and loads the header banner from data.banner before
     * Gson parses the coupons in data.data.
     */
    private List<CouponGet> getList(Object responseContent) {
        if (responseContent==null){
            return new ArrayList<>();
        }
        String result = ((Map<String,Object>)responseContent).get("json").toString();

        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code==1&&!jsonObject.getString("data").equals("null")){

                loaded(true);

                jsonObject = jsonObject.getJSONObject("data");

                ImageLoaderUtils.getInstance().displayImage("https://m.mall.example/" + jsonObject.getString("banner"), iv_logo);

                String jsonArray = jsonObject.getString("data");
                Gson gson = new Gson();
                return gson.fromJson(jsonArray, new TypeToken<List<CouponGet>>() {}.getType());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Without a stored user id, the login screen opens for a result and nothing is sent. Otherwise
     * the user id and the coupon id go to the claim endpoint, with mResponseListener for the
     * reply.
     */
    private void httpRequest(String couponId) {
        if (TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))){
            Intent intent = new Intent(mContext,LoginActivity.class);
            startActivityForResult(intent,0);
        }else {
            Map<String,Object> params = new HashMap<>();
            Map<String, Object> map = new HashMap<>();

            params.put("mid", DataUtils.getInstance().loadPreferences("id"));
            params.put("id", couponId);

            map.put("listener", mResponseListener);
            map.put("context", mContext);
            map.put("url", BASE_URL2);

            MessageHandler.getInstance().submit(map, params);
        }
    }

    /**
     * Shows the server's msg for every parsed reply, success or not. Only code 1 marks the row at
     * mLastIndex as claimed and takes its remaining count from data.surplus, so its button becomes
     * the use button when the row is bound again.
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object responseContent)
        {
            if (responseContent!=null) {
                String jsonContent = ((Map<String,Object>)responseContent).get("json").toString();
                try {
                    final JSONObject jsonObject = new JSONObject(jsonContent);

                    ToastUtils.getInstance().showToast(mContext,jsonObject.getString("msg"),Toast.LENGTH_SHORT);

                    int code = jsonObject.getInt("code");
                    if (code == 1) {

                        int surplus = jsonObject.getJSONObject("data").getInt("surplus");

                        mList.get(mLastIndex).setIs_use("1");
                        mList.get(mLastIndex).setSurplus(surplus);
                        mListAdapter.notifyData(mList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
