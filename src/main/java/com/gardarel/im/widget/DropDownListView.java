/*
 * A ListView that can add a tappable gray tip header for pull-to-load and a tip footer for loading
 * more at the bottom. The header fires OnDropDownListener when it is tapped, or when a touch
 * over-scrolls past the top, at most once per touch. The footer fires the bottom listener when it
 * is tapped or, with auto-load on, when scrolling stops on the last position. Each page is passed
 * in through showListView or showListViewNew. These reset the loading state, recompute hasMore
 * from the total, show or hide the footer and put the tip texts back.
 */
package com.gardarel.im.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.adapter.CommonListAdapter;
import com.gardarel.im.util.Tools;

import java.util.List;

/**
 * 下拉加载、到底加载更多的列表
 * <p>
 * 下拉：列表在顶部时继续下拉（或点击顶部提示）回调OnDropDownListener；
 * 到底：点击底部“更多”或滚动到底（自动加载时）回调OnBottomListener
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

	private static final String HEADER_DEFAULT_TEXT = "下拉加载更多";
	private static final String FOOTER_DEFAULT_TEXT = "点击加载更多";
	private static final String LOADING_TEXT = "加载中…";

	private boolean isDropDownStyle;
	private boolean isOnBottomStyle;
	private boolean isAutoLoadOnBottom;
	/** 是否还有更多数据（已显示条数小于总数） */
	private boolean hasMore;
	private boolean isLoadingBottom;
	/** 本次触摸是否已触发下拉 */
	private boolean isDropTriggered;

	private TextView txtHeader;
	private TextView txtFooter;

	private OnDropDownListener onDropDownListener;
	private View.OnClickListener onBottomListener;

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list listens to its own scrolling so that onScrollStateChanged can start auto-load.
		setOnScrollListener(this);
	}

	/**
	 * 开启下拉加载：列表顶部加提示头
	 */
	public void setDropDownStyle(boolean isDropDownStyle) {
		this.isDropDownStyle = isDropDownStyle;
		// The header is built only once. Calling again with false only clears the flag: the header
		// stays attached and still reacts to taps, but overScrollBy no longer triggers.
		if (isDropDownStyle && txtHeader == null) {
			txtHeader = createTipView(HEADER_DEFAULT_TEXT);
			txtHeader.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dropDown();
				}
			});
			// Header and footer views count in getCount, which moves the last position used by
			// onScrollStateChanged.
			addHeaderView(txtHeader, null, false);
		}
	}

	/**
	 * 开启到底加载：列表底部加“更多”，有更多数据时显示
	 */
	public void setOnBottomStyle(boolean isOnBottomStyle) {
		this.isOnBottomStyle = isOnBottomStyle;
		if (isOnBottomStyle && txtFooter == null) {
			txtFooter = createTipView(FOOTER_DEFAULT_TEXT);
			txtFooter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadBottom();
				}
			});
			// 用容器包一层，提示隐藏时底部不占高度
			LinearLayout footer = new LinearLayout(getContext());
			footer.addView(txtFooter, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addFooterView(footer, null, false);
		}
		// This runs on every call, so turning the style off hides the footer even though it stays
		// attached.
		updateFooter();
	}

	/**
	 * 滚动到底时自动加载更多
	 */
	public void setAutoLoadOnBottom(boolean isAutoLoadOnBottom) {
		this.isAutoLoadOnBottom = isAutoLoadOnBottom;
	}

	public void setOnDropDownListener(OnDropDownListener onDropDownListener) {
		this.onDropDownListener = onDropDownListener;
	}

	public void setOnBottomListener(View.OnClickListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}

	/**
	 * 下拉加载完成
	 */
	public void onDropDownComplete() {
		if (txtHeader != null) {
			txtHeader.setText(HEADER_DEFAULT_TEXT);
		}
	}

	/**
	 * 显示一页数据（调用方已把本页合并到all）
	 * 
	 * @param mode
	 *            1:下拉刷新 2:到底加载更多 3:首页或新的搜索
	 * @param total
	 *            数据总数，all.size() &lt; total时显示“更多”
	 */
	public <T> void showListView(String mode, CommonListAdapter<T> adapter, List<T> all, List<T> page, int total) {
		// The adapter is set only the first time; later calls just give it the new list.
		if (getAdapter() == null) {
			setAdapter(adapter);
		}
		adapter.setList(all);
		// For example, 20 of 35 loaded makes hasMore true and shows the footer, while 35 of 35
		// hides it.
		hasMore = all.size() < total;
		// loadBottom stays blocked while this flag is true, so each bottom load needs a page to
		// arrive before the next one can start.
		isLoadingBottom = false;
		if (txtFooter != null) {
			txtFooter.setText(FOOTER_DEFAULT_TEXT);
		}
		updateFooter();
		// Only mode "1" puts the header text back; modes "2" and "3" leave it as it is.
		if ("1".equals(mode)) {
			onDropDownComplete();
		}
	}

	/**
	 * 显示一页数据，由本控件合并：2(加载更多)追加到all，1、3替换all
	 */
	public <T> void showListViewNew(String mode, CommonListAdapter<T> adapter, List<T> all, List<T> page, int total) {
		// Any mode other than "2" empties the accumulated list, so modes "1" and "3" start over
		// from this page. A null page leaves all empty, or unchanged in mode "2".
		if (!"2".equals(mode)) {
			all.clear();
		}
		if (page != null) {
			all.addAll(page);
		}
		showListView(mode, adapter, all, page, total);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Each new touch re-arms the one-shot drop trigger.
			isDropTriggered = false;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 列表已在顶部仍向下拉时触发下拉加载（每次触摸只触发一次）
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// A negative deltaY while over-scrolling means the finger pulls down with the list already
		// at its top. isTouchEvent leaves out fling over-scroll.
		if (isDropDownStyle && isTouchEvent && deltaY < 0 && !isDropTriggered) {
			isDropTriggered = true;
			dropDown();
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With a footer container added, the last position is that container, so auto-load fires
		// only when scrolling stops with it on screen.
		if (scrollState == SCROLL_STATE_IDLE && isAutoLoadOnBottom
				&& getLastVisiblePosition() == getCount() - 1) {
			loadBottom();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Without a listener nothing happens and the header keeps its text. Every caller reaches this
	 * only with the header created, so txtHeader is set here.
	 */
	private void dropDown() {
		if (onDropDownListener != null) {
			txtHeader.setText(LOADING_TEXT);
			onDropDownListener.onDropDown();
		}
	}

	private void loadBottom() {
		// All four checks must pass. isLoadingBottom stays true until showListView clears it,
		// which stops repeated loads from taps and scroll stops.
		if (isOnBottomStyle && hasMore && !isLoadingBottom && onBottomListener != null) {
			isLoadingBottom = true;
			txtFooter.setText(LOADING_TEXT);
			onBottomListener.onClick(txtFooter);
		}
	}

	private void updateFooter() {
		if (txtFooter != null) {
			txtFooter.setVisibility(isOnBottomStyle && hasMore ? View.VISIBLE : View.GONE);
		}
	}

	private TextView createTipView(String text) {
		int padding = Tools.dip2px(getContext(), 12);
		TextView tipView = new TextView(getContext());
		tipView.setText(text);
		tipView.setTextColor(Color.GRAY);
		tipView.setGravity(Gravity.CENTER);
		tipView.setPadding(padding, padding, padding, padding);
		return tipView;
	}

	public interface OnDropDownListener {
		void onDropDown();
	}
}
