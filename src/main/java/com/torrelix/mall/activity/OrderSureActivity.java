/*
 * Shows the order confirmation screen. It parses the order preview JSON from the intent extra
 * "extra", fills the address header, lists one row per store group with a coupon picker and a
 * nested goods list, and shows price, freight, tax and coupon totals in the footer. setViews loads
 * the data and resets mCouponArr to one zero-valued coupon per group, so coupon indexes match
 * mList positions. setMoney recomputes every total whenever the data or a coupon choice changes.
 * Submitting posts the address, delivery option, token and chosen coupon log ids through
 * MessageHandler; on success PaymentActivity opens and this screen finishes.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Address;
import com.torrelix.mall.vo.Coupon;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.OrderSure;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.CouponDialog;
import com.torrelix.mall.weight.DeliveryTimeDialog;
import com.torrelix.mall.weight.TaxDetailsDialog;
import com.torrelix.mall.weight.TaxOrderDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSureActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Endpoint that places the order; used by httpRequest.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Cart/createOrderToDb";
    /**
     * Endpoint that re-runs order confirmation for a newly chosen address; used by
     * httpRequestAddress.
     */
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/Cart/orderConfirm";
    //订单申请
    private TextView tv_apply;
    //订单总额
    private TextView tv_order_amount;
    //实际商品价格
    private TextView tv_price;
    //实际商品税费
    private TextView tv_tax;
    //实际商品运费
    private TextView tv_freight;
    //优惠金额
    private TextView tv_coupon_money;
    private CommonAdapter mListAdapter;
    private LayoutInflater mInflater;
    private Context mContext;
    private ListView mListView;
    private View mHeadView;
    private View mFootView;
    //地址容器
    private LinearLayout ll_address;
    //收货人及电话
    private TextView tv_name;
    private TextView tv_phone;
    private TextView tv_address;
    //配置收货时间
    private TextView tv_delivery_time;
    /**
     * Holds one Coupon per store group, at the same index as mList; a value of "0" means no coupon
     * is chosen for that group.
     */
    private List<Coupon> mCouponArr;
    private List<OrderSure> mList;
    private List<String> mIds;
    private Address mAddress;
    /**
     * Token read from the confirmation data in setViews and sent back unchanged when the order is
     * placed.
     */
    private String mToken;
    /**
     * mType and mNum come straight from the intent and are forwarded unchanged to both requests.
     */
    private String mType;
    private String mNum;
    private String mAddressId;
    /**
     * Delivery option sent with the order: "0" any time, "1" workdays only, "2" holidays only,
     * matching the labels set in onClick.
     */
    private String mDelivery = "0";
    /**
     * Grand total: goods price plus freight plus tax, minus coupons.
     */
    private float mOrderAmount;

    //税费说明
    private ImageView iv_tax_hint;
    /**
     * Tax on goods prices alone, summed over all groups without any freight share; shown by
     * TaxDetailsDialog.
     */
    private float mGoodsTax;
    /**
     * Difference between total tax and goods-only tax, that is, the part of the tax caused by
     * freight.
     */
    private float mFreightTax;
    /**
     * Ensures TaxOrderDialog and the tax hint icon appear at most once per activity instance, the
     * first time total tax is above zero.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_order_sure, R.string.text_order_sure);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mList = new ArrayList<>();
        mCouponArr = new ArrayList<>();

        String json = getIntent().getStringExtra("extra");
        // Unchecked cast; the id list is only forwarded to the server and never read locally.
        mIds = (List<String>) getIntent().getSerializableExtra("ids");
        mType = getIntent().getStringExtra("type");
        mNum = getIntent().getStringExtra("num");

        mContext = this;
        mInflater = LayoutInflater.from(this);
        mListView = (ListView) findViewById(R.id.lv_listview);

        // Binds one store group per row: the store and warehouse names, the coupon row, and a
        // nested goods list.
        mListAdapter = new CommonAdapter<OrderSure>(this, mList, R.layout.item_order_sure) {
            @Override
            public void convert(ViewHolder holder, final OrderSure item, final int position) {
                holder.setText(R.id.tv_shop, item.getWare());
                holder.setText(R.id.tv_warehouse, item.getWare_name());

                // The coupon row appears only when the group has available coupons; its label
                // shows the count, for example 2 coupons give "2张可用".
                if (item.getCoupon() != null && item.getCoupon().size() > 0) {
                    holder.setVisible(R.id.rl_coupon, View.VISIBLE);
                    holder.setText(R.id.tv_coupon_num, item.getCoupon().size() + "张可用");
                } else
                    holder.setVisible(R.id.rl_coupon, View.GONE);

                // Shows the value of the coupon chosen for this group; the "0" placeholder set by
                // setViews shows as empty text.
                if (mCouponArr.get(position) != null && !mCouponArr.get(position).getValue().equals("0")) {
                    holder.setText(R.id.tv_coupon, "¥" + mCouponArr.get(position).getValue());
                } else {
                    holder.setText(R.id.tv_coupon, "");
                }

                holder.setOnClickListener(R.id.rl_coupon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog receives this row's index and the whole current coupon list;
                        // its callback replaces mCouponArr, then refreshes the rows and recomputes
                        // totals.
                        new CouponDialog(mContext, position, mCouponArr, item.getCoupon(), new DialogListener() {
                            @Override
                            public void returnActivity(Object responseObject) {
                                mCouponArr = (List<Coupon>) responseObject;
                                mListAdapter.notifyData(mList);
                                setMoney();
                            }
                        });
                    }
                });

                List<Goods> list = item.getGoods();

                // Each bind sets a new adapter on the row's inner ListView, built from that
                // group's goods.
                ListView listView = (ListView) holder.getView(R.id.lv_listview);
                CommonAdapter adapter = new CommonAdapter<Goods>(mContext, list, R.layout.item_order_goods) {
                    @Override
                    public void convert(ViewHolder holder, Goods item, int position) {
                        // Image URL is a fixed prefix followed by the cover file name from the
                        // goods data.
                        holder.setImageByUrl(R.id.iv_image, "https://cdn.shop.example/uploads/goods/s/" + item.getCover());
                        holder.setText(R.id.tv_name, item.getName());
                        holder.setText(R.id.tv_price, "￥" + item.getGoods_price());
                        holder.setText(R.id.tv_num, "x" + item.getGoods_num());
                    }
                };
                listView.setAdapter(adapter);
            }
        };

        // Header and footer are added before setAdapter; their child views are looked up later
        // through mHeadView and mFootView.
        mHeadView = mInflater.inflate(R.layout.layout_order_sure_head, mListView, false);
        mListView.addHeaderView(mHeadView);

        mFootView = mInflater.inflate(R.layout.layout_order_sure_foot, mListView, false);
        mListView.addFooterView(mFootView);

        mListView.setAdapter(mListAdapter);

        //订单申请
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        //订单总额
        tv_order_amount = (TextView) findViewById(R.id.tv_order_amount);
        //地址容器
        ll_address = (LinearLayout) mHeadView.findViewById(R.id.ll_address);
        ll_address.setOnClickListener(this);
        //收货人及电话
        tv_name = (TextView) mHeadView.findViewById(R.id.tv_name);
        tv_phone = (TextView) mHeadView.findViewById(R.id.tv_phone);
        tv_address = (TextView) mHeadView.findViewById(R.id.tv_address);
        //配置收货时间
        tv_delivery_time = (TextView) mHeadView.findViewById(R.id.tv_delivery_time);
        tv_delivery_time.setOnClickListener(this);

        //实际商品价格
        tv_price = (TextView) mFootView.findViewById(R.id.tv_price);
        //实际商品税费
        tv_tax = (TextView) mFootView.findViewById(R.id.tv_tax);
        //实际商品运费
        tv_freight = (TextView) mFootView.findViewById(R.id.tv_freight);
        //优惠金额
        tv_coupon_money = (TextView) mFootView.findViewById(R.id.tv_coupon_money);

        //税费说明
        iv_tax_hint = (ImageView) mFootView.findViewById(R.id.iv_tax_hint);
        iv_tax_hint.setOnClickListener(this);

        // Runs last because it writes into the header and footer views looked up above.
        setViews(json);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ll_address://配置收货地址
                Intent intent = new Intent(this, AddressActivity.class);
                // Passes extra 1 and, when an address is already set, its id; request code 0.
                intent.putExtra("extra", 1);
                if (mAddress != null) {
                    intent.putExtra("addressId", mAddress.getId());
                }

                startActivityForResult(intent, 0);
                break;
            case R.id.tv_delivery_time: //配置收货时间
                // The dialog gets the current option, and its callback result is turned into a
                // string to update mDelivery and the label.
                new DeliveryTimeDialog(mContext, mDelivery, new DialogListener() {
                    @Override
                    public void returnActivity(Object responseObject) {
                        mDelivery = responseObject.toString();
                        if (mDelivery.equals("0"))
                            tv_delivery_time.setText("收货时间:收货时间不限");
                        else if (mDelivery.equals("1"))
                            tv_delivery_time.setText("收货时间:仅工作日收货");
                        else if (mDelivery.equals("2"))
                            tv_delivery_time.setText("收货时间:仅节假日收货");
                    }
                });
                break;
            case R.id.tv_apply: //订单申请
                if (mAddress == null) {
                    ToastUtils.getInstance().showToast(this, "请填写收货地址", Toast.LENGTH_SHORT);
                    return;
                }
                // Disables the button so the order cannot be submitted twice; mResponseListener
                // makes it clickable again when a response arrives.
                view.setClickable(false);
                httpRequest();
                break;
            case R.id.iv_tax_hint:
                new TaxDetailsDialog(mContext, mGoodsTax, mFreightTax);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onInit(Intent intent) {
        // An id of "0" clears the header labels and mAddress, so a later submit stops at the
        // missing-address check; any other id triggers a new confirmation request.
        mAddressId = intent.getStringExtra("extra");
        if (mAddressId.equals("0")) {
            tv_name.setText("姓名");
            tv_phone.setText("手机号码");
            tv_address.setText("收货地址");
            mAddress = null;
        } else {
            httpRequestAddress();
        }
    }

    /**
     * Builds the order request from the current state; couponarr holds one log id per store group,
     * in mList order.
     */
    private void httpRequest() {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> maps = new HashMap<>();

        params.put("address_id", mAddress.getId());
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("source", "4");
        params.put("delivery", mDelivery);
        params.put("type", mType);
        params.put("ids", mIds);
        params.put("num", mNum);

        params.put("token", mToken);
        List<String> list = new ArrayList<>();
        for (Coupon coupon : mCouponArr) {
            list.add(coupon.getLog_id());
        }
        params.put("couponarr", list);

        maps.put("url", BASE_URL);
        maps.put("listener", mResponseListener);
        maps.put("context", this);

        MessageHandler.getInstance().submit(maps, params);
    }

    /**
     * Re-enables the submit button before anything else, so the user can retry after an error code
     * or a JSON error. Code 1 opens PaymentActivity with the "data" string and finishes; any other
     * code shows the server's msg.
     */
    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object o) {
            tv_apply.setClickable(true);

            if (o != null) {
                Map<String, String> map = (Map) o;
                String json = map.get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("code") == 1) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, PaymentActivity.class);
                        intent.putExtra("extra", jsonObject.getString("data"));
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Expects a top-level object whose "data" holds token, member_address and list. It replaces
     * mList, resets every coupon choice to "0" (so choices made before an address change are
     * dropped), then recomputes totals.
     */
    private void setViews(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json).getJSONObject("data");

            mToken = jsonObject.getString("token");

            Gson gson = new Gson();
            String address = jsonObject.getString("member_address");
            mAddress = gson.fromJson(address, Address.class);
            // When Gson gives null, the address labels keep their previous text.
            if (mAddress != null) {
                tv_name.setText(mAddress.getTruename());
                tv_phone.setText(mAddress.getPhone());
                tv_address.setText(mAddress.getArea_info() + "  " + mAddress.getAddress());
            }

            String list = jsonObject.getString("list");
            mList = gson.fromJson(list, new TypeToken<List<OrderSure>>() {
            }.getType());
            mListAdapter.notifyData(mList);

            // Rebuilds the coupon list so its size equals mList's size; setMoney and the adapter
            // index it by group position.
            mCouponArr.clear();
            for (int i = 0; i < mList.size(); i++) {
                Coupon coupon = new Coupon();
                coupon.setValue("0");
                mCouponArr.add(coupon);
            }

            setMoney();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each group, setMoney sums the goods prices, subtracts the group's coupon, decides
     * freight, computes tax when required, then adds these to the general totals. It writes the
     * four footer fields and the order total.
     */
    private void setMoney() {
        float generalTotalPrice = 0.0f; //计算商品总价
        float generalTotalFreight = 0.0f; //计算商品总运费
        float generalTotalTax = 0.0f; //计算商品总税费
        float generalTotalCoupon = 0.0f; //计算商品总优惠金额
        mGoodsTax = 0.0f;
        int i = 0;
        String is_normal = "1";
        for (OrderSure order : mList) {
            float totalPrice = 0.0f; //计算商品总价
            float totalFreight = 0.0f; //计算商品总运费
            float totalTax = 0.0f; //计算商品总税费
            float preferentialPrice = 0.0f; //计算商品特殊优惠后的商品价格

            List<Goods> goodsList = order.getGoods();
            List<Float> goods_price = new ArrayList<>();
            List<Float> goods_tax = new ArrayList<>();

            for (Goods goods : goodsList) {
                // Uses goods_price unless it is empty or parses to 0, in which case it falls back
                // to price, then multiplies by quantity; for example, "12.5" with quantity 2 gives
                // 25.
                String goods_p = goods.getGoods_price(); //商品的实际价格
                float pr = 0.0f;
                if (!TextUtils.isEmpty(goods_p)) {
                    pr = Float.valueOf(goods_p);
                }
                if (pr == 0) {
                    pr = Float.valueOf(goods.getPrice()); //没有实际价格时使用商品价格
                }
                pr *= Integer.valueOf(goods.getGoods_num());
                goods_price.add(pr);
                goods_tax.add(Float.valueOf(goods.getTax_info().getTaxs()));
                totalPrice += pr;
                // is_normal keeps the value of the last goods item seen; "0" switches on tax
                // calculation for the group below.
                is_normal = goods.getIs_normal();
            }
            generalTotalPrice += totalPrice; //商品实际总价
            // The coupon counts toward the discount total but is taken off only the group's
            // totalPrice, which then serves as the base for the freight threshold and the tax.
            generalTotalCoupon += Float.valueOf(mCouponArr.get(i).getValue());
            totalPrice -= Float.valueOf(mCouponArr.get(i).getValue());

            //单个商店总运费的计算
            preferentialPrice = order.getSpecial_events_amount(); //特殊订单类型享有优惠的商品购买金额
            //优惠券是否参与运费计算，1为参与
            if (1 == order.getSpecial_filter_coupon()){
                preferentialPrice = order.getSpecial_events_amount() - Float.valueOf(mCouponArr.get(i).getValue());
            }
            if (order.getSpecial_postage_quota() > 0 && order.getSpecial_postage_quota() <= preferentialPrice){//用于特殊订单类型的免邮额度，当特殊订单类型的金额大于等于该金额时，免邮费
                totalFreight = 0.0f;
            }else{
                // Otherwise freight is charged when postage_quota is 0 or the price minus
                // no_freight_amount is below it; for example, 180 minus 30 gives 150, which is
                // below a quota of 199, so freight applies.
                float freightPrice = totalPrice - order.getNo_freight_amount(); //计算实际运费的商品价格
                //订单价格未达到免运费的价格时，计算运费
                if(order.getPostage_quota() == 0 || freightPrice < order.getPostage_quota()){
                    totalFreight = getFreight(order);
                }
            }

            //存在固定税费
            if (is_normal.equals("0"))
                totalTax = getTax(goods_price, goods_tax, totalPrice, totalFreight);

            // Rounds the group tax through a string with StringUtils.float45 and parses it back to
            // a float.
            totalTax = Float.valueOf(StringUtils.float45(totalTax));

            generalTotalFreight += totalFreight; //商品总运费
            generalTotalTax += totalTax; //商品总税费
            // totalTax is reused for the goods-only tax after it has been added to
            // generalTotalTax, so this value affects only mGoodsTax.
            totalTax = getGoodsTax(goods_price, goods_tax);
            mGoodsTax += totalTax;
            i++;
        }

        if (generalTotalTax > 0 && isFirst) {
            isFirst = false;
            new TaxOrderDialog(mContext);
            iv_tax_hint.setVisibility(View.VISIBLE);
            // mFreightTax is set only in this first-time branch.
            mFreightTax = Math.abs(generalTotalTax - mGoodsTax);
        }

        tv_price.setText("¥" + StringUtils.float00(generalTotalPrice));
        tv_freight.setText("¥" + StringUtils.float00(generalTotalFreight));
        tv_tax.setText("¥" + StringUtils.float00(generalTotalTax));
        tv_coupon_money.setText("-¥" + StringUtils.float00(generalTotalCoupon));

        // generalTotalPrice is taken before coupons, so the coupon total is subtracted exactly
        // once here.
        mOrderAmount = generalTotalPrice + generalTotalFreight + generalTotalTax - generalTotalCoupon;
        tv_order_amount.setText("¥" + StringUtils.float00(mOrderAmount));
    }

    //获取运费
    private float getFreight(OrderSure order) {
        // First weight is charged at first_price; any weight beyond it adds add_price for each
        // started add_num step, with at least one step. Example: first 1 at 10, step 0.5 at 4,
        // weight 2.2 gives an excess of 1.2, ceil(2.4) = 3 steps, so 10 + 12 = 22; weight 1.3
        // gives one step, so 14. Missing freight info gives 0.
        float goodsKg = order.getGoods_kg(); //商品总重量
        OrderSure.FreightInfo freight = order.getFreight_info();
        if (freight == null) return 0.0f;
        float first_num = Float.valueOf(freight.getFirst_num()); //首重重量
        float first_price = Float.valueOf(freight.getFirst_price()); //首重价格
        float add_num = Float.valueOf(freight.getAdd_num()); //续重重量
        float add_price = Float.valueOf(freight.getAdd_price()); //续重价格

        //实际运费 = 首重价格 + 续重次数 * 续重价格，超出首重时至少计一次续重
        float freightFee = 0.0f;
        if (goodsKg <= first_num) {
            freightFee = first_price;
        } else {
            float exceedNum = goodsKg - first_num;
            double addTimes;
            if (exceedNum <= add_num) {
                addTimes = 1.0;
            } else {
                addTimes = Math.ceil(exceedNum / add_num);
            }
            freightFee = (float) (add_price * addTimes + first_price);
        }
        return freightFee;
    }

    //获取税费
    private float getTax(List<Float> goods_price, List<Float> goods_tax, float total_fee, float freightFee) {
        // Splits the freight across items in proportion to price, then applies each item's percent
        // rate to its price plus its freight share. Example: prices 60 and 40, a total of 100,
        // freight 10 and rates 10 and 20 give shares of 6 and 4 and a tax of 6.6 + 8.8 = 15.4.
        int i = 0;
        float totalTax = 0.0f;
        for (float f : goods_price) {
            float tax = goods_tax.get(i);
            // goods_price and goods_tax are filled in the same loop, so index i pairs each price
            // with its rate; each share and each tax is rounded by StringUtils.float450.
            float fee = Float.valueOf(StringUtils.float450(f * freightFee / total_fee));
            totalTax += Float.valueOf(StringUtils.float450((f + fee) * tax / 100.0f));
            i++;
        }
        return totalTax;
    }

    /**
     * Same per-item percent tax without any freight share; prices 60 and 40 at 10 and 20 percent
     * give 6 + 8 = 14.
     */
    private float getGoodsTax(List<Float> goods_price, List<Float> goods_tax) {
        int i = 0;
        float totalTax = 0.0f;
        for (float f : goods_price) {
            float tax = goods_tax.get(i);
            totalTax += Float.valueOf(StringUtils.float450(f  * tax / 100.0f));
            i++;
        }
        return totalTax;
    }

    /**
     * 选择地址后重新确认订单
     */
    private void httpRequestAddress() {
        // Sends the same ids, type and num as the original order, plus the new address id; no
        // token is sent.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> maps = new HashMap<>();

        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("ids", mIds);
        params.put("type", mType);
        params.put("num", mNum);
        params.put("address_id", mAddressId);

        maps.put("url", BASE_URL2);
        maps.put("context", this);
        maps.put("listener", mAddressListener);

        MessageHandler.getInstance().submit(maps, params);
    }

    /**
     * On code 1, passes the whole response to setViews, which reads its "data" again and so resets
     * coupon choices and totals; other codes show the server's msg.
     */
    ResponseListener mAddressListener = new ResponseListener() {

        @Override
        public void onResponse(Object o) {
            if (o != null) {
                Map<String, String> map = (Map) o;
                String json = map.get("json").toString();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("code") == 1) {
                        setViews(json);
                    } else {
                        ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
