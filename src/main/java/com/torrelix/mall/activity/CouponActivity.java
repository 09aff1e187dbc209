/*
 * Shows a three-tab coupon screen. The tab titles, indicator images and three layout-declared
 * fragments sit in parallel lists at indexes 0–2. initUI shows only fragment 0, gives it the index
 * string "1" and flags it with setInitRun. onClick maps the tapped title to its position and, if
 * it is new, prepares and shows that fragment, then records the position in mLastIndicator.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;
import com.torrelix.mall.fragment.CouponFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券
 */

public class CouponActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = getClass().getSimpleName();
    private List<TextView> mTitle;
    private List<ImageView> mTab;
    private List<Fragment> mFragments;
    /**
     * The position (0–2) of the tab now shown; onClick reads it to undo the old tab's styling.
     */
    private int mLastIndicator = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_coupon, R.string.text_voucher);
    }

    @Override
    protected void initUI() {
        super.initUI();
        mTitle = new ArrayList<>();
        mTitle.add((TextView) findViewById(R.id.tv_without));
        mTitle.add((TextView) findViewById(R.id.tv_used));
        mTitle.add((TextView) findViewById(R.id.tv_expire));

        mTab = new ArrayList<>();
        mTab.add((ImageView) findViewById(R.id.iv_without));
        mTab.add((ImageView) findViewById(R.id.iv_used));
        mTab.add((ImageView) findViewById(R.id.iv_expire));

        //为TextView设定点击事件
        for(TextView textView : mTitle){
            textView.setOnClickListener(this);
        }

        //Fragment事务开始
        mFragments = new ArrayList<>();
        // Added in the same order as mTitle and mTab, so one index refers to the title, indicator
        // and fragment of the same tab.
        mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_voucher_without));
        mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_voucher_used));
        mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_voucher_expire));
        // Shows the first fragment only. Its index "1" follows the same position+1 rule that
        // onClick uses for the other tabs.
        getSupportFragmentManager().beginTransaction().show(mFragments.get(0)).hide(mFragments.get(1)).hide(mFragments.get(2)).commit();

        ((CouponFragment)mFragments.get(mLastIndicator)).setIndex("1");
        ((BaseFragment)mFragments.get(mLastIndicator)).setInitRun(true);
    }

    @Override
    public void onClick(View v) {
        // -1 marks an id that matches no tab, so the click is ignored.
        int index = -1;
        switch(v.getId()){
            case R.id.tv_without:
                index = 0;
                break;
            case R.id.tv_used:
                index = 1;
                break;
            case R.id.tv_expire:
                index = 2;
                break;
        }
        // Tapping the current tab does nothing. A new tab gets index+1 as a string, for example
        // position 2 gives "3", and its init runs again each time it is switched to.
        if(index != -1 && index!=mLastIndicator){
            ((CouponFragment)mFragments.get(index)).setIndex(index+1+"");
            ((BaseFragment)mFragments.get(index)).init();
            mTitle.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
            mTitle.get(mLastIndicator).setTextColor(getResources().getColor(R.color.text_color_black));
            mTab.get(index).setVisibility(View.VISIBLE);
            mTab.get(mLastIndicator).setVisibility(View.INVISIBLE);
            // Hides the old fragment and shows the new one in a single transaction.
            getSupportFragmentManager().beginTransaction().hide(mFragments.get(mLastIndicator)).show(mFragments.get(index)).commit();
            // Updated last, because the lines above still need the previous index.
            mLastIndicator = index;
        }
    }
}
