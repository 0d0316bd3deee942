/*
 * Binds each group in the inherited list to a row that shows the group's avatar and name, reusing
 * recycled rows through a Holder stored as the view tag. The group ID is also stored on the row
 * under a keyed tag, so code that holds only the row can read the ID without going back to the
 * list.
 */
package com.gardarel.im.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.util.ObjectUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("UseSparseArrays")
public class MyGroupAdapter extends CommonListAdapter<ClusterVo> {
	private LayoutInflater mInflater = null;

	public MyGroupAdapter(Context context) {
		super(context);

		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A row is inflated only when no recycled view is offered; the Holder keeps its two child
		// views so later binds skip findViewById.
		if (convertView == null) {
			// 填充群组列表的条目对象
			convertView = mInflater.inflate(R.layout.my_group_item, null);
			holder = new Holder();

			holder.txtGroupName = (TextView) convertView.findViewById(R.id.txtGroupName);

			holder.imgGroupHead = (ImageView) convertView.findViewById(R.id.imgGroupHead);

			// 使用holder作为ListView的条目对象的标签
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		ClusterVo clusterVo = mList.get(position);
		String avatarUrl = clusterVo.getClusterUrl();
		// Both branches set the image, so a recycled row never keeps the previous group's avatar.
		if (ObjectUtil.isNotEmpty(avatarUrl)) {
			ImageLoader.getInstance().displayImage(avatarUrl, holder.imgGroupHead);
		} else {
			holder.imgGroupHead.setImageResource(R.drawable.icon_avatar_cluster);
		}

		holder.txtGroupName.setText(clusterVo.getClusterName());

		convertView.setTag(R.id.linearGroud, mList.get(position).getClusterID());
		return convertView;
	}

	public class Holder {

		TextView txtGroupName = null;

		ImageView imgGroupHead = null;
	}
}
