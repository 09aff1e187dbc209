/*
 * A full-width popup that shows the given SortIndex categories in a grid for the user to pick one.
 * The constructor stores the list and the listener, then initPopupWindow sets the window
 * properties, binds the list to a GridView through a CommonAdapter and titles the popup with the
 * entry count. Tapping a cell reports its position to the DialogListener and dismisses; the close
 * icon only dismisses.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.vo.SortIndex;
import com.torrelix.mall.vo.ViewHolder;

import java.util.List;

/**
 * 自定义PopupWindow，用于首页样式一分类
 *
 */
public class PopupWindowIndexStyle1 extends PopupWindow implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private DialogListener mDialogListener;
    private View mPopupView;
    private CommonAdapter mAdapter;
    /**
     * The caller's list reference is kept as is, and both the grid cells and the title count are
     * taken from it during construction.
     */
    private List<SortIndex> mList;

    // dialog title
    private TextView tv_dialog_title;
    // 关闭
    private ImageView iv_close;
    // 类别
    private GridView gv_gridview;

    /**
     * popup menu 构造方法
     *
     * @param context
     * @param mList
     */
    public PopupWindowIndexStyle1(Context context, List<SortIndex> mList, DialogListener mDialogListener) {
        mContext = context;
        this.mList = mList;
        this.mDialogListener = mDialogListener;
        initPopupWindow();
    }

    protected void initPopupWindow() {
        // The cast requires the context to be an Activity, or inflation throws ClassCastException.
        mPopupView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_index_style1, null);
        //设置Popupwindow的窗口
        setContentView(mPopupView);
        //设置Popupwindow的宽度
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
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

        // 类别
        gv_gridview = (GridView) mPopupView.findViewById(R.id.gv_gridview);
        mAdapter = new CommonAdapter<SortIndex>(mContext, mList, R.layout.item_tag_style2) {
            @Override
            public void convert(ViewHolder holder, SortIndex item, int position) {
                holder.setText(R.id.cb_tag, item.getName());
                // Each cell's checked state mirrors item.isClick(). This popup never changes those
                // flags, so the highlighting shows whatever the caller set beforehand.
                holder.setChecked(R.id.cb_tag, item.isClick());
            }
        };
        gv_gridview.setAdapter(mAdapter);
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position i is also the index into the caller's list; tapping the third
                // cell passes 2. No selection flags are changed here.
                mDialogListener.returnActivity(i);
                dismiss();
            }
        });
        // 关闭
        iv_close = (ImageView) mPopupView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        tv_dialog_title = (TextView) mPopupView.findViewById(R.id.tv_dialog_title);
        // The count is taken once while the popup is built; with 8 entries the title reads "-
        // 全部8个分类 -". Later changes to the list do not update it.
        tv_dialog_title.setText("- 全部" + mList.size() + "个分类 -");
    }

    // 点击事件
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Only the close icon is registered with this listener, so this is the only case to
            // handle.
            case R.id.iv_close:
                // 调用基类dismiss方法
                dismiss();
                break;
        }
    }
}
