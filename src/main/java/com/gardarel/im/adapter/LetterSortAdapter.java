/*
 * Shows friends grouped by letter. Each row has an avatar, a name, a selection mark, and a letter
 * header that is visible only on the first row of its letter. Headers come from the SectionIndexer
 * methods: a section is the character code of the item's first sort letter, and the first row of a
 * section is found by scanning for the first item with that uppercased first letter. Headers land
 * correctly only when items with the same letter sit next to each other. Each sort-letter string
 * must also be non-empty.
 */
package com.gardarel.im.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.util.ObjectUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("UseSparseArrays")
public class LetterSortAdapter extends CommonListAdapter<FriendsVo> implements SectionIndexer{
	
	private LayoutInflater mInflater = null;
	
	public LetterSortAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cluster_launch_item, null);
		}
		ViewHolder holder = getViewHolder(convertView);
		
		FriendsVo friendsVo = mList.get(position);
		
		// 根据position获取分列的首字母的Char ascii值
		int section = getSectionForPosition(position);
		
		String letters = friendsVo.getSortLetters();
		// 如果当前位置等于该分列首字母的Char的位置，则认为是第一次出现（该字母所分列的第一个位置），就设置隐藏Header可见并设置其显示内容--分列首字母
		if (position == getPositionForSection(section)) {
			holder.txtLetterTitle.setVisibility(View.VISIBLE);
			holder.txtLetterTitle.setText(letters);
		} else {
			holder.txtLetterTitle.setVisibility(View.GONE);
		}
		
		// 在分列行中显示联系人姓名
		holder.txtLetterContent.setText(friendsVo.getName());
		
		// 判断头像URL是否为空，空时用默认头像
		if (ObjectUtil.isNotEmpty(friendsVo.getHeadUrl())){
			// 通过在设置adapter的渲染时，取出tag作判断操作
			// 1、如果此控件未显示过该图片，就进行显示，且设置tag
			// 2、如果此控件已经显示过是此图片，则无需再进行显示，提高渲染效率
			String tag = (String) holder.imgLetterHead.getTag();
			if (!ObjectUtil.isNotEmpty(tag)
					|| !tag.equals(friendsVo.getHeadUrl())) {
				ImageLoader.getInstance().displayImage(friendsVo.getHeadUrl(), holder.imgLetterHead);
				holder.imgLetterHead.setTag(friendsVo.getHeadUrl());
			}
		}else{
			holder.imgLetterHead.setImageResource(R.drawable.icon_avatar);
			// Clearing the tag lets a recycled view that later gets a URL pass the tag check and
			// load the image, instead of keeping the default icon.
			holder.imgLetterHead.setTag(null);
		}
		
		// 设置该联系人的选择状态
		boolean isSelected = friendsVo.isSelected();
		// Both branches set an image, so a recycled row never keeps the previous friend's mark.
		if (isSelected) {
			holder.imgLetterSelected.setImageResource(R.drawable.icon_letter_selected);
		} else {
			holder.imgLetterSelected.setImageResource(R.drawable.icon_letter_unselected);
		}
		
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	// 重写此方法，返回分列首字母的Char的ascii值
	public int getSectionForPosition(int position) {
		// Returns the raw code of the first character. For example, "B" gives 66. An empty sort
		// string throws here.
		return mList.get(position).getSortLetters().charAt(0);
	}
	
	@Override
	public int getPositionForSection(int section) {
		// A linear scan runs on every call, so drawing one row walks the list from the start. It
		// returns -1 when no item matches.
		for (int i=0; i<getCount(); i++){
			String sortStr = mList.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section){// 如果字康char的ascii值等于section，就返回当前position
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public Object[] getSections() {
		// Supplies no section labels; only the two position mapping methods carry data.
		return null;
	}
	
	private ViewHolder getViewHolder(View view){
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null){
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}
	
	/**
	 * The holder is cached in the row view's tag by getViewHolder, and its fields are filled by
	 * injection from the annotated ids.
	 */
	public class ViewHolder {
		@ViewInject(R.id.txtLetterTitle)
		TextView txtLetterTitle = null;
		@ViewInject(R.id.txtLetterContent)
		TextView txtLetterContent = null;
		@ViewInject(R.id.imgLetterHead)
		ImageView imgLetterHead = null;
		@ViewInject(R.id.imgLetterSelected)
		ImageView imgLetterSelected = null;
		
		public ViewHolder(View view) {
			ViewUtils.inject(this, view);
		}
		
	}

}
