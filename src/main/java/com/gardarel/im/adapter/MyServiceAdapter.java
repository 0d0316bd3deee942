/*
 * Shows customer-service contacts as rows with an avatar and a nickname, using the same row layout
 * and injected ViewHolder as the friend search list. Rows are recycled through the holder set as
 * the tag when the row is first inflated.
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
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的客服列表适配器（头像+昵称）
 */
public class MyServiceAdapter extends CommonListAdapter<FriendsVo> {

	public MyServiceAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mycommunication_child_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FriendsVo friendsVo = mList.get(position);
		// Only the nickname is shown, with no fallback to alias or username, so a missing nickname
		// leaves the name blank.
		holder.txtName.setText(friendsVo.getNickName());

		// 头像URL为空时用默认头像
		if (ObjectUtil.isNotEmpty(friendsVo.getHeadUrl())) {
			ImageLoader.getInstance().displayImage(friendsVo.getHeadUrl(), holder.imgHead);
		} else {
			holder.imgHead.setImageResource(R.drawable.icon_avatar);
		}
		return convertView;
	}

	public class ViewHolder {
		@ViewInject(R.id.imgHead)
		ImageView imgHead;
		@ViewInject(R.id.txtName)
		TextView txtName;

		public ViewHolder(View view) {
			ViewUtils.inject(this, view);
		}
	}
}
