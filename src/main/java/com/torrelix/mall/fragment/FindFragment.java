/*
 * Switches between two child fragments, a choice page and a brand page, under two tab labels.
 * initUI takes both children from the layout, shows the choice page, hides the brand page and
 * starts the choice page's loading. onClick recolors the tabs and calls showFragment to swap which
 * child is visible. mFlag records the shown tab, 0 for choice and 1 for brand, so tapping the tab
 * already shown does nothing.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 精选 / 品牌 两个子页面切换
 */
public class FindFragment extends MainFragment implements View.OnClickListener{

	private Context mContext = null;
	private View mView = null;
	
	private TextView tv_choice;
	
	private ImageView iv_choice;
	
	private TextView tv_brand;
	
	private ImageView iv_brand;
	
	private FragmentManager mFragmentManager;
	
	private List<Fragment> mFragments;
	
	private int mFlag = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mContext = getActivity();
		mView = getView();

		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_find, container, false);
	}

	@Override
	protected void initUI() {
		super.initUI();
		
		tv_choice = (TextView) mView.findViewById(R.id.tv_choice);
		tv_choice.setOnClickListener(this);
		tv_brand = (TextView) mView.findViewById(R.id.tv_brand);
		tv_brand.setOnClickListener(this);
		iv_choice = (ImageView) mView.findViewById(R.id.iv_choice);
		iv_brand = (ImageView) mView.findViewById(R.id.iv_brand);
		
		mFragments = new ArrayList<Fragment>();
		
		mFragmentManager = getChildFragmentManager();
		
		
		// Index 0 must be the ChoiceFragment and index 1 the BrandFragment from the layout; the
		// later casts and showFragment calls rely on this order.
		mFragments.add(mFragmentManager.findFragmentById(R.id.fragment_choice));
		mFragments.add(mFragmentManager.findFragmentById(R.id.fragment_brand));
		
		mFragmentManager.beginTransaction()
			.show(mFragments.get(0))
			.hide(mFragments.get(1))
			.commit();

		// The choice page is passed to setFragment, given setInitRun(true) and loaded through
		// init(); it must be both a BaseFragment and a ChoiceFragment for these casts.
		Fragment fragment = mFragments.get(0);
		super.setFragment(fragment);
		((BaseFragment)fragment).setInitRun(true);

		((ChoiceFragment)fragment).init();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch(id){
		case R.id.tv_choice:
			if(mFlag == 1){
				mFlag = 0;
				
				tv_choice.setTextColor(getResources().getColor(R.color.text_color_red));
				iv_choice.setVisibility(View.VISIBLE);
				tv_brand.setTextColor(getResources().getColor(R.color.text_color_black));
				iv_brand.setVisibility(View.INVISIBLE);
				
				showFragment(0,1);
				
			}
			break;
			
		case R.id.tv_brand:
			if(mFlag == 0){
				mFlag = 1;
				
				tv_choice.setTextColor(getResources().getColor(R.color.text_color_black));
				iv_choice.setVisibility(View.INVISIBLE);
				tv_brand.setTextColor(getResources().getColor(R.color.text_color_red));
				iv_brand.setVisibility(View.VISIBLE);
				
				// Each switch to the brand tab passes it to setFragment and calls init() again
				// before showing it.
				Fragment fragment = mFragments.get(1);
				super.setFragment(fragment);

				((BrandFragment)fragment).init();
				
				showFragment(1,0);
			}
			break;
		}
	}

	/**
	 * position is the index to show and currentPosition the one to hide, both into mFragments (0
	 * choice, 1 brand).
	 */
	public void showFragment(int position, int currentPosition) {
		mFragmentManager.beginTransaction()
				.hide(mFragments.get(currentPosition))
				.show(mFragments.get(position)).commit();
	}
}
