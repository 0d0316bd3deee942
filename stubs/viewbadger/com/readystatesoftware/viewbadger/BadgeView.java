// Stands in for android-viewbadger (com.readystatesoftware.viewbadger), which no package registry serves;
// only the members this app calls.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 贴在目标视图角上的提醒标记：把目标从父布局取出，换成同位置、同布局参数的 FrameLayout，
 * 里面放目标和标记。标记在 show() 之前隐藏。
 */
public class BadgeView extends TextView {
	/** 右上角（取值即标记在 FrameLayout 中的 gravity） */
	public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		// Only white text is set here; the library's BadgeView also gives the badge a default red
		// rounded background and a default margin from the corner, which this stub leaves out.
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, params);
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, POSITION_TOP_RIGHT));
	}

	public void setBadgePosition(int position) {
		((FrameLayout.LayoutParams) getLayoutParams()).gravity = position;
		requestLayout();
	}

	/** 与所在角两边的距离（像素） */
	public void setBadgeMargin(int horizontal, int vertical) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.setMargins(horizontal, vertical, horizontal, vertical);
		requestLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}
}
