/*
 * Shows a full-screen guide pager with one image page and one indicator dot for each entry in
 * imageID. As pages change, pagerListener moves the red dot and shows tv_apply only on the last
 * page. Tapping tv_apply finishes with RESULT_OK, returning the launching intent.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.BannerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页面
 *
 */
public class GuideActivity extends Activity {
	private ViewPager mViewPager;
	private ViewGroup mViewGroup;

	/**
	 * Page background resources. The length sets both the number of pages and the number of dots,
	 * so with this empty array no pages or dots are built.
	 */
	private int[] imageID = new int[0];

	private List<View> mViews;
	private List<View> mIndicator;
	private TextView tv_apply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature and the fullscreen flag are applied before setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);
		initUI();
	}

	private void initUI() {
		int len = imageID.length;
		mViews = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(imageID[i]);
			imageView.setTag(i);
			mViews.add(imageView);
		}
		mViewPager = (ViewPager) findViewById(R.id.vp_guide);
		mViewGroup = (ViewGroup) findViewById(R.id.ll_indicator);
		mIndicator = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			ImageView imageView = new ImageView(this);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Horizontal spacing of 10 pixels on each side of every dot.
			lp.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(lp);
			// Only the first dot starts red, matching the pager's starting page 0 and
			// pagerListener's starting lastPosition.
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.point_red_24dp);
			} else {
				imageView.setBackgroundResource(R.drawable.point_grey_24dp);
			}
			mIndicator.add(imageView);
			mViewGroup.addView(imageView);
		}
		mViewPager.setAdapter(new BannerAdapter(mViews, null));
		mViewPager.addOnPageChangeListener(new pagerListener());
		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = getIntent();
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Repaints the selected dot red and the previous one grey, then remembers the new position.
	 * With three images, selecting position 2 shows tv_apply and going back to 1 hides it again
	 * with GONE.
	 */
	private class pagerListener implements OnPageChangeListener {
		private int lastPosition = 0;


		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mIndicator.get(position).setBackgroundResource(R.drawable.point_red_24dp);
			mIndicator.get(lastPosition).setBackgroundResource(R.drawable.point_grey_24dp);
			lastPosition = position;
			if (position == imageID.length - 1) {
				tv_apply.setVisibility(View.VISIBLE);
			} else {
				tv_apply.setVisibility(View.GONE);
			}
		}
	}
}
