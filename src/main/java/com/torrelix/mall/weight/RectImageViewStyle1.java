/*
 * An ImageView whose height follows its width by a ratio read from XML attributes. With the
 * default ratio of 1:1 it is square, using the width spec for both sides.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torrelix.mall.R;

public class RectImageViewStyle1 extends ImageView {

    private int widthScale = 1;
    private int heightScale = 1;
    private TypedArray mTypedArray;

    public RectImageViewStyle1(Context context) {
        super(context);
    }

    public RectImageViewStyle1(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes come from the BannerViewPager styleable; index 0 gives widthScale and index 1
        // gives heightScale, both defaulting to 1.
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerViewPager);

    }

    public RectImageViewStyle1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Attributes are only read when created with the two-argument constructor
        if (mTypedArray != null) {
            widthScale = mTypedArray.getInt(0, 1);
            heightScale = mTypedArray.getInt(1, 1);
        }
        // With a 1:1 ratio, the width spec is passed as the height spec too, so the view is as
        // tall as it is wide.
        if(widthScale == 1 && heightScale == 1){
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }else {
            // Integer division runs first: a width of 1080 with scales 16 and 9 gives 1080 / 16 =
            // 67 (truncated), then 67 * 9 = 603. A widthScale of 0 throws ArithmeticException.
            int widthSize = MeasureSpec.getSize(widthMeasureSpec) / widthScale * heightScale;
            int heightSize = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightSize);
        }
    }
}
