/*
 * Builds avatar-and-name cells for friends, inflating a new view on every call instead of reusing
 * convertView. The shared fields hold only the views of the cell bound most recently. A cut state,
 * toggled through setCutState, decides whether each cell shows the delete marker.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.util.ObjectUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 单聊，添加成员
 * 
 */
public class SingleChatSettingAdapter extends CommonListAdapter<FriendsVo> {
	private LayoutInflater mInflater = null;
	private boolean isCutState = false;

	public SingleChatSettingAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(context);
	}

	TextView txtAvatarName = null;
	ImageView imgAvatar = null;
	ImageView imgAvatarCutUp = null;
	FriendsVo uiv = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		uiv = mList.get(position);
		View view = mInflater.inflate(R.layout.avatar_name_item, null);
		txtAvatarName = (TextView) view.findViewById(R.id.txtAvatarName);
		imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);

		imgAvatarCutUp = (ImageView) view.findViewById(R.id.imgAvatarCutUp);

		// 昵称
		txtAvatarName.setText(uiv.getName());

		// 头像
		String headUrl = uiv.getHeadUrl();
		if (ObjectUtil.isNotEmpty(headUrl)) {
			ImageLoader.getInstance().displayImage(uiv.getHeadUrl(), imgAvatar);
		} else {
			imgAvatar.setImageResource(R.drawable.icon_avatar);
		}
		// When a local resource ID is present, it is applied after the URL or default image, so it
		// takes precedence within this call.
		if (ObjectUtil.isNotEmpty(uiv.getImgeAvatarId())) {
			imgAvatar.setImageResource(uiv.getImgeAvatarId());
		}

		// 是否显示删除按钮
		if (isCutState) {
			imgAvatarCutUp.setImageResource(R.drawable.icon_avatar_cut_default);
		} else {
			imgAvatarCutUp.setImageResource(R.drawable.transparent);
		}
		return view;
	}

	public boolean isCutState() {
		return isCutState;
	}

	public void setCutState(boolean isCutState) {
		// Only cells bound after the change reflect the new state; existing views are not updated
		// here.
		this.isCutState = isCutState;
	}

}
