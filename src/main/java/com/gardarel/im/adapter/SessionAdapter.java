/*
 * Binds chat sessions to swipeable rows made of a full-width content area and a right-hand delete
 * area. Each row shows an unread badge, an avatar, a display name, a summary of the last message
 * and its time. Tapping the delete area passes the row's position to the listener set through
 * setOnRightItemClickListener. setRightWidth should be called before rows are bound, because the
 * delete area is laid out at mRightWidth, which starts at 0.
 */
package com.gardarel.im.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.widget.AvatarCircularImage;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

public class SessionAdapter extends CommonListAdapter<SessionVo> {
	private int mRightWidth = 0;
	private onRightItemClickListener mListener = null;

	public SessionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.chat_item, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// 初始化左侧内容 宽高
		LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.linearSwipeLeft.setLayoutParams(lpLeft);

		// 重新设置删除区域的宽度
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.linearSwipeRight.setLayoutParams(lp2);

		// 此处防止多次创建文本框 设置的话只创建一次文本框
		if (holder.adgeView == null) {
			holder.adgeView = getAdgeView(holder.imgHead);
		}

		SessionVo sessionVo = mList.get(position);

		// 设置提醒图标
		Integer count = sessionVo.getCount();
		// A missing count or 0 hides the badge, 1 to 99 shows the number, and 100 or more shows
		// "99+"; for example, 150 displays as "99+".
		if (ObjectUtil.isNotEmpty(count)) {
			if (count == 0) {
				holder.adgeView.setVisibility(View.GONE);
			} else if (count < 100) {
				holder.adgeView.setText("" + count);
				holder.adgeView.setVisibility(View.VISIBLE);
			} else {
				holder.adgeView.setText("99+");
				holder.adgeView.setVisibility(View.VISIBLE);
			}
		} else {
			holder.adgeView.setVisibility(View.GONE);

		}

		// 头像
		if (ObjectUtil.isNotEmpty(sessionVo.getHeadUrl())) {
			ImageLoader.getInstance().displayImage(sessionVo.getHeadUrl(), holder.imgHead);
		} else {
			// Without a head URL, type 0 gets the single-chat avatar and any other type gets the
			// group avatar.
			if (sessionVo.getType() == 0) {// 单聊
				holder.imgHead.setImageResource(R.drawable.icon_avatar);
			} else {// 群聊
				holder.imgHead.setImageResource(R.drawable.icon_avatar_cluster);
			}
		}

		// 名字
		String name = sessionVo.getAliasName();
		// The name falls back from alias to nickname, then to the fixed stranger label, whenever
		// the earlier value fails the emptiness check.
		if (!ObjectUtil.isNotEmpty(name)) {
			name = sessionVo.getNickname();
		}
		if (!ObjectUtil.isNotEmpty(name)) {
			name = "陌生人";
		}
		holder.txtName.setText(name);

		// 消息内容
		String msgType = ChatMsgUtil.getMsgDataTypeDesc(sessionVo.getContent());
		// Text messages show their content; other kinds show only the type description from
		// ChatMsgUtil.
		if ("[文本]".equals(msgType)) {
			ChatMsgUtil.showMsgContent(mContext, holder.txtMessage, sessionVo.getContent());
		} else {
			ChatMsgUtil.showMsgContent(mContext, holder.txtMessage, msgType);
		}

		// 消息时间
		holder.txtTime.setText(DateUtil.getSessionTime(sessionVo.getUpdate_date()));

		// A new listener is set on each bind so that the captured position matches the item now
		// shown in this recycled row.
		holder.txtSwipeDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});

		return view;
	}

	// 操作 添加消息提醒
	private BadgeView getAdgeView(AvatarCircularImage imgHead) {
		// The badge is pinned to the avatar's top-right corner with no margin and shown at once;
		// getView then sets its visibility from the count.
		BadgeView adgeView = new BadgeView(mContext, imgHead);
		adgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		adgeView.setBackgroundResource(R.drawable.icon_red_circle);// 设置背景
		adgeView.setBadgeMargin(0, 0);
		adgeView.setGravity(Gravity.CENTER);
		adgeView.show();
		return adgeView;
	}

	public class ViewHolder {
		/** 添加消息提醒 */
		BadgeView adgeView;

		/** 头像 */
		@ViewInject(R.id.imgHead)
		AvatarCircularImage imgHead;

		@ViewInject(R.id.txtName)
		TextView txtName;

		// 消息内容简要
		@ViewInject(R.id.txtMessage)
		TextView txtMessage;

		@ViewInject(R.id.txtTime)
		TextView txtTime;

		// 删除区域
		@ViewInject(R.id.txtSwipeDel)
		TextView txtSwipeDel;

		@ViewInject(R.id.linearSwipeLeft)
		LinearLayout linearSwipeLeft;
		@ViewInject(R.id.linearSwipeRight)
		LinearLayout linearSwipeRight;

		public ViewHolder(View view) {
			// This fills each @ViewInject field from the row view; adgeView is not injected and is
			// created lazily in getView.
			ViewUtils.inject(this, view);
		}

	}

	private ViewHolder getViewHolder(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();

		if (holder == null) {
			holder = new ViewHolder(view);
			view.setTag(holder);
		}

		return holder;
	}

	public void setRightWidth(int rightWidth) {
		mRightWidth = rightWidth;
	}

	/**
	 * 单击事件监听器
	 */
	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

}
