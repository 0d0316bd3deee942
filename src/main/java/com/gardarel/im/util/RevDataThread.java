package com.gardarel.im.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.notification.NotifyManager;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 接收数据线程：循环接收 UDP 应答与推送，解析成 ReceiveData，
 * 保存不在当前会话中的聊天消息并发出通知，然后分发给所有已注册的 Handler
 * （Message.what 为命令码，Bundle 中 "receiveData" 为 ReceiveData）
 */
public class RevDataThread implements Runnable {

	/** 报文各段的分隔符 U+001F */
	private static final String US = "\u001F";

	private UdpClientSocket socket;

	public RevDataThread(UdpClientSocket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		while (true) {
			byte[] bytes;
			try {
				bytes = socket.receive();
			} catch (Exception e) {
				// Socket 被关闭或接收出错：稍后重试
				LogUtils.e(RevDataThread.class, "接收数据失败:" + e.getMessage());
				sleep();
				continue;
			}
			if (bytes == null) {
				// Socket 尚未建立
				sleep();
				continue;
			}
			try {
				ReceiveData receiveData = parse(socket.getPro().revDataAck(bytes));
				if (receiveData != null) {
					dispatch(receiveData);
				}
			} catch (Exception e) {
				LogUtils.e(RevDataThread.class, "处理数据失败:" + e.getMessage());
			}
		}
	}

	/**
	 * 解析 "CMD US RET US ERROR US DATA"，格式不对返回 null
	 */
	private ReceiveData parse(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(US, 4);
		if (parts.length < 4) {
			return null;
		}
		try {
			ReceiveData receiveData = new ReceiveData();
			receiveData.setCmd(Integer.parseInt(parts[0]));
			receiveData.setRet(Integer.parseInt(parts[1]));
			receiveData.setError(parts[2]);
			receiveData.setData(parts[3]);
			return receiveData;
		} catch (NumberFormatException e) {
			LogUtils.e(RevDataThread.class, "无效数据:" + text);
		}
		return null;
	}

	private void dispatch(ReceiveData receiveData) {
		int cmd = receiveData.getCmd();
		try {
			notice(cmd, receiveData);
		} catch (Exception e) {
			// 保存或通知出错时仍然分发给页面
			LogUtils.e(RevDataThread.class, "保存或通知失败:" + e.getMessage());
		}

		// 页面在主线程注册/注销 Handler，这里遍历副本
		List<Handler> handlers = new ArrayList<Handler>(socket.getCallerHandler().values());
		for (Handler handler : handlers) {
			if (handler != null) {
				Message msg = handler.obtainMessage(cmd);
				Bundle bundle = new Bundle();
				bundle.putSerializable("receiveData", receiveData);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 聊天消息：当前会话页面自己保存，否则在这里通知，并在没有打开着的聊天页面保存时保存；好友申请、异地登录：通知
	 */
	private void notice(int cmd, ReceiveData receiveData) {
		String data = receiveData.getData();
		switch (cmd) {
		case IecimAckCmd.CMD_SINGLE_ONLINE_ACK:
		case IecimAckCmd.CMD_SINGLE_OFFLINE_ACK:
		case IecimAckCmd.CMD_CLUSTER_ONLINE_ACK:
		case IecimAckCmd.CMD_CLUSTER_OFFILE_ACK:
			if (!ChatMsgUtil.isCurrSesion(cmd, data)) {
				// 聊天页面打开着（例如被设置页盖住）时由它的 Handler 保存，这里不重复保存
				if (!isSavedByChat(cmd)) {
					ChatMsgUtil.saveChatHis(receiveData, false);
				}
				NotifyManager.notifyChatMsg(cmd, data);
			}
			break;
		case IecimAckCmd.CMD_USERAUTH_IND_ACK:
			NotifyManager.notifyFriendApplyMsg(cmd, data);
			break;
		case IecimAckCmd.CMD_OTHER_LOGIN:
			NotifyManager.notifyOtherPlaceLoginMsg(cmd);
			break;
		default:
			break;
		}
	}

	/**
	 * 打开着的聊天页面（例如被设置页盖住时）是否会自己保存这条消息：它的 Handler 已注册（页面销毁时才注销），
	 * 且所开的单聊好友不在黑名单（1547）、所开的群没有屏蔽（2321/6417）。离线单聊消息 5643 单聊页面不处理
	 */
	private boolean isSavedByChat(int cmd) {
		Map<Class<?>, Handler> handlers = socket.getCallerHandler();
		if (cmd == IecimAckCmd.CMD_SINGLE_ONLINE_ACK) {
			return handlers.get(SingleChatActivity.class) != null && SingleChatActivity.friendsVo != null
					&& !ChatMsgUtil.isFriInBlackList(SingleChatActivity.friendsVo.getFriendId());
		}
		if (cmd == IecimAckCmd.CMD_CLUSTER_ONLINE_ACK || cmd == IecimAckCmd.CMD_CLUSTER_OFFILE_ACK) {
			return handlers.get(ClusterChatActivity.class) != null
					&& !ChatMsgUtil.isClusterBlock(ClusterChatActivity.clusterVo.getClusterID());
		}
		return false;
	}

	private void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}
}
