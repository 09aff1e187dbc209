/*
 * Followed-items screen with three tabs backed by the product, shop and brand fragments from the
 * layout. The selected tab's title turns red and its marker image shows. The starting tab comes
 * from the extra named extra. Tapping another tab initializes and shows its fragment while hiding
 * the old one, and mLastIndicator tracks the current index.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注列表页面
 */
public class ConcernActivity extends BaseActivity implements View.OnClickListener {
	
	private final String TAG = getClass().getSimpleName();
	private List<TextView> mTitle;
	private List<ImageView> mTab;
	private List<Fragment> mFragments;
	/**
	 * Index 0 to 2 of the shown tab, shared by mTitle, mTab and mFragments; a start value outside
	 * this range fails on list access.
	 */
	private int mLastIndicator = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, R.layout.activity_concern, R.string.text_shop);
	    // Needs initUI to have filled mTitle, mTab and mLastIndicator first.
	    initFragment();
	}

	@Override
	protected void initUI() {
		super.initUI();
		mLastIndicator = this.getIntent().getIntExtra("extra", 0);
		mTitle = new ArrayList<TextView>();
		// Only the left and right titles get text here; the middle keeps its layout text.
		mTitle.add((TextView)findViewById(R.id.tv_title_left));
		mTitle.get(0).setText("商品");
		mTitle.add((TextView)findViewById(R.id.tv_title));
		mTitle.add((TextView)findViewById(R.id.tv_title_right));
		mTitle.get(2).setText("品牌");
		
		mTab = new ArrayList<ImageView>();
		mTab.add((ImageView)findViewById(R.id.iv_title_left));
		mTab.add((ImageView)findViewById(R.id.iv_title));
		mTab.add((ImageView)findViewById(R.id.iv_title_right));
		
		for(TextView tv : mTitle) {
			tv.setOnClickListener(this);
		}
	}
	
	private void initFragment() {
		mFragments = new ArrayList<Fragment>();
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_concern_product));
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_concern_shop));
		mFragments.add(getSupportFragmentManager().findFragmentById(R.id.fragment_concern_brand));
		
		// All three fragments are hidden, then only the start tab is shown in a second
		// transaction.
		getSupportFragmentManager().beginTransaction()
								   .hide(mFragments.get(0))
								   .hide(mFragments.get(1))
								   .hide(mFragments.get(2))
								   .commit();
		getSupportFragmentManager().beginTransaction()
								   .show(mFragments.get(mLastIndicator))
								   .commit();
		// Tab 0 is reset to black before the start tab turns red, so start 0 ends red; with start
		// 2, tab 0 is black and tab 2 red.
		mTitle.get(0).setTextColor(getResources().getColor(R.color.text_color_black));
		mTitle.get(mLastIndicator).setTextColor(getResources().getColor(R.color.text_color_red));
		mTab.get(0).setVisibility(View.INVISIBLE);
		mTab.get(mLastIndicator).setVisibility(View.VISIBLE);
		// The start fragment gets setInitRun, while tab switches in onClick call init.
		BaseFragment fragment = (BaseFragment) mFragments.get(mLastIndicator);
		fragment.setInitRun(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		int indicator = -1;
		switch (id) {
		case R.id.tv_title_left:
			indicator = 0;
			break;
		case R.id.tv_title:
			indicator = 1;
			break;
		case R.id.tv_title_right:
			indicator = 2;
			break;
		default:
			break;
		}
		// Taps on the current tab or an unknown id change nothing.
		if(indicator != mLastIndicator && indicator != -1) {
			BaseFragment fragment = (BaseFragment) mFragments.get(indicator);
			fragment.init();
			
			mTitle.get(indicator).setTextColor(getResources().getColor(R.color.text_color_red));
			mTitle.get(mLastIndicator).setTextColor(getResources().getColor(R.color.text_color_black));
			mTab.get(indicator).setVisibility(View.VISIBLE);
			mTab.get(mLastIndicator).setVisibility(View.INVISIBLE);
			
			getSupportFragmentManager().beginTransaction()
					   				   .hide(mFragments.get(mLastIndicator))
					   				   .show(mFragments.get(indicator))
					   				   .commit();
			mLastIndicator = indicator;
			
		}
	}

	@Override
	public void exit() {
		// Hands the incoming intent back with RESULT_OK.
		this.setResult(RESULT_OK, this.getIntent());
		this.finish();
	}

	@Override
	protected void onInit(Intent intent) {
		// Only the visible fragment has resetViews called.
		BaseFragment fragment = (BaseFragment) mFragments.get(mLastIndicator);
		fragment.resetViews();
	}
	
}
