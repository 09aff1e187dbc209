/*
 * Draws a falling-snow animation from one bitmap, moving each flake a little on every frame.
 * init() sets the screen size and creates the flakes, and loadFlower() supplies the bitmap; both
 * must run before flakes are drawn. onDraw doesn't schedule another frame itself, so the caller
 * drives the animation by calling inva() repeatedly. Each flake waits a random number of frames,
 * then drifts down and sideways until it leaves the bounds, when it is randomized again at the
 * top.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.torrelix.mall.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SnowView extends View {

    /**
     * 雪花图片
     */
    Bitmap mFlowers = null;
    /**
     * 装载下落雪花的集合
     */
    List<MyFlower> mList = new ArrayList<MyFlower>();
    Random mRandom = new Random();//随机因子
    /**
     * 绘制时复用的对象
     */
    Matrix mMatrix = new Matrix();
    Paint mPaint = new Paint();
    int mWidth = 480;
    int mHeight = 800;
    /**
     * Stored by init() but not read by the drawing code.
     */
    float mDensity = 0f;

    public SnowView(Context context) {
        super(context);
    }

    public SnowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 需要初始化一些必要的参数
     *
     * @param w_       屏幕宽
     * @param h_       屏幕高
     * @param density  屏幕像素密度
     * @param snowSize 需要创建的雪花数量
     */
    public void init(int w_, int h_, float density, int snowSize) {
        mWidth = w_;
        mHeight = h_;
        mDensity = density;
        // Flakes are appended, so calling init() again adds snowSize more to the flakes already
        // there.
        for (int i = 0; i < snowSize; i++) {
            mList.add(new MyFlower());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MyFlower f : mList) {
            // time counts frames down; a flake moves and draws only once it reaches 0 or below,
            // and after that it keeps going negative, so it moves every frame until it is reset.
            int time_ = f.time;
            time_--;
            if (time_ <= 0) {
                /**
                 * x坐标随机增加或者减少，于是就会产生来回飞舞的效果
                 */
                f.x += mWidth / 50 - mRandom.nextInt(mWidth / 25);
                f.y += f.offsetY;

                canvas.save();
                mMatrix.reset();
                mMatrix.setScale(f.scale, f.scale);
                // setMatrix replaces the whole canvas matrix, so the flake's x and y are scaled
                // along with the bitmap, while the bounds checks below use the unscaled values.
                canvas.setMatrix(mMatrix);
                /**
                 * 绘制的时候把alpha也考虑在内
                 */
                mPaint.setAlpha(f.alpha);
                canvas.drawBitmap(mFlowers, f.x, f.y, mPaint);
                canvas.restore();
            }
            f.time = time_;

            /**
             * 到达屏幕边界之后，还是需要随机处理一下
             */
            if (f.y >= mHeight) {
                f.init();
            }
            if (f.x >= mWidth || f.x < -20) {
                f.init();
            }

        }
    }

    /**
     * 加载雪花图片
     */
    public void loadFlower() {
        mFlowers = ((BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.snow)).getBitmap();
    }

    /**
     * Frees the bitmap's pixels; a recycled bitmap can't be drawn, so call this only after frames
     * are no longer requested.
     */
    public void recly() {
        if (null != mFlowers && !mFlowers.isRecycled()) {
            mFlowers.recycle();
        }
    }

    /**
     * Requests one redraw, i.e. one animation frame.
     */
    public void inva() {
        this.invalidate();
    }

    class MyFlower {

        /**
         * Random ranges: scale 0.6–0.99, x from mWidth/10 up to just under 0.9 × mWidth, alpha
         * 155–254, delay 60–69 frames, fall speed mHeight/100 plus 0–4. At 480×800 that is x
         * 48–431 and a speed of 8–12 px per frame.
         */
        public void init() {
            //雪花大小不一样，和随机因子有关
            scale = 0.6f + 0.01f * (mRandom.nextInt(40));
            x = mWidth / 10 + mRandom.nextInt(mWidth * 8 / 10);
            y = 0;
            alpha = 155 + (mRandom.nextInt(100));
            time = 60 + mRandom.nextInt(10);
            offsetY = mHeight / 100 + mRandom.nextInt(5);
        }

        public MyFlower() {
            init();
        }

        int x;
        int y;
        float scale;
        int alpha;
        /**
         * 开始绘制前的延迟帧数
         */
        int time;
        /**
         * 下落的速度
         */
        int offsetY;
    }

}
