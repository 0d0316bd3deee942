/*
 * A drawn on/off switch: a rounded track coloured by state with a white knob at one end. A click
 * goes through performClick, which flips the state, redraws and tells the listener. setChecked
 * changes the state without telling anyone.
 */
package com.gardarel.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gardarel.im.util.Tools;

/**
 * 开关按钮：点击切换状态并回调
 */
public class SwitchButton extends View {

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private boolean mChecked;
	private OnChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * 设置开关状态（不回调监听）
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		setChecked(!mChecked);
		if (mListener != null) {
			mListener.OnChanged(this, mChecked);
		}
		// The change listener runs before super.performClick, so it sees the new state before any
		// OnClickListener does.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default is 50 by 30 dp. resolveSize uses the parent's size instead under EXACTLY and
		// caps the default under AT_MOST.
		setMeasuredDimension(resolveSize(Tools.dip2px(getContext(), 50), widthMeasureSpec),
				resolveSize(Tools.dip2px(getContext(), 30), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		// A radius of half the height gives the track fully round ends. The knob sits one radius
		// from the edge and is 2 px smaller, leaving a rim.
		float radius = height / 2;
		// 底色
		mRect.set(0, 0, getWidth(), height);
		mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		// 滑块：开在右，关在左
		float cx = mChecked ? getWidth() - radius : radius;
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, radius, radius - 2, mPaint);
	}

	public interface OnChangedListener {
		void OnChanged(SwitchButton wiperSwitch, boolean checkState);
	}
}
