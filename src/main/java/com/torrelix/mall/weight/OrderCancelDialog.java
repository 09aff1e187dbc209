/*
 * Shows a full-width dialog that lists fixed order-cancellation reasons as single-choice rows. The
 * constructor shows the dialog and then calls initUI. initUI stretches the window to the screen
 * width, fills mList with ten SortIndex entries, binds them through a CommonAdapter and handles
 * row taps. A row tap flags exactly the tapped entry and refreshes the list. Confirming reads the
 * flagged entry's name and passes it to the DialogListener. Either close icon only dismisses.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 取消订单dialog
 *
 */
public class OrderCancelDialog extends Dialog implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    /**
     * dialog返回数据接口
     */
    private DialogListener mDialogListener;

    // 关闭
    private ImageView iv_close;
    // 取消原因数据
    private ListView mListView;
    private CommonAdapter mListAdapter;
    /**
     * setList, the adapter, the row-tap handler and onClick all share this list. Its order is the
     * display order, so a row position indexes it directly.
     */
    private List<SortIndex> mList = new ArrayList<>();
    // 关闭、确定
    private ImageView iv_cross;
    private TextView tv_apply;

    /**
     * 构造函数
     * @param context
     * @param mDialogListener
     */
    public OrderCancelDialog(Context context, DialogListener mDialogListener) {
        super(context, R.style.Transparent);
        mContext = context;
        this.mDialogListener = mDialogListener;
        setContentView(R.layout.dialog_order_cancel);
        show();
        initUI();
    }

    private void initUI() {
        // 动画
        Window window = getWindow();
        window.setWindowAnimations(R.style.PopupUp);
        // 获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        // 宽度铺满屏幕
        window.setAttributes(lp);

        // 关闭
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        // 关闭
        iv_cross = (ImageView) findViewById(R.id.iv_cross);
        iv_cross.setOnClickListener(this);
        // 确定
        tv_apply = (TextView) findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        // 取消原因数据
        setList("订单不能按预计时间送达");
        setList("配送信息有误");
        setList("忘记使用优惠券");
        setList("商品买错了(颜色、尺寸、数量等弄错了)");
        setList("重复下单/误下单");
        setList("支付方式有误/无法支付");
        setList("其他渠道价格更低");
        setList("该商品美购降价了");
        setList("不想买了");
        setList("其他原因");
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListAdapter = new CommonAdapter<SortIndex>(mContext, mList, R.layout.item_order_cancel) {
            @Override
            public void convert(ViewHolder holder, SortIndex item, int position) {
                // The radio is set in both branches, so each bound row shows exactly its own
                // entry's flag and never keeps a previous state.
                if (item.isClick())
                    holder.setChecked(R.id.rb_click, true);
                else
                    holder.setChecked(R.id.rb_click, false);

                holder.setText(R.id.tv_content, item.getName());
            }
        };
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Gives single-choice behaviour: only index i is flagged and every other entry is
                // cleared. Tapping position 3, for example, leaves only the fourth reason
                // selected.
                for (int j = 0 ; j < mList.size(); j++) {
                    if (i == j) {
                        mList.get(j).setClick(true);
                    } else {
                        mList.get(j).setClick(false);
                    }
                }
                // Rebinds the rows so that the radio buttons follow the flags just changed.
                mListAdapter.notifyData(mList);
            }
        });

        // 点击空白处消失
        setCanceledOnTouchOutside(true);
    }

    /**
     * 设置取消原因数据
     * @param name
     */
    private void setList(String name) {
        SortIndex sort = new SortIndex();
        sort.setName(name);
        mList.add(sort);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
            case R.id.iv_cross:
                dismiss();
                break;
            case R.id.tv_apply:
                // The loop keeps the name of the last flagged entry; after any row tap exactly one
                // entry is flagged. If none is flagged, reason stays empty, a toast is shown and
                // the dialog stays open.
                String reason = "";
                for (SortIndex sort : mList) {
                    if (sort.isClick()) {
                        reason = sort.getName();
                    }
                }
                if (TextUtils.isEmpty(reason)) {
                    ToastUtils.getInstance().showToast(mContext, "请选择一个取消原因", Toast.LENGTH_SHORT);
                } else {
                    mDialogListener.returnActivity(reason);
                    dismiss();
                }
                break;
        }
    }
}
