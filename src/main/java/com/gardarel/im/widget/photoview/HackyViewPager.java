/*
 * A ViewPager whose intercept check treats an IllegalArgumentException as "do not intercept", so
 * the child keeps the gesture.
 */
package com.gardarel.im.widget.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片缩放时ViewPager拦截多点触摸可能抛出IllegalArgumentException，此处忽略
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
