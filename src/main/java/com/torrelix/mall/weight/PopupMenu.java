/*
 * A focusable, wrap-content popup menu of shortcuts to home, messages, share, cart, search and the
 * seckill reminder, inflated from popupwindow_menu. The constructor builds the window and wires
 * every entry to one shared listener. showMenu turns on the entries the caller lists. Each tap
 * first dismisses the popup, then either starts an activity from mContext or, for share, reports
 * the id to the DialogListener. The context must be an Activity, because inflation, finish and
 * startActivityForResult all cast it.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.CartActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.MessageActivity;
import com.torrelix.mall.activity.SearchActivity;
import com.torrelix.mall.activity.SecKillRemindActivity;
import com.torrelix.mall.listener.DialogListener;

import java.util.List;

public class PopupMenu extends PopupWindow {

    private Context mContext;
    private DialogListener mDialogListener;
    private View mPopupView;

    private TextView tv_home;
    private TextView tv_message;
    private TextView tv_share;
    private TextView tv_cart;
    private TextView tv_search;
    private TextView tv_seckill_remind;

    /**
     * The constructor does all setup, so the popup is ready to show once it returns.
     */
    public PopupMenu(Context context, DialogListener dialogListener) {
        mContext = context;
        mDialogListener = dialogListener;
        initPopupWindow();
    }

    protected void initPopupWindow() {
        mPopupView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.popupwindow_menu, null);
        //设置Popupwindow的窗口
        setContentView(mPopupView);
        //设置Popupwindow的宽度
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置Popupwindow的高度
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置popupWindow可获取焦点
        setFocusable(true);
        //设置SelectPicPopupWindow外部可点击
        setOutsideTouchable(true);
        //刷新状态
        update();
        //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        //点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        setBackgroundDrawable(dw);

        // 首页
        tv_home = (TextView) mPopupView.findViewById(R.id.tv_home);
        // The same listener handles all six entries and tells them apart by view id.
        tv_home.setOnClickListener(mOnClickListener);
        // 我的消息
        tv_message = (TextView) mPopupView.findViewById(R.id.tv_message);
        tv_message.setOnClickListener(mOnClickListener);
        // 分享
        tv_share = (TextView) mPopupView.findViewById(R.id.tv_share);
        tv_share.setOnClickListener(mOnClickListener);
        // 购物车
        tv_cart = (TextView) mPopupView.findViewById(R.id.tv_cart);
        tv_cart.setOnClickListener(mOnClickListener);
        // 搜索
        tv_search = (TextView) mPopupView.findViewById(R.id.tv_search);
        tv_search.setOnClickListener(mOnClickListener);
        // 秒杀提醒
        tv_seckill_remind = (TextView) mPopupView.findViewById(R.id.tv_seckill_remind);
        tv_seckill_remind.setOnClickListener(mOnClickListener);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener is already
     * non-null when initPopupWindow attaches it.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.tv_home: // 首页
                    dismiss();
                    intent = new Intent();
                    intent.setClass(mContext, MainActivity.class);
                    // MainActivity is started with the int extra "jump" set to 16. The current
                    // Activity then finishes, so it is removed from the back stack.
                    intent.putExtra("jump", 16);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                    break;
                case R.id.tv_message: // 我的消息
                    dismiss();
                    intent = new Intent();
                    intent.setClass(mContext, MessageActivity.class);
                    // Messages uses plain startActivity. Cart, search and reminder use
                    // startActivityForResult with request code 0, so only those three can return a
                    // result to the host Activity.
                    mContext.startActivity(intent);
                    break;
                case R.id.tv_share: // 分享
                    dismiss();
                    // Share does not navigate; the host receives R.id.tv_share through
                    // returnActivity and decides what happens next.
                    mDialogListener.returnActivity(R.id.tv_share);
                    break;
                case R.id.tv_cart: // 购物车
                    dismiss();
                    intent = new Intent();
                    intent.setClass(mContext, CartActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 0);
                    break;
                case R.id.tv_search: // 搜索
                    dismiss();
                    intent = new Intent();
                    intent.setClass(mContext, SearchActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 0);
                    break;
                case R.id.tv_seckill_remind: // 提醒
                    dismiss();
                    intent = new Intent();
                    intent.setClass(mContext, SecKillRemindActivity.class);
                    ((Activity) mContext).startActivityForResult(intent, 0);
                    break;
            }
        }
    };

    /**
     * Only sets entries to VISIBLE and never hides any, so repeated calls add up. Each id must
     * exist in the inflated menu, or findViewById returns null and the call throws; for example,
     * passing [R.id.tv_home, R.id.tv_share] reveals those two entries.
     */
    public void showMenu(List<Integer> list) {
        for (Integer resId : list) {
            mPopupView.findViewById(resId).setVisibility(View.VISIBLE);
        }
    }
}
