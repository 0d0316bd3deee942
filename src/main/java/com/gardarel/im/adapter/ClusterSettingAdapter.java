/*
 * Shows group members as avatar-and-name cells and can mark them for removal. getView prefers a
 * member's alias to the nickname and loads the avatar from its URL or a local resource. While cut
 * state is on, it draws a cut mark on each member whose level is not 2. The first time it binds
 * the logged-in user with an alias, it sends that alias to the handler given at construction.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ClusterMemberVo;
import com.gardarel.im.util.ObjectUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ClusterSettingAdapter extends CommonListAdapter<ClusterMemberVo>{
	private LayoutInflater mInflater = null;
	private boolean isCutState = false;
	private Handler handler = null;
	/**
	 * True until the login user's alias has been sent once to the handler.
	 */
	private boolean isFrist  = false;
	/**
	 * Holds the member bound last by getView and is overwritten on each call.
	 */
	ClusterMemberVo cmv = null;

	public ClusterSettingAdapter(Context mContext,Handler handler) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
		this.handler=handler;
		isFrist = true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.avatar_name_item, null);
		}
		ViewHolder holder = getViewHolder(convertView);
		cmv = mList.get(position);

		String name = cmv.getAliasName();//显示名字
		if (    !ObjectUtil.isNotEmpty( name ) ) {
			name = cmv.getNickName();
		} else {
			// For the login user with an alias, only the first bind sends message 34567 carrying
			// the alias and shows the nickname in this cell; later binds show the alias.
			if (    App.getLoginUser().getUserId() == cmv.getUserId()    ) {
				if(   isFrist    ) {
					Message msg = new Message();
					msg.what = 34567;
					msg.obj = name;
					handler.sendMessage(msg);
					isFrist = false;
					name = cmv.getNickName();
				}
			}
		}
		holder.txtAvatarName.setText( name );

		//用户头像
		String headUrl = cmv.getHeadUrl();
		if( ObjectUtil.isNotEmpty( headUrl ) ){
			// The view tag remembers the URL of the image shown, so a recycled view is not reloaded
			// with the same image. The default or a local image clears it.
			String tag = (String) holder.imgAvatar.getTag();
			if( !ObjectUtil.isNotEmpty( tag ) || !tag.equals( headUrl )) {
				ImageLoader.getInstance().displayImage(headUrl,	holder.imgAvatar  );
				holder.imgAvatar.setTag( headUrl );
			}
		} else {
			holder.imgAvatar.setImageResource(R.drawable.icon_avatar);
			holder.imgAvatar.setTag( null );
		}

		// A local avatar resource id takes priority over the URL image set above.
		if( ObjectUtil.isNotEmpty( cmv.getImgeAvatarId() ) ){
			holder.imgAvatar.setImageResource( cmv.getImgeAvatarId() );
			holder.imgAvatar.setTag( null );
		}

		//设置删除图标
		int level = 0 ;
		// A missing level counts as 0, so such members can still get the cut mark.
		if( ObjectUtil.isNotEmpty( cmv.getUserLevel() )) {
			level = cmv.getUserLevel() ;
		}
		// Level 2 members never get the cut mark.
		if( isCutState && level != 2 ){
			holder.imgAvatarCutUp.setImageResource(R.drawable.icon_avatar_cut_default);
		} else {
			holder.imgAvatarCutUp.setImageResource( R.drawable.transparent );
		}
		return convertView;
	}

	public boolean isCutState() {
		return isCutState;
	}

	/**
	 * Only stores the flag; the caller must refresh the list for the marks to change.
	 */
	public void setCutState(boolean isCutState) {
		this.isCutState = isCutState;
	}

	public class ViewHolder{
		@ViewInject(R.id.txtAvatarName)
		TextView txtAvatarName = null;

		@ViewInject(R.id.imgAvatar)
		ImageView imgAvatar = null;

		@ViewInject(R.id.imgAvatarCutUp)
		ImageView imgAvatarCutUp = null;

		public ViewHolder(View view){
			ViewUtils.inject(this,view);
		}
	}

	/**
	 * Builds the holder on a view's first use and keeps it in the view tag, so later binds of that
	 * view reuse it.
	 */
	private ViewHolder getViewHolder(View convertView){
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if(holder == null){
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		return holder;
	}
}
