/*
 * Lists friend groups when a friend is moved between groups, with a check icon on the selected
 * group. setFristList puts a newly created group at the top, updateItem moves the single selection
 * to a given group, and both refresh the view. getView shows each group's name and the selected
 * flag held on its FriendsGroupVo.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendsGroupVo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 移动分组列表适配器：显示分组名称，当前所在分组打勾
 */
public class MoveToGroupAdapter extends CommonListAdapter<FriendsGroupVo> {

	public MoveToGroupAdapter(Context context) {
		super(context);
	}

	/**
	 * 新建的分组放在列表最前面
	 */
	public void setFristList(FriendsGroupVo groupVo) {
		// If setList was never called, the list is created here, so a new group can be shown
		// before any other data arrives.
		if (mList == null) {
			mList = new ArrayList<FriendsGroupVo>();
		}
		mList.add(0, groupVo);
		notifyDataSetChanged();
	}

	/**
	 * 选中指定分组（其他分组取消选中）并刷新
	 */
	public void updateItem(FriendsGroupVo groupVo) {
		for (FriendsGroupVo vo : mList) {
			// Compares the int ids with ==, so every group whose id matches ends up selected and
			// all others are cleared. Example: choosing id 5 in groups 3, 5 and 7 leaves only the
			// middle one checked.
			vo.setSelected(vo.getGroup_id() == groupVo.getGroup_id());
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.group_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendsGroupVo groupVo = mList.get(position);
		holder.txtGroupName.setText(groupVo.getGroup_name());
		// 选中的分组显示勾选图标
		holder.imgSelected.setVisibility(groupVo.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	public class ViewHolder {
		@ViewInject(R.id.group_name)
		TextView txtGroupName;
		@ViewInject(R.id.right_arrow_img)
		ImageView imgSelected;

		public ViewHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}
}
