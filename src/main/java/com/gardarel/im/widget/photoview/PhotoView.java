/*
 * An ImageView drawn through a matrix with two parts: a base part that fits the image centred in
 * the view, and a user part that holds pinch zoom and panning. Every change goes through
 * applyMatrix. It combines the two parts, shifts the user part so the image is centred when
 * smaller than the view and leaves no gap when larger, then installs the result. The base part is
 * rebuilt when the drawable or the view size changes, and a new drawable resets the user zoom.
 */
package com.gardarel.im.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片控件
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 3.0f;

	/** 图片居中适应控件的矩阵 */
	private final Matrix mBaseMatrix = new Matrix();
	/** 用户缩放、拖动的矩阵 */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	private ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;

	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// 缩放比例限制在1到MAX_SCALE之间
				factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// 父类构造过程中调用时本类字段尚未初始化
		if (mSuppMatrix != null) {
			mSuppMatrix.reset();
			updateBaseMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first. A one-finger move pans only when zoomed in and no
		// pinch is running.
		mScaleDetector.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
				&& !mScaleDetector.isInProgress() && getScale() > 1f) {
			mSuppMatrix.postTranslate(x - mLastX, y - mLastY);
			applyMatrix();
		}
		// The last point is updated on every event, including the down, so the first move pans
		// from where the touch began.
		mLastX = x;
		mLastY = y;
		// 放大时由本控件处理拖动，不让ViewPager翻页
		getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
		return true;
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Only the x scale is read. postScale always uses equal factors and translation does not
		// change scale, so this value stands for both axes.
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * 图片居中并完整显示在控件中
	 */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		// With no drawable, or before layout, there is nothing to fit and the base matrix stays
		// unchanged.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	/**
	 * 限制图片边界（小于控件时居中，大于控件时不露出空白）后显示
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(mRect);
		// The bounds are measured with the current matrices, then the correction goes into the
		// user matrix itself, so later gestures start from the clamped position.
		mSuppMatrix.postTranslate(offset(mRect.left, mRect.right, getWidth()),
				offset(mRect.top, mRect.bottom, getHeight()));
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}

	/**
	 * Works on one axis. With a 1000 px view, an image at 100..700 returns (1000 - 600) / 2 - 100
	 * = 100 to centre it. One at 200..1700 returns -200 to close the gap on the left. One at
	 * -600..900 returns 1000 - 900 = 100 to close the gap on the right.
	 */
	private float offset(float start, float end, int viewSize) {
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
