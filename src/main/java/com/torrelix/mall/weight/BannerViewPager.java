/*
 * A ViewPager whose height is computed from its measured width and a width-to-height ratio read
 * from XML attributes, and whose page swiping can be switched off. Both ratio fields default to 1,
 * so a pager built from code without attributes comes out square.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torrelix.mall.R;

/**
 * 广告幻灯片
 */
public class BannerViewPager extends ViewPager{
	private final String TAG = getClass().getSimpleName();
	private View mView;
	private int widthScale = 1;
	private int heightScale = 1;
	private boolean canTouch = true;
	private Context mContext;
	private float x = 0;
	private float y = 0;
	private boolean flag = false;
	private TypedArray mTypedArray;
	
	public BannerViewPager(Context context) {
		super(context);
		mContext = context;
	}
	
	public BannerViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
		mContext = context;
		mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerViewPager);
 	}
	
	/**
	 * 调整宽高比
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the attribute constructor sets mTypedArray. The values at indices 0 and 1 of the
		// styleable become the ratio, and each defaults to 1.
		if (mTypedArray != null) {
			widthScale = mTypedArray.getInt(0, 1);
			heightScale = mTypedArray.getInt(1, 1);
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The division happens first, as integer division. A width of 1080 with a 16:9 ratio gives
		// (1080/16)*9 = 67*9 = 603.
		int height = (width/widthScale)*heightScale;
		for(int i=0; i< getChildCount(); i++){
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		}
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With canTouch false the pager never intercepts, so drags stay with the children and
		// pages do not swipe.
		if(canTouch){
			return super.onInterceptTouchEvent(ev);
		}else{
			return false;
		}
	}

	public void setTouch(boolean flag){
		canTouch = flag;
	}
}
