/*
 * Hosts the cart fragment as a standalone screen with an edit toggle in its header. initUI finds
 * the CartFragment, marks it for initial running and hides its own head, then wires tv_edit. Each
 * tap on tv_edit flips the label and forwards the tap to the fragment's clickEdit. onInit asks the
 * fragment to reset its views, and exit returns RESULT_OK to the caller.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;
import com.torrelix.mall.fragment.CartFragment;

/**
 * 功能：购物车
 */
public class CartActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private Fragment fragment;
    /**
     * Tracks only which label tv_edit shows; the fragment is told about each click but never
     * receives this value.
     */
    private boolean isEdit = false; // 默认未编辑状态
    private TextView tv_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_cart, R.string.text_cart);
    }

    @Override
    protected void onInit(Intent intent) {
        // 针对页面初始化
        ((BaseFragment) fragment).resetViews();
    }

    @Override
    protected void initUI() {
        super.initUI();

        fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_cart);
        // 针对页面初始化
        ((BaseFragment) fragment).setInitRun(true);

        ((CartFragment) fragment).hideHead();

        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_edit:
                if (isEdit) {
                    isEdit = false;
                    tv_edit.setText("编辑");
                } else {
                    isEdit = true;
                    tv_edit.setText("完成");
                }
                ((CartFragment) fragment).clickEdit();
                break;
        }
    }

    @Override
    public void exit() {
        // The caller gets RESULT_OK with the original launch intent as its data, and this is set
        // before super.exit runs.
        setResult(RESULT_OK, getIntent());
        //返回前一页面
        super.exit();
    }

}
