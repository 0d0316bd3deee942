/*
 * Turns incoming chat, friend-apply and other-place-login commands into status-bar notices. Each
 * public entry point first checks the command with its matching is... method. It then works out a
 * title and content and calls notify with a notice type: 0 single chat, 1 group, 2 friend apply, 3
 * other login, or -1 when a chat command is neither single nor group. notify reads three user
 * preferences and picks the icon, sound and vibration. It then builds a broadcast PendingIntent
 * whose action and extras depend on the type, and posts the notice under the shared static counter
 * notifyId.
 */
package com.gardarel.im.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.PreferencesUtil;

import java.util.Date;

/**
 * 通知管理类 1、聊天消息通知 2、好友申请通知
 * 
 */
public class NotifyManager {

	/**
	 * 通知ID
	 */
	public static int notifyId = 0;

	/**
	 * 普通通知
	 * 
	 * @param noticeType
	 *            0 单聊,1群聊,2其它,3被挤掉
	 * @param id
	 *            消息关联某一方的id，如单聊为好友Id，群聊为群id
	 * @param title
	 *            标题
	 * @param content
	 *            通知内容
	 */
	public static void notify(Context context, int noticeType, int id,
			String title, String content) {
		// With isReceiveNewMessage false, nothing is posted at all, not even a silent notice; the
		// other two flags only choose sound and vibration.
		boolean isReceiveNewMessage = PreferencesUtil.getBooleanPreferences(
				context, "isReceiveNewMessage");
		boolean isHintSound = PreferencesUtil.getBooleanPreferences(context,
				"isHintSound");
		boolean isShakeSond = PreferencesUtil.getBooleanPreferences(context,
				"isShakeSond");
		LogUtils.s("---------isReceiveNewMessage:" + isReceiveNewMessage
				+ ", isHintSound:" + isHintSound + ", isShakeSond:"
				+ isShakeSond);
		if (isReceiveNewMessage) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// This Notification only holds when, icon, ticker and defaults until the Builder below
			// copies them into the notice that is actually posted.
			Notification notice = new Notification();
			notice.when = new Date().getTime();
			// A host-supplied icon id wins over the library's own launcher icon.
			if (ObjectUtil.isNotEmpty(IConstant.MAIN_APPICONID)) {
				notice.icon = IConstant.MAIN_APPICONID;
				LogUtils.i(NotifyManager.class, "宿主icon"
						+ "Id:" + IConstant.MAIN_APPICONID);
			} else {
				notice.icon = R.drawable.ic_launcher;
			}
			if (ObjectUtil.isNotEmpty(title)) {
				notice.tickerText = title;
			} else {
				notice.tickerText = context
						.getString(R.string.default_notice_title);
			}

			// Example: sound on and vibrate off gives DEFAULT_SOUND only; with both off, defaults
			// keeps the 0 a new Notification starts with.
			if (isHintSound && isShakeSond) {
				notice.defaults = Notification.DEFAULT_VIBRATE
						| Notification.DEFAULT_SOUND;
			} else if (isHintSound) {
				notice.defaults = Notification.DEFAULT_SOUND;
			} else if (isShakeSond) {
				notice.defaults = Notification.DEFAULT_VIBRATE;
			}
			notice.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The action is the host package plus a dot, then a per-type suffix, e.g. package +
			// ".BerIMNofitySingle"; with no host package set, no branch sets an action.
			String action = "";
			if (ObjectUtil.isNotEmpty(IConstant.MAIN_APP_PACKAGE)) {
				action = IConstant.MAIN_APP_PACKAGE + ".";
			}
			// 单聊
			if (noticeType == 0) {
				if (ObjectUtil.isNotEmpty(action)) {
					intent.setAction(action + "BerIMNofitySingle");
				}
				// 获取好友信息
				FriendsVo friendVo = DbIMUtils.findById(FriendsVo.class, id);
				if (ObjectUtil.isNotEmpty(friendVo)) {
					bundle.putString("friUserName", friendVo.getUserName());
				}
			} else if (noticeType == 1) {// 群聊
				if (ObjectUtil.isNotEmpty(action)) {
					intent.setAction(action + "BerIMNofityCluster");
				}
				// 获取群信息
				ClusterVo clusterVo = DbIMUtils.findById(ClusterVo.class, id);
				if (ObjectUtil.isNotEmpty(clusterVo)) {
					LogUtils.i(NotifyManager.class, "通知栏群ID:"
							+ clusterVo.getClusterID());
					bundle.putLong("clusterId", clusterVo.getClusterID());
				}
			} else if (noticeType == 2) {// 好友申请
				// Other types (3 and the -1 from notifyChatMsg) get neither an action nor extras.
				if (ObjectUtil.isNotEmpty(action)) {
					intent.setAction(action + "BerIMNofityFriApply");
				}
				bundle.putBoolean("isFriApply", true);
			}
			intent.putExtras(bundle);
			PendingIntent pendinIntent;

			// notifyId is raised before use, so the first notice gets id 1, and ids keep growing
			// for the process lifetime; each notice therefore appears separately instead of
			// replacing the last one.
			notifyId++;
			try {
				// The notification id is the request code, so each notice keeps its own
				// PendingIntent and extras.
				pendinIntent = PendingIntent.getBroadcast(context, notifyId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// setAutoCancel(true) repeats the FLAG_AUTO_CANCEL set earlier, because only what
				// is passed to the Builder reaches the posted notice.
				notice = new Notification.Builder(context).setSmallIcon(notice.icon).setWhen(notice.when)
						.setTicker(notice.tickerText).setContentTitle(title).setContentText(content)
						.setContentIntent(pendinIntent).setDefaults(notice.defaults).setAutoCancel(true).build();

				// 发送通知
				notificationManager.notify(notifyId, notice);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 是否为单聊消息
	 * 
	 * @param cmd
	 *            接收到消息操作类型
	 */
	public static boolean isSingleChatMsg(int cmd) {
		// True only for the online and offline single-chat acks; every other command, group ones
		// included, gives false.
		boolean result = false;
		switch (cmd) {
		case IecimAckCmd.CMD_SINGLE_ONLINE_ACK:
		case IecimAckCmd.CMD_SINGLE_OFFLINE_ACK:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 是否为群聊消息
	 * 
	 * @param cmd
	 *            接收到消息操作类型
	 */
	public static boolean isClusterChatMsg(int cmd) {
		boolean result = false;
		switch (cmd) {
		case IecimAckCmd.CMD_CLUSTER_ONLINE_ACK:
		case IecimAckCmd.CMD_CLUSTER_OFFILE_ACK:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 对消息类型进行处理
	 */
	public static void notifyChatMsg(int cmd, String dataStr) {
		// If the data does not parse into a message, neither a notice nor the new-session
		// broadcast is sent.
		MessageVo msg = JsonTools.getObject(dataStr, MessageVo.class);
		if (ObjectUtil.isNotEmpty(msg)) {
			boolean isSingleChat = isSingleChatMsg(cmd);
			boolean isClusterChat = isClusterChatMsg(cmd);
			int id = 0;
			// For a command that is neither single nor group chat, noticeType stays -1 and id 0,
			// so the notice's tap carries no action.
			int noticeType = -1;
			String title = "";
			if (isSingleChat) {
				id = msg.getFrom_id();
				// A message from a blacklisted friend returns before both the notice and the
				// broadcast.
				boolean isBlankList = ChatMsgUtil.isFriInBlackList(id);
				if (isBlankList) {
					return;
				}
				title = msg.getFrom_nickname();
				noticeType = 0;
			} else if (isClusterChat) {
				id = msg.getCluster_id();
				boolean isBlockCluster = ChatMsgUtil.isClusterBlock(id);
				if (isBlockCluster) {
					return;
				}
				// The group title comes from the stored cluster record; if the cluster is not
				// stored, the title stays empty and notify falls back to the default ticker text.
				ClusterVo clusterVo = DbIMUtils.findById(ClusterVo.class, id);
				if (ObjectUtil.isNotEmpty(clusterVo)) {
					title = clusterVo.getClusterName();
				}
				noticeType = 1;
			}
			String msgData = msg.getMsg_data();
			// The content text is the type description ChatMsgUtil gives for the message data; for
			// the text description, it is replaced by the face-formatted message body.
			String msgType = ChatMsgUtil.getMsgDataTypeDesc(msgData);
			if (msgType == "[文本]") {
				msgType = ChatMsgUtil.formatFaceMsg(msgData);
			}
			LogUtils.i(NotifyManager.class, "消息id" + id + "消息标题" + title);
			NotifyManager.notify(App.getInstance(), noticeType, id, title,
					msgType);

			// This broadcast is sent even when notify posted nothing because the user turned off
			// new-message notices.
			Intent intent = new Intent();
			if (ObjectUtil.isNotEmpty(IConstant.MAIN_APP_PACKAGE)) {
				intent.setAction(IConstant.MAIN_APP_PACKAGE + "."
						+ "IM_NEW_SESSION");
			} else {
				intent.setAction("com.gardarel.im.action.IM_NEW_SESSION");
			}
			App.getInstance().sendBroadcast(intent);
		}
	}

	/**
	 * 是否好友申请消息
	 * 
	 * @param cmd
	 *            接收到消息操作类型
	 */
	public static boolean isFriendApply(int cmd) {
		boolean result = false;
		switch (cmd) {
		case IecimAckCmd.CMD_USERAUTH_IND_ACK:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 对好有申请通知进行处理
	 */
	public static void notifyFriendApplyMsg(int cmd, String dataStr) {
		boolean isFriendApply = isFriendApply(cmd);
		// Needs both the friend-apply command and non-empty data; the to_id passed as id is not
		// read by notify for type 2, which only sets the isFriApply extra.
		if (isFriendApply && ObjectUtil.isNotEmpty(dataStr)) {
			FriendInvoteVo invoteVo = JsonTools.getObject(dataStr,
					FriendInvoteVo.class);
			if (ObjectUtil.isNotEmpty(invoteVo)) {
				notify(App.getInstance(), 2, invoteVo.getTo_id(),
						"好友申请通知：" + invoteVo.getNickname(), invoteVo.getInfo());
			}
		}
	}

	/**
	 * 异地登录
	 * 
	 */
	public static boolean isOtherPlaceLogin(int cmd) {
		boolean result = false;
		switch (cmd) {
		case IecimAckCmd.CMD_OTHER_LOGIN:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 异地登录通知进行处理
	 */
	public static void notifyOtherPlaceLoginMsg(int cmd) {
		boolean isOtherLogin = isOtherPlaceLogin(cmd);
		if (isOtherLogin) {
			Intent intent = new Intent();
			// This action is fixed, unlike the new-session broadcast, which prefers the host
			// package. The notice below uses type 3, whose tap carries no action.
			intent.setAction("com.gardarel.im.action.OTHER_LOGIN");
			App.getInstance().getApplicationContext().sendBroadcast(intent);
			// notify does not read the user id for type 3, so only the title and content matter
			// here.
			notify(App.getInstance(), 3, App.getLoginUser().getUserId(), "异地登录通知",
					"您的账号在其他地方登录。");
		}
	}
}
