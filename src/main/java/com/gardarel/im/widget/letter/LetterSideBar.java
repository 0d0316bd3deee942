/*
 * A vertical index strip that draws 27 labels, A to Z then #, in equal slices of its height and
 * reports the label under the finger. Each touch maps its y position to a slice. Moving onto a new
 * slice highlights that label, calls the listener and shows the label in the optional TextView.
 * Lifting the finger or a cancel clears the highlight and the tinted background and hides that
 * view.
 */
package com.gardarel.im.widget.letter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardarel.im.util.Tools;

/**
 * 右侧A-Z字母索引条：触摸字母时回调并在浮层显示该字母
 */
public class LetterSideBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/** 当前触摸的字母下标，-1表示未触摸 */
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 显示当前字母的浮层 */
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public LetterSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(Tools.dip2px(context, 12));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView textDialog) {
		this.mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float singleHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.RED : Color.GRAY);
			// The baseline sits a quarter slice above the bottom of each slice. For example, a 540
			// px height gives 20 px slices, and A's baseline is at 15.
			canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * (i + 1) - singleHeight / 4, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This uses the same slicing as onDraw: y = 250 of 540 gives 250 / 540 * 27 = 12.5,
		// truncated to 12, which is M. A y just above the top truncates to 0 and picks A, and
		// anything farther out fails the bounds check.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			setBackgroundColor(0x22000000);
			// Only a change of slice fires, so holding still on one letter reports it once.
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		invalidate();
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
