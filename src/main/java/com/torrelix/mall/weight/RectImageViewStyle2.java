/*
 * An ImageView whose width follows its height by a ratio read from XML attributes, mirroring
 * RectImageViewStyle1 with the roles of the sides swapped. With the default 1:1 ratio it is
 * square, using the height spec for both sides.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torrelix.mall.R;

public class RectImageViewStyle2 extends ImageView {

    private int widthScale = 1;
    private int heightScale = 1;
    private TypedArray mTypedArray;

    public RectImageViewStyle2(Context context) {
        super(context);
    }

    public RectImageViewStyle2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same styleable as RectImageViewStyle1: index 0 is widthScale and index 1 is heightScale,
        // both defaulting to 1.
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerViewPager);
    }

    public RectImageViewStyle2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Attributes are only read when created with the two-argument constructor
        if (mTypedArray != null) {
            widthScale = mTypedArray.getInt(0, 1);
            heightScale = mTypedArray.getInt(1, 1);
        }
        if(widthScale == 1 && heightScale == 1){
            // With a 1:1 ratio the height spec stands in for the width too, giving a square sized
            // by height.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }else {
            // Divides before multiplying: a height of 600 with heightScale 3 and widthScale 4
            // gives 600 / 3 = 200, then 200 * 4 = 800. A heightScale of 0 throws
            // ArithmeticException.
            int heightSize = MeasureSpec.getSize(heightMeasureSpec) / heightScale * widthScale;
            int widthSize = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            super.onMeasure(widthSize, heightMeasureSpec);
        }
    }
}
