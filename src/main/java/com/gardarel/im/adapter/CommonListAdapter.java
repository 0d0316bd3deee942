/*
 * Base for list adapters: keeps the context and a list the caller owns, and reports the list size
 * as the item count and the position as the item id, so subclasses only build row views from
 * mList.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：持有数据集合，子类只需实现getView
 */
public abstract class CommonListAdapter<T> extends BaseAdapter {

	protected Context mContext;

	/** 数据集合（保持调用方传入的引用，调用方修改后可直接notifyDataSetChanged） */
	protected List<T> mList;

	protected CommonListAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * 设置数据并刷新，null表示空列表
	 */
	public void setList(List<T> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, as after setList(null), counts as zero rows, so the list view asks for no
		// items.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
