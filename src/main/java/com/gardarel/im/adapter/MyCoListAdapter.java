/*
 * Draws an expandable list of work groups and their members. The group list and a parallel list of
 * member lists are read by a shared index, as given to setList. Child rows show a nickname and an
 * avatar. The last row of a group shows a "more" area when the group's size is a multiple of 10.
 * The adapter itself listens to every "more" text, and the group position is stored in the text's
 * tag. Clicks are relayed to the listener from setButtonOnclick, which must be set before any
 * press.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.WorkGroupVo;
import com.gardarel.im.util.ObjectUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyCoListAdapter extends BaseExpandableListAdapter  implements View.OnClickListener {

	private Context mContext = null;
	private List<WorkGroupVo> vo = null;
	/**
	 * Starts empty, so child counts read 0 until setList replaces it.
	 */
	private List<List<FriendsVo>> childArray = new ArrayList<List<FriendsVo>>();

	/**
	 * Receives every "more" click relayed by onClick. It is null until setButtonOnclick is called.
	 */
	private View.OnClickListener onClickListener;

	public MyCoListAdapter(Context mContext) {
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
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mycolist_child_item, null);
		}
		ViewChildHolder childholder = getViewChildHolder(convertView);

		String nickname = childArray.get(groupPosition).get(childPosition)
				.getNickName();
		String headUrl = childArray.get(groupPosition).get(childPosition)
				.getHeadUrl();

		// For example, a group of 20 members shows the area on child 19, since that is the last
		// child and 20 % 10 == 0. A group of 15 members shows it on no row.
		if (ObjectUtil.isNotEmpty(childArray)
				&& (childArray.get(groupPosition).size() - 1) == childPosition
				&& (childArray.get(groupPosition).size() % 10) == 0) {
			childholder.linearMore.setVisibility(View.VISIBLE);
		} else {
			// Hiding it explicitly stops a recycled row that was once a last row from still
			// showing the area.
			childholder.linearMore.setVisibility(View.GONE);
		}

		if (ObjectUtil.isNotEmpty(nickname)) {
			childholder.txtName.setText(nickname);
		} else {
			childholder.txtName.setText("");
		}

		// There is no tag check here, so the avatar is requested again on every bind.
		if (ObjectUtil.isNotEmpty(headUrl)) {
			ImageLoader.getInstance().displayImage(headUrl, childholder.imgHead);
		} else {
			childholder.imgHead.setImageResource(R.drawable.icon_avatar);
		}

		// Because every row shares this adapter as its listener, the tag is the only way a click
		// tells which group was pressed.
		childholder.txtMore.setTag(groupPosition);
		childholder.txtMore.setOnClickListener(this);
		return convertView;
	}

	private ViewChildHolder getViewChildHolder(View view) {
		ViewChildHolder holder = (ViewChildHolder) view.getTag();
		if (holder == null) {
			holder = new ViewChildHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Gives 0 rows when the member lists or this group's list are empty.
		return (ObjectUtil.isNotEmpty(childArray) && ObjectUtil
				.isNotEmpty(childArray.get(groupPosition)) ? childArray.get(
				groupPosition).size() : 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return vo.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return vo == null ? 0 : vo.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mycommunication_group_item, null);
		}
		ViewGroupHolder viewgroupholder = getViewGroupHolder(convertView);

		Integer count = vo.get(groupPosition).getCount();

		// 显示分组名称，有人数时附加人数
		if (ObjectUtil.isNotEmpty(count)) {
			viewgroupholder.txtGropTitle.setText(vo.get(groupPosition)
					.getGroupname() + "(" + count + ")");
		} else {
			viewgroupholder.txtGropTitle.setText(vo.get(groupPosition)
					.getGroupname());
		}

		if (isExpanded) {// ture is Expanded or false is not isExpanded
			viewgroupholder.txtGropTitle.setTextColor(mContext.getResources()
					.getColor(R.color.red));
			Drawable img = mContext.getResources().getDrawable(
					R.drawable.icon_red_bottom);
			// setCompoundDrawables needs bounds, so the drawable's minimum size is applied before
			// it is attached.
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			viewgroupholder.txtGropTitle.setCompoundDrawables(null, null, img,
					null);
		} else {
			viewgroupholder.txtGropTitle.setTextColor(mContext.getResources()
					.getColor(R.color.common));
			Drawable img = mContext.getResources().getDrawable(
					R.drawable.icon_white_top);
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			viewgroupholder.txtGropTitle.setCompoundDrawables(null, null, img,
					null);
		}

		return convertView;
	}

	private ViewGroupHolder getViewGroupHolder(View view) {
		ViewGroupHolder holder = (ViewGroupHolder) view.getTag();
		if (holder == null) {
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

	private void requestFocusFromTouch() {
	}

	/**
	 * Both lists are stored as given, and their indexes must match. Nothing here refreshes the
	 * list.
	 */
	public void setList(List<WorkGroupVo> vo, List<List<FriendsVo>> voFriendsTotal) {
		this.vo = vo;
		this.childArray = voFriendsTotal;
	}

	@Override
	public void onClick(View v) {
		// This requires setButtonOnclick to have been called before any "more" text is pressed.
		onClickListener.onClick(v);
	}

	public void setButtonOnclick(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * The holder is cached in the row view's tag, and its fields are filled by injection from the
	 * annotated ids.
	 */
	static class ViewChildHolder {
		@ViewInject(R.id.imgHead)
		ImageView imgHead;
		@ViewInject(R.id.txtName)
		TextView txtName;
		@ViewInject(R.id.txtMore)
		TextView txtMore;
		@ViewInject(R.id.linearMore)
		LinearLayout linearMore;

		public ViewChildHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}

	static class ViewGroupHolder {
		@ViewInject(R.id.txtGropTitle)
		TextView txtGropTitle;

		public ViewGroupHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}

}
