/*
 * Shows one product across three stacked fragments (product, details, comments) switched by three
 * title tabs, and sends cart, favorite and order-confirm requests for it. Product data comes back
 * through mDataListener, which is handed to the first fragment. It stores mGoods, greys out or
 * enables the buy and cart buttons, keeps the chosen quantity in mNum, and can jump to the
 * comments tab. Each request first reads the stored member id and opens the login screen if it is
 * empty. Otherwise it submits through MessageHandler with a ResponseListener that parses the
 * "json" entry of the reply. mLastIndicator is the one index, shared by tab clicks and the comment
 * jump, that says which fragment, title colour and indicator image are active.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;
import com.torrelix.mall.fragment.GoodsFragment;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.HintUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情activity
 */
public class GoodsActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Endpoints for adding to the cart, confirming an order and adding a favorite, used by
     * httpRequest, httpRequestPay and httpRequestConcern respectively.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Cart/cartAdd";
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/Cart/orderConfirm";
    private final String BASE_URL3 = "https://www.shop.example/Interfaces/Goods/addFavorite";

    /**
     * Indexed 0 product, 1 details, 2 comments; the same index selects the matching entry in
     * mTitle and mTab, so all three lists must stay in this order.
     */
    private List<Fragment> mFragments;
    private Goods mGoods;
    private List<TextView> mTitle;
    /**
     * Indicator images under the three titles; after a switch only the one at mLastIndicator is
     * visible.
     */
    private List<ImageView> mTab;
    /**
     * Quantity kept as a string, starting at "1"; sent as goods_num or num, multiplied by the
     * price for the bonded limit, and replaced when mDataListener receives a "num" entry.
     */
    private String mNum = "1";
    /**
     * Index of the shown fragment; starts at 0, so the product tab is the first one shown, and is
     * saved under "index" with the instance state.
     */
    private int mLastIndicator = 0;
    private Context mContext;
    private TextView tv_concern;
    private TextView tv_join_cart;
    private TextView tv_apply;
    private TextView tv_cart;
    private TextView tv_cart_hint;

    /**
     * Last badge count seen; setHint plays the join animation only when a new count differs from
     * this value.
     */
    private int mCartNum;
    /**
     * Taken from the launching intent's "id" extra and overwritten with the loaded goods id once
     * mDataListener receives the goods.
     */
    private String mGoodsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are looked up only after super.onCreate has been given the layout that
        // contains them.
        super.onCreate(savedInstanceState, R.layout.activity_goods,
                R.string.text_detials);
        initFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the current tab index before the base class writes its own state.
        savedInstanceState.putInt("index", mLastIndicator);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext = this;
        mGoodsId = getIntent().getStringExtra("id");
        mTitle = new ArrayList<>();
        mTitle.add((TextView) findViewById(R.id.tv_title_left));
        // Only the left and right titles get text here; the middle title keeps whatever the layout
        // gives it.
        mTitle.get(0).setText(getResources().getString(R.string.text_product));
        mTitle.add((TextView) findViewById(R.id.tv_title));
        mTitle.add((TextView) findViewById(R.id.tv_title_right));
        mTitle.get(2).setText(getResources().getString(R.string.text_comment));
        mTab = new ArrayList<>();
        mTab.add((ImageView) findViewById(R.id.iv_title_left));
        mTab.add((ImageView) findViewById(R.id.iv_title));
        mTab.add((ImageView) findViewById(R.id.iv_title_right));
        tv_concern = (TextView) findViewById(R.id.tv_concern);
        tv_join_cart = (TextView) findViewById(R.id.tv_join_cart);
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_cart = (TextView) findViewById(R.id.tv_cart);
        tv_cart_hint = (TextView) findViewById(R.id.tv_cart_hint);
        tv_apply.setOnClickListener(this);
        tv_concern.setOnClickListener(this);
        tv_join_cart.setOnClickListener(this);
        tv_cart.setOnClickListener(this);
        for (TextView textView : mTitle) {
            textView.setOnClickListener(this);
        }
        // Records the current count first, so the first setHint after the refresh animates only if
        // the fetched count is different.
        mCartNum = HintUtils.getInstance().getCartNum();
        refreshHint();
    }

    /**
     * Asks HintUtils to fetch the cart count again and redraws the badge through setHint when the
     * data returns; called on start, on onInit and after a successful cart add.
     */
    public void refreshHint() {
        HintUtils.getInstance().httpRequest(this, new DataListener() {
            @Override
            public void returnData(Object object) {
                setHint();
            }
        });
    }

    /**
     * Caps the badge text at "99+" (150 shows "99+", 5 shows "5"). Zero or less makes the badge
     * INVISIBLE, so it keeps its layout space.
     */
    private void setHint() {
        int num = HintUtils.getInstance().getCartNum();
        if (num > 0) {
            if (num > 99) {
                tv_cart_hint.setText("99+");
            } else {
                tv_cart_hint.setText("" + HintUtils.getInstance().getCartNum());
            }
            tv_cart_hint.setVisibility(View.VISIBLE);
            if (mCartNum != num) {
                mCartNum = num;
                Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_cart_join);
                tv_cart_hint.setAnimation(mAnimation);
                mAnimation.start();
            }
        } else {
            tv_cart_hint.setVisibility(View.INVISIBLE);
        }
        // Pushes the count to the main screen in every case, including zero, so both badges match.
        MainProxyActivity.getInstance().setCartNum(num);
    }


    @Override
    protected void onInit(Intent intent) {
        // Fetches the badge count again each time the base class re-initialises the activity with
        // a new intent.
        refreshHint();
    }

    /**
     * Collects the three fragments in tab order, hides them all, then shows the current one in a
     * second transaction. The casts require the first to be a GoodsFragment and the shown one to
     * be a BaseFragment. setInitRun(true) is applied only to the fragment shown first.
     */
    private void initFragment() {
        mFragments = new ArrayList<>();
        mFragments.add(getSupportFragmentManager().findFragmentById(
                R.id.fragment_goods));
        mFragments.add(getSupportFragmentManager().findFragmentById(
                R.id.fragment_goods_details));
        mFragments
                .add(getSupportFragmentManager().findFragmentById(
                        R.id.fragment_comment
                ));
        // Hiding all three first leaves exactly one fragment visible after the following show.
        getSupportFragmentManager().beginTransaction()
                .hide(mFragments.get(0)).hide(mFragments.get(1))
                .hide(mFragments.get(2)).commit();
        getSupportFragmentManager().beginTransaction()
                .show(mFragments.get(mLastIndicator)).commit();
        ((GoodsFragment) mFragments.get(0)).setDataListener(mDataListener);
        ((BaseFragment) mFragments.get(mLastIndicator)).setInitRun(true);
    }

    @Override
    protected void initMenu(List<Integer> menuBean) {
        // Ignores the passed list and supplies only the message and search entries to the base
        // menu.
        List<Integer> menu = new ArrayList<>();
        menu.add(R.id.tv_message);
        menu.add(R.id.tv_search);
        super.initMenu(menu);
    }

    @Override
    public void onClick(View v) {
        // Stays -1 for the non-tab buttons, so the tab-switch block after the switch is skipped
        // for them.
        int num = -1;
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_title_left:
                num = 0;
                break;
            case R.id.tv_title:
                num = 1;
                break;
            case R.id.tv_title_right:
                num = 2;
                break;
            case R.id.tv_concern://商品详情-收藏
                httpRequestConcern();
                break;
            case R.id.tv_join_cart://商品详情-加入购物车
                httpRequest();
                break;
            case R.id.tv_apply://商品详情-立即申请
                // The buy button does nothing until mDataListener has delivered the goods.
                if (mGoods != null) {
                    if (mGoods.getIs_normal().equals("0")) {
                        // For goods with is_normal "0", price times quantity is checked against
                        // 2000. For example, a price of 799.5 × 3 = 2398.5 shows the toast and
                        // stops, while 799.5 × 2 = 1599 goes on.
                        if (Float.valueOf(mGoods.getPrice()) * Integer.valueOf(mNum) > 2000) {
                            ToastUtils.getInstance().showToast(mContext, "根据国家规定,保税商品总价不能超过¥2000,请分开结算", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    // Disabled to block repeat taps; it is re-enabled either in httpRequestPay's
                    // login branch or when mPayListener gets a reply.
                    tv_apply.setClickable(false);
                    httpRequestPay();
                }
                break;
            case R.id.tv_cart:
                intent.setClass(this, CartActivity.class);
                intent.putExtra("type", mGoods == null ? null : mGoods.getIs_normal()); // 商品未加载时也可进购物车
                List<String> ids = new ArrayList<>();
                // The cart screen receives this goods id as a one-element list.
                ids.add(mGoodsId);
                intent.putExtra("ids", (Serializable) ids);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
        // Tapping the tab already shown changes nothing. Otherwise the target fragment is
        // initialised, the titles are recoloured, the indicators swapped and the fragments hidden
        // and shown before the index moves, because the old index is still needed for the reset.
        if (num != -1 && num != mLastIndicator) {
            ((BaseFragment) mFragments.get(num)).init();
            mTitle.get(num).setTextColor(
                    getResources().getColor(R.color.text_color_red));
            mTitle.get(mLastIndicator).setTextColor(
                    getResources().getColor(R.color.text_color_black));
            mTab.get(num).setVisibility(View.VISIBLE);
            mTab.get(mLastIndicator).setVisibility(View.INVISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .hide(mFragments.get(mLastIndicator))
                    .show(mFragments.get(num)).commit();
            mLastIndicator = num;
        }
    }

    /**
     * Adds mNum units of mGoodsId to the cart; the reply is handled by mCartListener.
     */
    private void httpRequest() {
        //登录判断
        String id = DataUtils.getInstance().loadPreferences("id");
        // Without a stored member id, the login screen opens for a result and no request is sent.
        if (TextUtils.isEmpty(id)) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            startActivityForResult(intent, 0);
        } else {
            Map<String, Object> mParams = new HashMap<>();
            mParams.put("mid", id);
            mParams.put("goods_id", mGoodsId);
            mParams.put("goods_num", mNum);
            Map<String, Object> mDatas = new HashMap<>();
            mDatas.put("listener", mCartListener);
            mDatas.put("context", this);
            mDatas.put("url", BASE_URL);
            MessageHandler.getInstance().submit(mDatas, mParams);
        }
    }

    /**
     * A null response is ignored. Code 1 refreshes the cart badge and confirms with a toast; any
     * other code shows the server's "msg". JSON errors are only printed.
     */
    ResponseListener mCartListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            if (response != null) {
                String json = ((Map) response).get("json").toString();
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getInt("code") == 1) {
                        refreshHint();
                        ToastUtils.getInstance().showToast(mContext, "商品已加入购物车", Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.getInstance().showToast(mContext, object.getString("msg"), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Adds mGoodsId to the member's favorites with type "goods"; the reply goes to
     * mConcernListener.
     */
    private void httpRequestConcern() {
        //登录判断
        String id = DataUtils.getInstance().loadPreferences("id");
        if (TextUtils.isEmpty(id)) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            startActivityForResult(intent, 0);
        } else {
            Map<String, Object> mParams = new HashMap<>();
            mParams.put("mid", id);
            mParams.put("type", "goods");
            mParams.put("id", mGoodsId);
            Map<String, Object> mDatas = new HashMap<>();
            mDatas.put("listener", mConcernListener);
            mDatas.put("context", this);
            mDatas.put("url", BASE_URL3);
            MessageHandler.getInstance().submit(mDatas, mParams);
        }
    }

    /**
     * Re-enables the favorite button first, whatever the reply. The reply code is then passed
     * straight to isConcern, so any code other than 1 draws the not-favorited state.
     */
    ResponseListener mConcernListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            tv_concern.setClickable(true);
            if (response != null) {
                String json = ((Map) response).get("json").toString();
                try {
                    JSONObject object = new JSONObject(json);
                    isConcern(object.getInt("code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 判断商品是否被收藏
     *
     * @param code
     */
    private void isConcern(int code) {
        // Code 1 draws red text and a red heart; any other value draws black text and a black
        // heart. setBounds is needed because setCompoundDrawables draws a drawable only within the
        // bounds already set on it.
        if (code == 1) {
            tv_concern.setText("已收藏");
            tv_concern.setTextColor(getResources().getColor(R.color.text_color_red));
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.heart_red);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_concern.setCompoundDrawables(null, drawable, null, null);
        } else {
            tv_concern.setText("收藏");
            tv_concern.setTextColor(getResources().getColor(R.color.text_color_black));
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.heart_black);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_concern.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * Requests order confirmation for one unit list holding mGoods' id, with type "1" and quantity
     * mNum. Callers must have loaded mGoods, which the check in onClick guarantees.
     */
    private void httpRequestPay() {
        //登录判断
        String id = DataUtils.getInstance().loadPreferences("id");
        if (TextUtils.isEmpty(id)) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            startActivityForResult(intent, 0);
            // No request is sent on this path, so no reply will re-enable the button; it is turned
            // back on here.
            tv_apply.setClickable(true);
        } else {
            List<String> ids = new ArrayList<>();
            ids.add(mGoods.getId());
            Map<String, Object> mParams = new HashMap<>();
            Map<String, Object> mDatas = new HashMap<>();
            mParams.put("mid", id);
            mParams.put("ids", ids);
            mParams.put("type", "1");
            mParams.put("num", mNum);
            mDatas.put("url", BASE_URL2);
            mDatas.put("context", this);
            mDatas.put("listener", mPayListener);
            MessageHandler.getInstance().submit(mDatas, mParams);
        }
    }

    /**
     * Re-enables the buy button on every reply. On code 1 it opens OrderSureActivity with the raw
     * reply json as "extra", plus the id list, is_normal, type "1" and quantity; other codes toast
     * the server's "msg".
     */
    ResponseListener mPayListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            tv_apply.setClickable(true);
            if (response != null) {
                String json = ((Map) response).get("json").toString();
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getInt("code") == 1) {
                        List<String> ids = new ArrayList<>();
                        ids.add(mGoods.getId());
                        Intent intent = new Intent(mContext, OrderSureActivity.class);
                        intent.putExtra("extra", json);
                        intent.putExtra("ids", (Serializable) ids);
                        intent.putExtra("isNormal", mGoods.getIs_normal());
                        intent.putExtra("type", "1");
                        intent.putExtra("num", mNum);
                        startActivity(intent);
                    } else {
                        ToastUtils.getInstance().showToast(mContext, object.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles a map that may hold "goods", "num" and "comment" entries, processed in that order,
     * so a map carrying both goods and a quantity sets the goods first.
     */
    DataListener mDataListener = new DataListener() {
        @Override
        public void returnData(Object object) {
            if (object != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> datas = (Map<String, Object>) object;
                if (datas.containsKey("goods")) {
                    mGoods = (Goods) datas.get("goods");
                    mGoods.setGoods_num(mNum);
                    mGoodsId = mGoods.getId();
                    isConcern(mGoods.getIsFavorite());
                    tv_apply.setText("立即购买");
                    tv_apply.setBackgroundResource(R.color.text_color_red);
                    tv_apply.setClickable(true);
                    tv_join_cart.setClickable(true);
                    // The three availability checks run in sequence, and a later one overwrites
                    // the earlier text. If storage is "0" and status is "0", the button reads
                    // "库存不足". Each check disables both the buy and cart buttons.
                    if (mGoods.getIs_store().equals("1")) {
                        tv_apply.setText("商品已下线");
                        tv_apply.setBackgroundResource(R.color.grey);
                        tv_apply.setClickable(false);
                        tv_join_cart.setClickable(false);
                    }
                    if (mGoods.getStatus().equals("0")) {
                        tv_apply.setText("商品已下架");
                        tv_apply.setBackgroundResource(R.color.grey);
                        tv_apply.setClickable(false);
                        tv_join_cart.setClickable(false);
                    }
                    if (mGoods.getStorage().equals("0")) {
                        tv_apply.setText("库存不足");
                        tv_apply.setBackgroundResource(R.color.grey);
                        tv_apply.setClickable(false);
                        tv_join_cart.setClickable(false);
                    }
                }
                // Updates the quantity used by the cart and buy requests and by the bonded total
                // check, and copies it into mGoods.
                if (datas.containsKey("num")) {
                    mNum = datas.get("num").toString();
                    mGoods.setGoods_num(mNum);
                }
                // Jumps to the comments tab with the same steps as a tab click in onClick, then
                // records index 2.
                if (datas.containsKey("comment")) {
                    ((BaseFragment) mFragments.get(2)).init();
                    mTitle.get(2).setTextColor(
                            getResources().getColor(R.color.text_color_red));
                    mTitle.get(mLastIndicator).setTextColor(
                            getResources().getColor(R.color.text_color_black));
                    mTab.get(2).setVisibility(View.VISIBLE);
                    mTab.get(mLastIndicator).setVisibility(View.INVISIBLE);
                    getSupportFragmentManager().beginTransaction()
                            .hide(mFragments.get(mLastIndicator))
                            .show(mFragments.get(2)).commit();
                    mLastIndicator = 2;
                }
            }
        }
    };

    /**
     * Finishes with RESULT_OK, returning the launching intent as the result data.
     */
    @Override
    public void exit() {
        Intent data = getIntent();
        setResult(RESULT_OK, data);
        finish();
    }

}
