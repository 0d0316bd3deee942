/*
 * Draws a two-level list of friend groups and their members for an ExpandableListView. setList
 * supplies the group list and a parallel list of member lists, where entry i of the second list
 * holds the members of group i. Every callback reads both lists by that shared index, so the two
 * lists must line up. Group rows show the group name, a count when it is positive, and a color and
 * arrow that follow the expanded state. Child rows show a display name and an avatar. Rows are
 * recycled, and each row keeps its widget holder in its own tag.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.util.ObjectUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListViewAdapater extends BaseExpandableListAdapter {
	
	private Context mContext = null;
	private List<FriendsGroupVo> vo = null;
	/**
	 * Starts as an empty list, so child counts read 0 until setList replaces it.
	 */
	private List<List<FriendsVo>> childArray = new ArrayList<List<FriendsVo>>();

	public ExpandableListViewAdapater(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childArray.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated only when no recycled view is offered. Otherwise a row that showed
		// another friend comes back with its cached holder, so every widget below is set on every
		// branch.
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mycommunication_child_item, null);
		}
		ViewChildHolder childholder = getViewChildHolder(convertView);
		
		childArray.get(groupPosition).get(childPosition);

		String aliasName = childArray.get(groupPosition).get(childPosition).getAliasName();
		String nickname = childArray.get(groupPosition).get(childPosition).getNickName();
		String headUrl = childArray.get(groupPosition).get(childPosition).getHeadUrl();
		
		// The name falls back from alias to nickname to empty text. The empty branch keeps a
		// recycled row from still showing the previous friend's name.
		if (ObjectUtil.isNotEmpty(aliasName)) {
			childholder.txtName.setText(aliasName);
		} else if (ObjectUtil.isNotEmpty(nickname)) {
			childholder.txtName.setText(nickname);
		} else {
			childholder.txtName.setText("");
		}
		
		if (ObjectUtil.isNotEmpty(headUrl)){
			// 通过在设置adapter的渲染时，取出tag作判断操作
			// 1、如果此控件未显示过该图片，就进行显示，且设置tag
			// 2、如果此控件已经显示过是此图片，则无需再进行显示，提高渲染效率
			String tag = (String) childholder.imgHead.getTag();
			if (!ObjectUtil.isNotEmpty(tag)
					|| !tag.equals(headUrl)) {
				ImageLoader.getInstance().displayImage(headUrl, childholder.imgHead);
				childholder.imgHead.setTag(headUrl);
			}
		}else{
			childholder.imgHead.setImageResource(R.drawable.icon_avatar);
			// Clearing the tag matters on reuse. For example, a view shows URL A, then a friend
			// with no avatar gets the default icon and a null tag. When the view is later bound to
			// URL A again, the check sees no tag and loads A instead of keeping the default icon.
			childholder.imgHead.setTag(null);
		}
		return convertView;
	}

	private ViewChildHolder getViewChildHolder(View view){
		// The first bind of an inflated row finds no holder, injects one, and stores it. Later
		// binds of the same view reuse it.
		ViewChildHolder holder = (ViewChildHolder) view.getTag();
		if (holder == null){
			holder = new ViewChildHolder(view);
			view.setTag(holder);
		}
		return holder;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Gives 0 rows when the member lists are empty or this group's member list is empty.
		return (ObjectUtil.isNotEmpty(childArray) && ObjectUtil.isNotEmpty(childArray.get(groupPosition))
				? childArray.get(groupPosition).size() : 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return vo.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		// A null group list means no groups are drawn before setList is called.
		return vo == null ? 0 : vo.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return groupPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mycommunication_group_item, null);
		}
		ViewGroupHolder viewgroupholder = getViewGroupHolder(convertView);
		
		Integer count = vo.get(groupPosition).getCount();
		
		// 显示分组名称，人数大于0时附加人数
		if (ObjectUtil.isNotEmpty(count) && count > 0) {
			viewgroupholder.txtGropTitle.setText(vo.get(groupPosition).getGroup_name() + "(" + count + ")");
		} else {
			viewgroupholder.txtGropTitle.setText(vo.get(groupPosition).getGroup_name());
		}
		
		if (isExpanded) {// ture is Expanded or false is not isExpanded
			viewgroupholder.txtGropTitle.setTextColor(mContext.getResources().getColor(R.color.red));
			Drawable img = mContext.getResources().getDrawable(R.drawable.icon_red_bottom);
			// setCompoundDrawables draws nothing unless the drawable has bounds, so the intrinsic
			// minimum size is applied first.
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			viewgroupholder.txtGropTitle.setCompoundDrawables(null, null, img, null);
		} else {
			viewgroupholder.txtGropTitle.setTextColor(mContext.getResources().getColor(R.color.common));
			Drawable img = mContext.getResources().getDrawable(R.drawable.icon_white_top);
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			viewgroupholder.txtGropTitle.setCompoundDrawables(null, null, img, null);
		}
		return convertView;
	}
	
	private ViewGroupHolder getViewGroupHolder(View view){
		ViewGroupHolder holder = (ViewGroupHolder) view.getTag();
		if (holder == null){
			holder = new ViewGroupHolder(view);
			view.setTag(holder);
		}
		return holder;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Both lists are stored as given, and nothing here refreshes the list. The group list and
	 * member list must have matching indexes.
	 */
	public void setList(List<FriendsGroupVo> vo, List<List<FriendsVo>> voFriendsTotal) {
		this.vo = vo;
		this.childArray = voFriendsTotal;
	}
	
	/**
	 * ViewUtils.inject fills each annotated field from the view id given in its ViewInject
	 * annotation.
	 */
	class ViewChildHolder {
		@ViewInject(R.id.imgHead)
		ImageView imgHead;
		@ViewInject(R.id.txtName)
		TextView txtName;
		
		public ViewChildHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}
	
	class ViewGroupHolder {
		@ViewInject(R.id.txtGropTitle)
		TextView txtGropTitle;

		public ViewGroupHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}
	
}
