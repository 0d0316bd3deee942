/*
 * A ListView that scrolls a single row sideways itself to show that row's right-hand delete area.
 * onInterceptTouchEvent records the down point and the row, closes any other open row and takes
 * the gesture once it turns horizontal. onTouchEvent then drags the row and, on release, snaps it
 * fully open or shut. At most one row is open at a time, held in mOpenRow.
 */
package com.gardarel.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.gardarel.im.util.Tools;

/**
 * 左滑显示删除区域的列表：每行是横向的LinearLayout（内容+右侧删除区域），横向滑动时滚动该行
 */
public class SwipeListView extends ListView {

	/** 右侧删除区域宽度 */
	private int mRightViewWidth;
	private int mTouchSlop;

	private float mDownX;
	private float mDownY;
	/** 手指所在行 */
	private View mTouchRow;
	/** 当前已显示删除区域的行 */
	private View mOpenRow;
	private boolean isSwiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRightViewWidth = Tools.dip2px(context, 80);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return mRightViewWidth;
	}

	/**
	 * 隐藏行的删除区域（同时收起当前打开的行）
	 */
	public void hiddenRight(View view) {
		view.scrollTo(0, 0);
		if (mOpenRow != null) {
			mOpenRow.scrollTo(0, 0);
			mOpenRow = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			isSwiping = false;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			// pointToPosition counts from the start of the adapter, so subtracting the first
			// visible position gives the child index.
			mTouchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			// 按在其他行上时先收起已打开的行
			if (mOpenRow != null && mOpenRow != mTouchRow) {
				hiddenRight(mOpenRow);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向滑动由列表接管（子控件不再响应点击）
			if (isHorizontalMove(ev)) {
				isSwiping = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// This catches a horizontal move that reached this list without passing through the
		// intercept step.
		if (!isSwiping && ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontalMove(ev)) {
			isSwiping = true;
			// 取消列表自身的按下状态，避免触发条目点击
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!isSwiping) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// An open row starts at full width. For example, with a 240 px area, dragging an open
			// row 100 px to the right gives 240 - 100 = 140. The result is kept between 0 and the
			// full width.
			int start = mTouchRow == mOpenRow ? mRightViewWidth : 0;
			int scrollX = start + (int) (mDownX - ev.getX());
			mTouchRow.scrollTo(Math.max(0, Math.min(scrollX, mRightViewWidth)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 滑过一半则完全显示删除区域，否则收回
			if (mTouchRow.getScrollX() > mRightViewWidth / 2) {
				mTouchRow.scrollTo(mRightViewWidth, 0);
				mOpenRow = mTouchRow;
			} else {
				hiddenRight(mTouchRow);
			}
			isSwiping = false;
			break;
		}
		return true;
	}

	private boolean isHorizontalMove(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// Needs a row under the finger, travel beyond the system touch slop, and more horizontal
		// than vertical movement.
		return mTouchRow != null && dx > mTouchSlop && dx > dy;
	}
}
