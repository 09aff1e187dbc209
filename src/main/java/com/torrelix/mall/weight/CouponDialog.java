/*
 * Shows a full-width list of coupons and lets the slot at mPosition in mUseList pick, switch or
 * drop a coupon. A row is checked when any slot holds that coupon, and it is marked as used when a
 * slot other than mPosition holds it. Tapping a row changes mUseList in place, passes that same
 * list to the DialogListener and dismisses the dialog. Coupons in the two lists are matched only
 * by log id.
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

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.vo.Coupon;
import com.torrelix.mall.vo.ViewHolder;

import java.util.List;

/**
 * 优惠券对话框
 */

public class CouponDialog extends Dialog implements View.OnClickListener{
    private Context mContext;
    /**
     * mList holds the coupons on offer. mUseList holds one coupon per slot, and a blank Coupon
     * with value "0" stands for no coupon in that slot.
     */
    private List<Coupon> mList;
    private List<Coupon> mUseList;
    private DialogListener mDialogListener;
    private ImageView iv_close;
    private CommonAdapter mListAdapter;
    private ListView mListView;
    /**
     * This is the index into mUseList of the slot this dialog edits.
     */
    private int mPosition;

    public CouponDialog(Context context, int position, List<Coupon> useList, List<Coupon> list, DialogListener dialogListener) {
        super(context, R.style.Transparent);
        mContext = context;
        mList = list;
        mUseList = useList;
        mPosition = position;
        mDialogListener = dialogListener;
        setContentView(R.layout.dialog_coupon);
        show();
        initUI();
    }


    private void initUI() {
        Window window = getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.PopupUp);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.lv_listview);
        mListAdapter = new CommonAdapter<Coupon>(mContext,mList,R.layout.item_coupon) {
            @Override
            public void convert(ViewHolder holder, Coupon item, int position) {
                holder.setText(R.id.tv_value,item.getValue());
                holder.setText(R.id.tv_quota,item.getQuota());
                holder.setText(R.id.tv_name,item.getName());
                holder.setText(R.id.tv_time,item.getCoupon_end() + "到期");
                holder.setText(R.id.tv_left,"还剩" + item.getEnd_lastday() + "天");
                holder.setText(R.id.tv_scope,item.getScope());
                //判断是否使用过此优惠券
                boolean isUsed = false;
                // Every slot is scanned. A coupon counts as taken if any non-null slot has a
                // non-empty log id equal to this row's log id.
                for(Coupon items : mUseList){
                    if(items != null && !TextUtils.isEmpty(items.getLog_id())){
                        if(items.getLog_id().equals(item.getLog_id())){
                            isUsed = true;
                        }
                    }
                }
                holder.setVisible(R.id.rb_select,View.VISIBLE);
                // The tv_used mark is hidden when the holder is this dialog's own slot and shown
                // when another slot holds the coupon.
                if(isUsed){
                    //判断是不是属于自己的优惠券
                    if(!TextUtils.isEmpty(mUseList.get(mPosition).getLog_id())
                            && mUseList.get(mPosition).getLog_id().equals(item.getLog_id())){
                        holder.setVisible(R.id.tv_used, View.GONE);
                    }else{
                        holder.setVisible(R.id.tv_used,View.VISIBLE);
                    }
                    holder.setChecked(R.id.rb_select,true);
                }else{
                    holder.setChecked(R.id.rb_select,false);
                }
            }
        };
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //判断新选择的优惠券是不是自己的优惠券
                if(!TextUtils.isEmpty(mUseList.get(mPosition).getLog_id())
                        && mUseList.get(mPosition).getLog_id().equals(mList.get(i).getLog_id())){
                    //取消使用
                    Coupon coupon = new Coupon();
                    coupon.setValue("0");
                    mUseList.set(mPosition,coupon);
                }else{
                    //其它位置已使用该优惠券时取消
                    for(int j = 0; j < mUseList.size();j++){
                        if(!TextUtils.isEmpty(mUseList.get(j).getLog_id())){
                            if(mUseList.get(j).getLog_id().equals(mList.get(i).getLog_id())){
                                Coupon coupon = new Coupon();
                                coupon.setValue("0");
                                mUseList.set(j,coupon);
                            }
                        }
                    }
                    //替换
                    mUseList.set(mPosition,mList.get(i));
                }
                // The listener receives the same list object that was just changed.
                mDialogListener.returnActivity(mUseList);
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                dismiss();
                break;
        }
    }
}
