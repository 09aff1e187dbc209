/*
 * Shows a full-width product option sheet. It has one row per SKU attribute with tappable option
 * tags, a header with image, price, stock and item code for the current combination, and a
 * quantity footer. The passed map supplies the attribute list, a limit map from combination key to
 * SkuLimit, the selected option per attribute id, the quantity and the Goods. Tapping a tag
 * updates mKey; setTitle then loads the matching SkuLimit into the header, and setLimit greys out
 * options whose combination has no entry. Apply caps the quantity at the stock, writes it back
 * into the passed map and returns the SKU id and quantity through DialogListener.returnActivity.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.flowlayout.FlowTagLayout;
import com.torrelix.mall.flowlayout.OnTagClickListener;
import com.torrelix.mall.flowlayout.TagAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Sku;
import com.torrelix.mall.vo.SkuLimit;
import com.torrelix.mall.vo.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsSelectDialog extends Dialog implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private ListView mListView;
    private CommonAdapter mListAdapter;
    private List<Sku> mList;
    private Map<String, Object> mSkuMap;
    /**
     * Maps a combination key to its SkuLimit. setTitle and setLimit look combinations up here
     * using keys built from attribute and option id pairs.
     */
    private Map<String, Object> mLimit;
    /**
     * Maps an attribute id to its selected option id, which together form the current combination
     * that the header shows.
     */
    private Map<String, Object> mKey;
    private Context mContext;
    private DialogListener mDialogListener;
    private ImageView iv_image;
    private ImageView iv_close;
    private ImageView iv_cross;
    private TextView tv_apply;
    private EditText et_goods_num;
    private TextView tv_amount;
    private TextView tv_storage;
    private TextView tv_goods_sku;
    /**
     * Holds the quantity as a decimal string. The text watcher and the minus button keep it at 1
     * or more.
     */
    private String mNum;
    private String mGoodsId;
    /**
     * Holds the stock of the current combination as a string. setTitle sets it, and apply caps
     * mNum at it.
     */
    private String mStorage;
    private Goods mGoods;

    public GoodsSelectDialog(Context context, Map<String, Object> map, DialogListener listener) {
        super(context, R.style.Transparent);
        mContext = context;
        mDialogListener = listener;
        mSkuMap = map;
        mList = (List<Sku>) mSkuMap.get("list");
        mLimit = (Map<String, Object>) mSkuMap.get("limit");
        mKey = (Map<String, Object>) mSkuMap.get("key");
        mNum = mSkuMap.get("num").toString();
        // The map is sorted by key so that iterating mKey in setTitle gives the same entry order
        // that setLimit gets by sorting its copies. Both methods then build key strings in one
        // order.
        mKey = StringUtils.sortMapByKey(mKey);
        mGoods = (Goods) map.get("goods");
        setContentView(R.layout.dialog_goods_select);
        show();
        initUI();
    }

    private void initUI() {
        // The window is widened to the screen width, read through the Activity's window manager,
        // so the context passed in must be an Activity.
        Window window = getWindow();
        window.setWindowAnimations(R.style.PopupUp);
        // 动态修改宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);

        iv_image = (ImageView) findViewById(R.id.iv_image);

        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);

        iv_cross = (ImageView) findViewById(R.id.iv_cross);
        iv_cross.setOnClickListener(this);

        // 应用
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);

        // 金额
        tv_amount = (TextView) findViewById(R.id.tv_amount);

        // 库存
        tv_storage = (TextView) findViewById(R.id.tv_storage);

        // 货号
        tv_goods_sku = (TextView) findViewById(R.id.tv_goods_sku);
        tv_goods_sku.setText("货号:" + mGoods.getSku());

        mListView = (ListView) findViewById(R.id.lv_listview);
        mListAdapter = new CommonAdapter<Sku>(mContext, mList, R.layout.item_goods_select) {
            @Override
            public void convert(ViewHolder holder, Sku item, int position) {
                holder.setText(R.id.tv_name, item.getAttr_name());
                FlowTagLayout ftl_tag = (FlowTagLayout) holder.getView(R.id.ftl_tag);
                // option is the row's own list. Its Is_default marks are edited in place by the
                // click handler and by setLimit, and the tag adapter draws its colours from them.
                final List<Sku.Option> option = item.getOption();
                final TagAdapter adapter = new TagAdapter<Sku.Option>(mContext, option, R.layout.item_tag_style4) {
                    @Override
                    public void convert(ViewHolder holder, Sku.Option item, int position) {
                        holder.setText(R.id.tv_tag, item.getOption_name());
                        if (item.getIs_default() == 0) {
                            // 未选
                            holder.setTextColorRes(R.id.tv_tag, R.color.text_color_black);
                            holder.setBackgroundResource(R.id.tv_tag, R.drawable.sharp_4dp_radius_grey_stroke);
                        } else if (item.getIs_default() == 1) {
                            // 选中
                            holder.setTextColorRes(R.id.tv_tag, R.color.text_color_red);
                            holder.setBackgroundResource(R.id.tv_tag, R.drawable.sharp_4dp_radius_red_stroke);
                        } else if (item.getIs_default() == 2) {
                            // 置灰
                            holder.setTextColorRes(R.id.tv_tag, R.color.white);
                            holder.setBackgroundResource(R.id.tv_tag, R.drawable.sharp_4dp_radius_grey_solid);
                        }
                    }
                };
                ftl_tag.setAdapter(adapter);
                ftl_tag.setOnTagClickListener(new OnTagClickListener() {
                    @Override
                    public void onItemClick(FlowTagLayout parent, View view, int position) {
                        Sku.Option value = option.get(position);
                        // Greyed options (2) ignore taps. Otherwise the tapped option becomes the
                        // only one marked 1 in its row, and the rest drop to 0.
                        if (value.getIs_default() != 2) {
                            for (int i = 0; i < option.size(); i++) {
                                if (i == position) {
                                    option.get(i).setIs_default(1);
                                } else {
                                    option.get(i).setIs_default(0);
                                }
                            }
                            // Records the choice for this attribute. The tag row is redrawn, the
                            // header reloads for the new combination, and setLimit works out which
                            // options in every row stay selectable.
                            mKey.put(item.getAttr_id(), option.get(position).getId());
                            adapter.notifyData(option);
                            setTitle();
                            setLimit();
                            // setLimit改了各行选项的状态, 重画所有行
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        };
        // The quantity controls live in a footer view, which is added before setAdapter because
        // older ListView versions require that order.
        View footView = LayoutInflater.from(mContext).inflate(R.layout.layout_goods_num, mListView, false);
        mListView.addFooterView(footView);
        mListView.setAdapter(mListAdapter);
        setTitle();
        setLimit();
        setCanceledOnTouchOutside(true);

        // 减
        TextView tv_minus = (TextView) footView.findViewById(R.id.tv_minus);
        tv_minus.setOnClickListener(this);

        // 数量
        et_goods_num = (EditText) footView.findViewById(R.id.et_goods_num);
        et_goods_num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only mNum is normalized, not the field. Typing "0" leaves "0" on screen while
                // mNum becomes "1", and clearing the field also gives "1".
                if (s != null && !TextUtils.isEmpty(s)) {
                    int num = Integer.valueOf(s.toString());
                    if (num <= 0) {
                        num = 1;
                    }
                    mNum = "" + num;
                } else {
                    mNum = "1";
                }
            }
        });
        et_goods_num.setOnClickListener(this);
        // The initial quantity is set after the watcher is attached so that it passes through the
        // watcher and mNum is normalized from the start.
        et_goods_num.setText(mNum);

        // 加
        TextView tv_add = (TextView) footView.findViewById(R.id.tv_add);
        tv_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_apply:
                // 库存限制
                if (Integer.valueOf(mNum) > Integer.valueOf(mStorage)) {
                    // For example, mNum "5" with mStorage "3" becomes "3", the toast shows, and
                    // the apply still goes through with the capped value.
                    mNum = mStorage;
                    ToastUtils.getInstance().showToast(mContext, "库存不足，你最多可以购买" + mStorage + "个", Toast.LENGTH_SHORT);
                }
                Map<String, Object> map = new HashMap<>();
                map.put("id", mGoodsId);
                map.put("num", mNum);
                // Writes the quantity back into the caller's map, so a dialog built later from the
                // same map opens with it.
                mSkuMap.put("num", mNum);
                mDialogListener.returnActivity(map);
                dismiss();
                break;
            case R.id.iv_close:
            case R.id.iv_cross:
                dismiss();
                break;
            case R.id.tv_minus:
                String num = mNum;
                // Decrements unless the quantity is 1 (an empty or non-positive field counts as 1).
                if (!num.equals("1")) {
                    int count = Integer.valueOf(num);
                    mNum = "" + (count - 1);
                    et_goods_num.setText(mNum);
                }
                break;
            case R.id.tv_add:
                num = mNum;
                // Increments are bounded by mGoods.getStorage(). With mNum "3" and a storage of
                // "3", the toast shows and the count stays at 3.
                if (Integer.valueOf(num) >= Integer.valueOf(mGoods.getStorage())) {
                    ToastUtils.getInstance().showToast(mContext, "库存不足", Toast.LENGTH_SHORT);
                    return;
                }
                int count = Integer.valueOf(num);
                mNum = "" + (count + 1);
                // setText runs the watcher, which stores the same value into mNum again.
                et_goods_num.setText(mNum);
                break;
            default:
                break;
        }
    }

    private void setTitle() {
        // When there are attributes, the header comes from the current combination's SkuLimit,
        // including the SKU id that apply returns. When there are none, it comes straight from the
        // Goods.
        if (mList.size() > 0) {
            String key = null;
            // Appends "attrId_optionId_" for each entry in mKey's sorted order, the same way
            // setLimit builds its trial keys.
            for (Map.Entry<String, Object> entry : mKey.entrySet()) {
                key += entry.getKey() + "_";
                key += entry.getValue() + "_";
            }
            // The current combination must have an entry in mLimit, because limit is used without
            // a null check.
            SkuLimit limit = (SkuLimit) mLimit.get(key);
            ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/goods/s/" + limit.getCover(), iv_image);
            tv_amount.setText("¥" + limit.getPrice());
            tv_storage.setText("库存:" + limit.getStorage());
            mGoodsId = "" + limit.getSku_id();
            tv_goods_sku.setText("货号:" + limit.getSku());
            mStorage = limit.getStorage();
        } else {
            ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/goods/s/" + mGoods.getCover(), iv_image);
            tv_amount.setText("¥" + mGoods.getPrice());
            tv_storage.setText("库存:" + mGoods.getStorage());
            tv_goods_sku.setText("货号:" + mGoods.getSku());
            mStorage = mGoods.getStorage();
        }
    }

    /**
     * 设置是否可选
     */
    private void setLimit() {
        // Is_default: 0 selectable, 1 selected, 2 greyed. The option in mKey is selected (marks left
        // by a dialog closed without applying are redone); for each other option, tests whether
        // swapping it into the current selection gives a key in mLimit.
        for (Sku item : mList) {
            // Walks every option of every attribute row and rewrites its Is_default mark from
            // scratch.
            List<Sku.Option> option = item.getOption();
            for (Sku.Option value : option) {
                // Only options other than the attribute's current choice are tested. The current
                // choice is simply marked 1 below.
                if (!value.getId().equals(mKey.get(item.getAttr_id()))) {
                    // temp is a copy of mKey, so the trial swap never changes the real selection.
                    Map<String, Object> temp = new HashMap<>();
                    for (Map.Entry<String, Object> entry : mKey.entrySet()) {
                        temp.put(entry.getKey(), entry.getValue());
                    }
                    if (!value.getId().equals(mKey.get(item.getAttr_id()))) {
                        temp.put(item.getAttr_id(), value.getId());
                    }
                    // Sorted like mKey so that the key string follows the same entry order
                    // setTitle uses.
                    temp = StringUtils.sortMapByKey(temp);
                    String key = null;
                    for (Map.Entry<String, Object> entry : temp.entrySet()) {
                        key += entry.getKey() + "_";
                        key += entry.getValue() + "_";
                    }
                    // For example, with color red and size M selected, the size L option stays
                    // selectable only if the key for red with L is present in mLimit; otherwise it
                    // is greyed and its taps are ignored.
                    if (mLimit.containsKey(key)) {
                        // 可选
                        value.setIs_default(0);
                    } else {
                        // 不可选
                        value.setIs_default(2);
                    }
                } else {
                    // The attribute's selected option is marked; the options after it are checked too.
                    value.setIs_default(1);
                    continue;
                }
            }
        }
    }
}
