/*
 * Shows a list of remote images full screen in a swipeable pager, with a "position/total" counter.
 * initUI reads the URL list and the start index from the launching intent. It builds zoomable
 * views for the infinite banner adapter and attaches a page listener that keeps the counter in
 * step.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.BannerInfiniteAdapter;
import com.torrelix.mall.listener.BannerIndicatorListener;
import com.torrelix.mall.listener.BannerPageListener;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.weight.ImageViewPager;
import com.torrelix.mall.weight.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程大图查看界面
 */
public class ImageActivity extends Activity {
    private final String TAG = getClass().getSimpleName();

    private ImageViewPager mViewPager;
    private BannerInfiniteAdapter mBannerAdapter;
    private TextView mTextView;

    private List<View> mList;

    private List<String> mImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content view is set, so this call runs
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        initUI();
    }

    /**
     * 初始化界面元素
     */
    private void initUI() {
        mImageUrl = (List<String>) getIntent().getSerializableExtra("list");
        int index = getIntent().getIntExtra("index", 0);
        mList = new ArrayList<View>();

        // 图片列表重复两份，供无限轮播使用
        for (int i = 0; i < 2; i++) {
            for (String url : mImageUrl) {
                // Each pass makes a new view and a new load call for every URL, so 3 URLs give 6
                // views.
                ZoomImageView imageView = new ZoomImageView(this);
                ImageLoaderUtils.getInstance().displayImage(url, imageView);
                mList.add(imageView);
            }
        }

        mViewPager = (ImageViewPager) findViewById(R.id.vp_image);
        mBannerAdapter = new BannerInfiniteAdapter(mViewPager, mList, null);
        mViewPager.setAdapter(mBannerAdapter);
        // Starts at a multiple of the image count plus the index, so current % size equals index.
        // With 3 images and index 1 this is 301, and 301 % 3 = 1.
        mViewPager.setCurrentItem(mImageUrl.size() * 100 + index);
        mViewPager.addOnPageChangeListener(new BannerPageListener(mBannerAdapter, mImageUrl.size(),
                new BannerIndicatorListener() {
                    @Override
                    public void setIndicator(int current, int last) {
                        // Turns the pager position into a 1-based image number. With 3 images,
                        // position 302 gives 302 % 3 + 1 = 3, shown as "3/3".
                        int index = current % mImageUrl.size() + 1;
                        mTextView.setText(index + "/" + mImageUrl.size());
                    }
                }));


        mTextView = (TextView) findViewById(R.id.tv_index);
        // Set directly because the listener was attached after setCurrentItem and did not report
        // the start page.
        mTextView.setText(index + 1 + "/" + mImageUrl.size());

        if (mImageUrl.size() <= 1) {
            mViewPager.setTouch(false);
        }
    }

}
