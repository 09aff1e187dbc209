/*
 * Image view that draws through its own matrix. Pinch and double-tap change a zoom factor around a
 * focus point, and drags shift the image. update() rebuilds the matrix from the fit-to-view scale,
 * the zoom factor and the clamped offset. mScale, mTx and mTy are shared by every gesture callback
 * and reset on a new drawable or a size change. Each gesture decides whether the parent may
 * intercept, so an unzoomed image, or a drag stuck at an edge, lets an enclosing pager turn pages.
 */
package com.torrelix.mall.weight;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：双指缩放、双击放大/还原、放大后拖动；图片未放大或拖到边缘时交给ViewPager翻页
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix mMatrix = new Matrix();
	/** 相对适配屏幕时的放大倍数 */
	private float mScale = 1f;
	/** 图片左上角的位置 */
	private float mTx, mTy;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		super(context);
		// MATRIX scale type is required for setImageMatrix in update() to take effect.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The detector's factor is relative to the previous callback, so multiplying keeps
				// a running zoom. zoom() then clamps it to the range 1 to 4.
				zoom(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles the zoom: any zoom above 1 resets to fit, otherwise the image doubles
				// around the tapped point.
				zoom(mScale > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The offset is saved before the drag so that, after update() clamps it, the
				// change shows whether the image really moved sideways.
				float tx = mTx;
				mTx -= dx;
				mTy -= dy;
				update();
				// 横向拖不动（已到边缘）时允许ViewPager拦截翻页
				getParent().requestDisallowInterceptTouchEvent(mScale > 1f && Math.abs(tx - mTx) > 0.5f);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new drawable starts back at fit-to-view, and update() re-centres or re-clamps the old
		// offset.
		mScale = 1f;
		update();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change alters the base scale, so the zoom resets to 1 and the position is
		// recomputed.
		mScale = 1f;
		update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On first touch the parent is blocked only if the image is zoomed in. A second finger
		// also blocks it, so a pinch is not taken as a page swipe.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1) {
			getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
		}
		// The scale detector sees every event. The gesture detector is fed only while no pinch is
		// running, so pinch movement is not also treated as a drag.
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Always consumes the event; returning false on down would stop the rest of the gesture
		// from arriving.
		return true;
	}

	/** 适配屏幕时的缩放比例 */
	private float baseScale() {
		Drawable d = getDrawable();
		// Returns 0 when there is no drawable, the drawable has no intrinsic size, or the view has
		// zero width. update() treats 0 as nothing to draw yet.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
			return 0;
		}
		// This is a fit-inside scale. For a 1000x500 image in a 500x500 view, min(0.5, 1.0) = 0.5,
		// so the width fills the view and the height becomes 250.
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	/** 以(fx, fy)为中心缩放到scale倍 */
	private void zoom(float scale, float fx, float fy) {
		// Clamped between fit-to-view and 4x, so zooming out never shrinks the image below its
		// fitted size.
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		// Keeps the image point under the focus fixed. With mTx 0, focus x 100 and a zoom from 1
		// to 2, mTx becomes 100 - 100 * 2 = -100, and that point still lands at 100.
		mTx = fx - (fx - mTx) * scale / mScale;
		mTy = fy - (fy - mTy) * scale / mScale;
		mScale = scale;
		update();
	}

	/** 限制位置：比控件小时居中，比控件大时不露出空白 */
	private void update() {
		// Until a drawable and a size exist, the call returns early and the previous matrix stays
		// in place.
		float s = baseScale();
		if (s == 0) {
			return;
		}
		s *= mScale;
		float w = getDrawable().getIntrinsicWidth() * s, h = getDrawable().getIntrinsicHeight() * s;
		// An image narrower than the view is centred. A wider one is clamped between width - w and
		// 0, so no blank strip shows; for example, w 1000 in a 500 view allows mTx from -500 to 0.
		mTx = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, mTx));
		mTy = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, mTy));
		// Scale is applied before translate, so mTx and mTy are the top-left of the scaled image
		// in view pixels.
		mMatrix.setScale(s, s);
		mMatrix.postTranslate(mTx, mTy);
		setImageMatrix(mMatrix);
	}
}
