/*
 * A TextView that can force its width to a fraction of the screen width. Only the two-argument
 * constructor, the one used when inflating from XML, reads the PercentTextView styleable. On every
 * measure pass, indexes 0 and 1 supply the width and height divisors. When both are 1 it measures
 * like a plain TextView. Otherwise the width becomes the screen width divided by widthNum in
 * EXACTLY mode, and the height spec passes through unchanged.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.CommonUtils;

/**
 * 自定义textview，重写onMeasure方法
 *
 */
public class PercentTextViewStyle1 extends TextView {

    private final String TAG = this.getClass().getSimpleName();

    // 上下文
    private Context mContext;
    // xml属性
    private TypedArray mTypedArray;

    // 宽度倍数
    private int widthNum = 1;
    // 高度倍数
    private int heightNum = 1;

    /**
     * 构造函数
     * @param context
     */
    public PercentTextViewStyle1(Context context) {
        super(context);
    }

    /**
     * 构造函数
     * @param context
     * @param attrs 加载xml的属性值
     */
    public PercentTextViewStyle1(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentTextView);
    }

    /**
     * 构造函数
     * @param context
     * @param attrs 加载xml的属性值
     * @param defStyleAttr
     */
    public PercentTextViewStyle1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 初始化倍数
        if (mTypedArray != null) {
            // Each divisor falls back to 1 when its attribute is absent. The attributes are
            // re-read on every pass, so the fields always reflect the XML values.
            widthNum = mTypedArray.getInt(0, 1);
            heightNum = mTypedArray.getInt(1, 1);
        }
        // heightNum only decides which branch runs. For example, widthNum 1 with heightNum 2 takes
        // the else branch and gives the full screen width.
        if (widthNum == 1 && heightNum == 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // 根据屏幕宽度计算出控件的宽度
            int widthPhone = CommonUtils.getScreenWidth(mContext);
            // Example: a 1080 px screen with widthNum 3 gives an EXACTLY spec of 360 px. widthNum
            // must be nonzero on this path.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthPhone / widthNum, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
