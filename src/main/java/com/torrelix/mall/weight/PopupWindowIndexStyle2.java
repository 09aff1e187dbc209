/*
 * Shows a drop-down panel with a grid of checkable SortIndex tags and "reset" and "apply" buttons,
 * and reports back through a DialogListener. Each tag's checked state is kept in the SortIndex
 * objects of the list handed in, so the caller's items see every toggle. Either button first calls
 * returnActivity(true) and then dismisses. Dismissing always triggers onDismiss, which calls
 * returnActivity(false), so the listener gets true then false after a button, and only false after
 * an outside touch or back press.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.vo.ViewHolder;

import java.util.List;

public class PopupWindowIndexStyle2 extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

    private final String TAG = getClass().getSimpleName();
    private List<SortIndex> mList;
    private boolean mFlag = false;
    private Context mContext;
    private View mPopupView;
    private TextView tv_reset;
    private TextView tv_apply;
    private GridView gv_gridview;
    private CommonAdapter mAdapter;
    private DialogListener mDialogListener;

    public PopupWindowIndexStyle2(Context context, List<SortIndex> list, DialogListener listenser){
        mContext = context;
        mList = list;
        mDialogListener = listenser;
        initPopupWindow();
    }

    protected void initPopupWindow() {
        // The context is cast to Activity to reach its layout inflater, so it must be an Activity;
        // any other Context throws ClassCastException here.
        mPopupView = (((Activity) mContext).getLayoutInflater()).inflate(
                R.layout.dialog_index_style2, null);
        this.setContentView(mPopupView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // A fully transparent background drawable: the popup has a background set while only the
        // inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        // Registers this class as its own dismiss listener, so every way of closing the popup ends
        // in onDismiss.
        this.setOnDismissListener(this);
        tv_reset = (TextView) mPopupView.findViewById(R.id.tv_reset);
        tv_reset.setOnClickListener(this);
        tv_apply = (TextView) mPopupView.findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        gv_gridview = (GridView) mPopupView.findViewById(R.id.gv_gridview);

        // Each grid cell is a CheckBox bound to one SortIndex; its checked state is taken from
        // item.isClick(), so a recycled cell shows the item's stored state rather than a leftover
        // one.
        mAdapter = new CommonAdapter<SortIndex>(mContext, mList, R.layout.item_tag_style3) {
            @Override
            public void convert(ViewHolder holder, SortIndex item, int position) {
                final CheckBox cb_tag = (CheckBox) holder.getView(R.id.cb_tag);
                cb_tag.setText(item.getName());
                cb_tag.setChecked(item.isClick());
                final SortIndex sortIndex = item;
                // The click handler updates the model as well as the view, so the choice survives
                // the cell being rebound while scrolling.
                cb_tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Inverts the stored flag, e.g. isClick() false gives true, then writes it
                        // back to the item and forces the box to match it.
                        boolean isClick = false ;
                        if(!sortIndex.isClick()){
                            isClick = true;
                        }
                        sortIndex.setClick(isClick);
                        cb_tag.setChecked(isClick);
                    }
                });
            }
        };
        gv_gridview.setAdapter(mAdapter);
    }



    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_reset:
                mFlag = false;
                // Reset clears the flag on every item in the shared list before notifying, so the
                // caller reads an empty selection; the grid itself isn't refreshed because the
                // popup closes right away.
                for (SortIndex item : mList){
                    item.setClick(false);
                }
                // returnActivity(true) must come before dismiss(), because dismiss() runs
                // onDismiss synchronously and sends false next.
                mDialogListener.returnActivity(true);
                dismiss();
                mFlag = true;
                break;
            case R.id.tv_apply:
                mFlag = false;
                mDialogListener.returnActivity(true);
                dismiss();
                mFlag = true;
                break;
        }
    }

    @Override
    public void onDismiss() {
        mDialogListener.returnActivity(false);
    }
}
