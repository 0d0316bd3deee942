/*
 * Turns chat messages into stored history and session rows, and renders or describes their
 * content. Incoming data goes through saveChatHis(ReceiveData, ...): the message is parsed, the
 * sender is checked against the blacklist or the group receive flag, and audio is first downloaded
 * by downLoad. The MessageVo overload then writes a ChatHistoryVo row, creates or updates the
 * matching SessionVo and recomputes the stored unread total. Media metadata travels as a
 * one-element XML string: uploadFile builds it after an upload succeeds, and formatMsgData reads
 * it back into MessageVo fields. Download retries share the static counter curDownCount across all
 * downloads.
 */
package com.gardarel.im.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.gardarel.im.adapter.ChatListAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.MsgDataType;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ChatMsgUtil {
	
	/**
	 * Matches an inline face tag with a one- or two-digit number, e.g. "<image:7/>" or
	 * "<image:12/>".
	 */
	private static String faceReg = "<image:\\d{1,2}/>";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_TEXT_DESC = "[文本]";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_AUDIO_DESC = "[语音]";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_IMAGE_DESC = "[图片]";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_VIDEO_DESC = "[视频]";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_FILE_DESC = "[文件]";
	public static final String TYPE_FACE_DESC = "[表情]";
	/**
	 * Every downloaded attachment is written to this folder, and downLoad refuses any target path
	 * that resolves outside it.
	 */
	private static final String AUDIO_RECORD_PATH = IConstant.DISKCACHE + "/audio";
	/**
	 * Caps download attempts: after the first failure one retry is made, and the second failure
	 * resets the counter and stops.
	 */
	private static final int MAX_DOWN_COUNT = 2;
	private static int curDownCount = 0;
	
	/**
	 * Each face tag in msg is covered by an image span, so the tag text is drawn as a picture.
	 * Text around the tags is left unchanged.
	 */
	public static void showMsgContent(Context context,TextView tv,String msg){
		SpannableString spanStr = new SpannableString(msg);
		Pattern pattern = Pattern.compile(faceReg);
		Matcher matcher = pattern.matcher(spanStr);
		while(matcher.find())
		{
			 String b = "b";
			 String faceStr = matcher.group();
			 // Takes the digits between ':' and "/>". A single digit is zero-padded, so
			 // "<image:5/>" looks up raw resource "b05" and "<image:12/>" looks up "b12".
			 String faceNum = faceStr.substring(faceStr.indexOf(":")+1,faceStr.lastIndexOf("/>"));
			 if(faceNum.length()==1){
				 b+="0";
			 }
			 b+=faceNum;
			 int faceResId = ObjectUtil.getRawIdByName(context.getApplicationContext(), b);
			 Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), faceResId);
			 Drawable faceDrawable = new BitmapDrawable(bitmap);
			 if(ObjectUtil.isNotEmpty(faceDrawable)){
				 // The face is drawn at three times its minimum size.
				 int width = faceDrawable.getMinimumWidth()*3;
				 int height = faceDrawable.getMinimumHeight()*3;
				 faceDrawable.setBounds(0, 0, width, height);
				 ImageSpan imgSpan = new ImageSpan(faceDrawable,ImageSpan.ALIGN_BASELINE );
				 int start = matcher.start(); 
				 // The span covers exactly the matched tag, from its start to start plus the tag
				 // length.
				 int end = start+faceStr.length();
				 spanStr.setSpan(imgSpan, start, end,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			 }
		 }
		tv.setText(spanStr);
	}

	/**
	 * Replaces every face tag with the face label, for previews where images cannot be shown. For
	 * example, "hi<image:3/>" becomes "hi" followed by TYPE_FACE_DESC.
	 */
	public static String formatFaceMsg(String msgData){
		Pattern pattern = Pattern.compile(faceReg);
		Matcher matcher = pattern.matcher(msgData);
		while(matcher.find())
		{
			String faceStr = matcher.group();
			msgData = msgData.replaceFirst(faceStr, TYPE_FACE_DESC);
		}
		return msgData;
	}
	
	
	/**
	 * Gives a label for a message body. Plain text that is not XML fails to parse, and so does XML
	 * whose root type is not image, audio, video or file; both get the text label.
	 */
	public static String getMsgDataTypeDesc(String msgData){
		String result = TYPE_TEXT_DESC;
		Document document = null;
		try {
			document = DocumentHelper.parseText(msgData);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		if(ObjectUtil.isNotEmpty(document)){
			Element element = document.getRootElement();
        	String type = element.attributeValue("type");
        	if(TYPE_IMAGE.equals(type)){
        		result = TYPE_IMAGE_DESC;
        	}else if(TYPE_AUDIO.equals(type)){
        		result = TYPE_AUDIO_DESC;
        	}else if(TYPE_VIDEO.equals(type)){
        		result = TYPE_VIDEO_DESC;
        	}else if(TYPE_FILE.equals(type)){
        		result = TYPE_FILE_DESC;
        	}else{
        		result = TYPE_TEXT_DESC;
        	}
		}
		return result;
	}
	
	/**
	 * 解析消息体中的媒体 xml，
	 * 设置消息的数据类型、大小、时长、名称和服务器路径
	 */
	public static void formatMsgData(MessageVo msg){
		// An empty msg_data is skipped entirely and leaves data_type untouched. Any other body
		// starts as text and is only upgraded when it parses as XML.
		if(ObjectUtil.isNotEmpty(msg) && !"".equals(msg.getMsg_data())){
			msg.setData_type(MsgDataType.IM_MSG_TEXT);
			Document document = null;
			try {
				document = DocumentHelper.parseText(msg.getMsg_data());
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			
			if(ObjectUtil.isNotEmpty(document)){
	        	Element element = document.getRootElement();
	        	String type = element.attributeValue("type");
	        	if(TYPE_IMAGE.equals(type)){
	        		msg.setData_type(MsgDataType.IM_MSG_IMAGE);
	        	}else if(TYPE_AUDIO.equals(type)){
	        		msg.setData_type(MsgDataType.IM_MSG_AUDIO);
	        	}else if(TYPE_VIDEO.equals(type)){
	        		msg.setData_type(MsgDataType.IM_MSG_VIDEO);
	        	}else if(TYPE_FILE.equals(type)){
	        		msg.setData_type(MsgDataType.IM_MSG_FILE);
	        	}else{
	        		msg.setData_type(MsgDataType.IM_MSG_TEXT);
	        	}
	        	
	        	// Attributes are copied only when present and non-empty. A size or duration that
	        	// is not numeric throws NumberFormatException out of this method.
	        	String size = element.attributeValue("size");
	        	if(ObjectUtil.isNotEmpty(size)){
	        		msg.setSize(Long.parseLong(size));
	        	}
	        	
	        	String duration = element.attributeValue("duration");
	        	if(ObjectUtil.isNotEmpty(duration)){
	        		msg.setDuration(Integer.parseInt(duration));
	        	}
	        	
	        	String name = element.attributeValue("name");
	        	if(ObjectUtil.isNotEmpty(name)){
	        		msg.setName(name);
	        	}
	        	
	        	// The XML path attribute becomes the server URL that downLoad later fetches.
	        	String path = element.attributeValue("path");
	        	if(ObjectUtil.isNotEmpty(path)){
	        		msg.setAttachSerUrl(path);
	        	}
	        }
		}
	}
	
	/**
	 * 消息保存在历史记录中，并且生成会话记录
	 */
	public static void saveChatHis(MessageVo msgVo,int chatMode,boolean isCurSession){
		// chatMode 0 stores a single chat; any other value stores a cluster chat.
		if(ObjectUtil.isNotEmpty(msgVo)){
			ChatHistoryVo chatHis = new ChatHistoryVo();
			//--------------------------------------------------消息相关信息放入消息表中start
			chatHis.setMsgType(msgVo.getData_type());
			chatHis.setAttachmentUrl(msgVo.getAttaLocUrl());
			chatHis.setAttachServerUrl(msgVo.getAttachSerUrl());
			chatHis.setContent(msgVo.getMsg_data());
			chatHis.setSendDate(msgVo.getSend_time());
			chatHis.setMsgInOut(msgVo.getMsg_type());
			chatHis.setFromId(msgVo.getFrom_id());
			chatHis.setToId(msgVo.getTo_id());
			chatHis.setFromNickname(msgVo.getFrom_nickname());
			// The identify key always puts the local side first, so both directions of one
			// conversation share a key. For example, local 7 and friend 9: incoming to=7 from=9
			// gives "7|9", and outgoing from=7 to=9 also gives "7|9". findSingleChatList queries
			// by this key.
			String msgIdentify = null;
			int msgInOut = msgVo.getMsg_type();
			int friOrCluId = 0;
			if(chatMode==0){
				chatHis.setMsgClass(0);
				if(msgInOut == ChatListAdapter.MSG_TYPE_IN){
					friOrCluId = msgVo.getFrom_id();
					msgIdentify = msgVo.getTo_id()+"|"+msgVo.getFrom_id();
				}else{
					friOrCluId = msgVo.getTo_id();
					msgIdentify = msgVo.getFrom_id()+"|"+msgVo.getTo_id();
				}
				chatHis.setMsgIdentify(msgIdentify);
			}else{
				chatHis.setMsgClass(1);
				if(msgInOut == ChatListAdapter.MSG_TYPE_IN){
					chatHis.setClusterId(msgVo.getCluster_id());
					friOrCluId = msgVo.getCluster_id();
				}else{
					// For an outgoing cluster message, to_id holds the cluster id.
					chatHis.setClusterId(msgVo.getTo_id());
					friOrCluId = msgVo.getTo_id();
				}
			}
			// The history row is saved before the session is touched, because the session reads
			// chatHis.getMsgId() afterwards.
			DbIMUtils.saveBindingId(chatHis);
			//--------------------------------------------------消息相关信息放入消息表中end
			
			//--------------------------------------------------会话相关信息放入会话表中start
			SessionVo session = DbIMUtils.findFirst(Selector.from(SessionVo.class)
					.where("from_id", "=", friOrCluId).and("type", "=", chatMode==0?0:1));
			// One session exists per peer or cluster id and type. A message in the open
			// conversation resets the unread count to 0 and marks it read. Otherwise the count
			// goes up by one, with null treated as 0.
			if(ObjectUtil.isNotEmpty(session)){
				Long curDate = new Date().getTime();
				session.setMsgId(chatHis.getMsgId());
				Integer count = 0;
				if(isCurSession){
					session.setCount(count);
					session.setIsRead(1);
				}else{
					Integer oldCount = session.getCount();
					oldCount = (oldCount == null)?1:oldCount + 1;
					session.setCount(oldCount);
					session.setIsRead(0);
				}
				session.setUpdate_date(curDate);
			}else{
				session = new SessionVo();
				session.setFromId(friOrCluId);
				session.setMsgId(chatHis.getMsgId());
				int count = 0;
				if(isCurSession){
					session.setCount(count);
					session.setIsRead(1);
				}else{
					session.setCount(1);
					session.setIsRead(0);
				}
				// New sessions get expiresTime 30 and identical create and update timestamps.
				session.setExpiresTime(30);
				Long curDate = new Date().getTime();
				session.setCreateDate(curDate);
				session.setUpdate_date(curDate);
			}
			if(chatMode==0){
				session.setType(0);
			}else{
				session.setType(1);
			}
			DbIMUtils.saveOrUpdate(session);
			//--------------------------------------------------会话相关信息放入会话表中end
			
			//--------------------------------------------------设置未读消息数start
			saveUnReadNums(App.getInstance());
			//--------------------------------------------------设置未读消息数end
		}
	}
	
	
	/**
	 * 消息保存在历史记录中，并且生成会话记录
	 */
	public static void saveChatHis(final ReceiveData revData,final boolean isCurrSession){
		/**
		 * 1.消息来源判断
		 * 		单聊消息；群聊消息：如果不需要接收，则不保存此消息
		 * 		逻辑判断是否需要保存，如果需要，则保存消息到数据表中，并且更新会话表中的内容。
		 * 2.根据表情和文件类型处理消息体
		 * 3.语音文件需要先从服务器上下载到本地
		 */
		int cmd = revData.getCmd();
		// Messages with empty data, or with a cmd outside the four handled ones, are not saved.
		String data = revData.getData();
		if(ObjectUtil.isNotEmpty(data)){
			MessageVo msgVo = JsonTools.getObject(data, MessageVo.class);
			// Every received message is marked incoming, so saveChatHis takes the incoming
			// branches for the identify key and the cluster id.
			msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_IN);
			// Media parsing runs only when the message is not for the open conversation. Otherwise
			// data_type keeps whatever the JSON carried.
			if(!isCurrSession){
				formatMsgData(msgVo);
			}
			switch (cmd) {
			case IecimAckCmd.CMD_SINGLE_ONLINE_ACK:
			case IecimAckCmd.CMD_SINGLE_OFFLINE_ACK:
				if(isFriInBlackList(msgVo.getFrom_id())){
					break;
				}
				// Audio is not saved here. downLoad saves it in its success callback once the file
				// is local, so a failed download leaves no history row.
				if(msgVo.getData_type()==MsgDataType.IM_MSG_AUDIO){//语音消息
					downLoad(msgVo,0,isCurrSession,null);
				}else{
					saveChatHis(msgVo,0,isCurrSession);
				}
				break;
			case IecimAckCmd.CMD_CLUSTER_ONLINE_ACK:
			case IecimAckCmd.CMD_CLUSTER_OFFILE_ACK:
				if(isClusterBlock(msgVo.getCluster_id())){
					break;
				}
				if(msgVo.getData_type()==MsgDataType.IM_MSG_AUDIO){//语音消息
					downLoad(msgVo,1,isCurrSession,null);
				}else{
					saveChatHis(msgVo,1,isCurrSession);
				}
				break;
			}
		}
	}
	
	
	/**
	 * 判断当前消息是否属于当前打开的会话
	 * @param cmd 命令码
	 * @param dataStr 消息数据
	 */
	public static boolean isCurrSesion(int cmd,String dataStr){
		// Returns true only when the matching chat screen is on top and its static friend or
		// cluster equals the message's sender or cluster. Any exception during parsing or
		// comparison yields false.
		boolean result = false;
		try {
			MessageVo msg = JsonTools.getObject(dataStr, MessageVo.class);
			switch (cmd) {
			case IecimAckCmd.CMD_SINGLE_ONLINE_ACK:
			case IecimAckCmd.CMD_SINGLE_OFFLINE_ACK:
				boolean isSingleChat = AppManager.getInstance().isTopActivy(SingleChatActivity.class.getSimpleName());
				if(isSingleChat && ObjectUtil.isNotEmpty(SingleChatActivity.friendsVo) && ObjectUtil.isNotEmpty(msg)){
					result = (SingleChatActivity.friendsVo.getFriendId() == msg.getFrom_id())?true:false;
				}
				break;
			case IecimAckCmd.CMD_CLUSTER_ONLINE_ACK:
			case IecimAckCmd.CMD_CLUSTER_OFFILE_ACK:
				boolean isClusterChat = AppManager.getInstance().isTopActivy(ClusterChatActivity.class.getSimpleName());
				if(isClusterChat && ObjectUtil.isNotEmpty(ClusterChatActivity.clusterVo) && ObjectUtil.isNotEmpty(msg)){
					result = (ClusterChatActivity.clusterVo.getClusterID() == msg.getCluster_id())?true:false;
				}
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 判断此好友是否在黑名单中
	 */
	public static boolean isFriInBlackList(int friendId){
		// Looks up the cache row with type 1 for this friend. A missing row or a blackList value
		// other than 1 means the friend is not blacklisted.
		boolean result = false;
		CacheVo cacheVo = DbIMUtils.findFirst(Selector.from(CacheVo.class)
				.where("type", "=", 1)
				.and("operate_id", "=", friendId));
		if(ObjectUtil.isNotEmpty(cacheVo) && cacheVo.getBlackList() == 1){
			result = true;
		}
		return result;
	}
	
	/**
	 * 如果通过缓存表记录了黑名单信息，当把此用户从黑名单中移除， 则此缓存记录可删除掉
	 */
	public static void setBlackFlase(int friendId){
		// Deletes the type-1 cache row only when it is flagged as blacklisted. Other rows and
		// missing rows are left alone.
		CacheVo cacheVo = DbIMUtils.findFirst(Selector.from(CacheVo.class)
				.where("type", "=", 1)
				.and("operate_id", "=", friendId));
		if(ObjectUtil.isNotEmpty(cacheVo) && cacheVo.getBlackList() == 1){
			DbIMUtils.delete(cacheVo);
		}
	}
	
	/**
	 *判断此群是否需要接收消息 
	 */
	public static boolean isClusterBlock(int clusterId){
		// Returns true when the type-2 cache row for this cluster has isReceive equal to 1;
		// saveChatHis then drops that cluster's messages. No row means false.
		boolean result = false;
		CacheVo cacheVo = DbIMUtils.findFirst(Selector.from(CacheVo.class)
				.where("type", "=", 2)
				.and("operate_id", "=", clusterId));
		if(ObjectUtil.isNotEmpty(cacheVo) && cacheVo.getIsReceive() == 1){
			result = true;
		}
		return result;
	}
	
	/**
	 * 查询聊天记录
	 * @param msgIdentify 消息标识
	 */
	public static List<MessageVo> findSingleChatList(String msgIdentify,Long recentSendDate,int page,int pageSize){
		// Pages are counted from 1, newest first, up to recentSendDate. Page 3 with pageSize 20
		// skips 40 rows. Fixing the upper date keeps page boundaries stable while new messages
		// arrive.
		List<MessageVo> list = new ArrayList<MessageVo>();
		List<ChatHistoryVo> chatList = DbIMUtils.findAll(Selector.from(ChatHistoryVo.class)
				.where("msg_class", "=", 0)
				.and("msg_identify", "=", msgIdentify)
				.and("send_date", "<=", recentSendDate)
				.orderBy("send_date", true)
				.limit(pageSize)
				.offset((page-1)*pageSize)
				);
		if(ObjectUtil.isNotEmpty(chatList)){
			// The page is reversed so messages are returned oldest first for display.
			Collections.reverse(chatList);
			int size = chatList.size();
			for (int i = 0; i < size; i++) {
				ChatHistoryVo chat = chatList.get(i);
				MessageVo msgVo = new MessageVo();
				msgVo.setMsg_type(chat.getMsgInOut());
				msgVo.setFrom_id(chat.getFromId());
				msgVo.setTo_id(chat.getToId());
				msgVo.setMsg_data(chat.getContent());
				msgVo.setSend_time(chat.getSendDate());
				msgVo.setAttaLocUrl(chat.getAttachmentUrl());//本地路径
				// Rebuilds data type, size, duration, name and server URL from the stored XML
				// body.
				formatMsgData(msgVo);
				list.add(msgVo);
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * 查询聊天记录
	 * @param clusterId 群聊 Id
	 */
	public static List<MessageVo> findClusterChatList(int clusterId,Long recentSendDate,int page,int pageSize){
		// Same paging as findSingleChatList, but keyed by cluster and also restoring sender
		// nickname and cluster id.
		List<MessageVo> list = new ArrayList<MessageVo>();
		List<ChatHistoryVo> chatList = DbIMUtils.findAll(Selector.from(ChatHistoryVo.class)
				.where("msg_class", "=", 1)
				.and("cluster_id", "=", clusterId)
				.and("send_date", "<=", recentSendDate)
				.orderBy("send_date", true)
				.limit(pageSize)
				.offset((page-1)*pageSize)
				);
		if(ObjectUtil.isNotEmpty(chatList)){
			Collections.reverse(chatList);
			int size = chatList.size();
			for (int i = 0; i < size; i++) {
				ChatHistoryVo chat = chatList.get(i);
				MessageVo msgVo = new MessageVo();
				msgVo.setCluster_id(chat.getClusterId());
				msgVo.setMsg_type(chat.getMsgInOut());
				msgVo.setFrom_id(chat.getFromId());
				msgVo.setTo_id(chat.getToId());
				msgVo.setMsg_data(chat.getContent());
				msgVo.setSend_time(chat.getSendDate());
				msgVo.setAttaLocUrl(chat.getAttachmentUrl());//本地路径
				msgVo.setFrom_nickname(chat.getFromNickname());
				formatMsgData(msgVo);
				list.add(msgVo);
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * 获取最近的一条历史消息
	 */
	public static ChatHistoryVo getRecentChatHisChat(int msgClass,String id){
		// Returns the newest row for a single-chat identify key (class 0) or a cluster id (class
		// 1). Any other class, or no rows, returns null.
		ChatHistoryVo first = null;
		if(msgClass==0){
			first = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class)
					.where("msg_class", "=", 0)
					.and("msg_identify", "=", id)
					.orderBy("send_date", true));
		}else if(msgClass==1){
			first = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class)
					.where("msg_class", "=", 1)
					.and("cluster_id", "=", id)
					.orderBy("send_date", true));
		}
		return first;
	}
	
	/**
	 *  判断当前用户是否被禁用（isBanned 不为 0）
	 */
	public static boolean isBanned(){
		// Without a logged-in user this returns false.
		if(ObjectUtil.isNotEmpty(App.getLoginUser())){
			int isBanned = App.getLoginUser().getIsBanned();
			if(isBanned != 0){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 获取文件类型字符串
	 * @param type 媒体文件类型
	 */
	public static String getMediaType(int type){
		// Text and unknown types map to an empty string, which uploadFile writes as the XML type
		// attribute.
		String mediaType = "";
		switch (type) {
		case MsgDataType.IM_MSG_IMAGE:
			mediaType = TYPE_IMAGE;
			break;
		case MsgDataType.IM_MSG_AUDIO:
			mediaType = TYPE_AUDIO;
			break;
		case MsgDataType.IM_MSG_VIDEO:
			mediaType = TYPE_VIDEO;
			break;
		case MsgDataType.IM_MSG_FILE:
			mediaType = TYPE_FILE;
			break;
		}
		return mediaType;
	}
	
	
	/**
	 * Downloads the attachment at attachSerUrl into AUDIO_RECORD_PATH. With a null callback,
	 * success saves history and sends the new-session broadcast. With a callback, only the
	 * callback runs. An empty server path does nothing.
	 */
	public static void downLoad(final MessageVo msgVo,final int chatMode,final boolean isCurSession,final OnDownLoadSuccess onDownLoad){
		HttpUtils http = new HttpUtils();
		final String serverPath = msgVo.getAttachSerUrl();
		if(ObjectUtil.isNotEmpty(serverPath)){
			// The extension is taken after the last dot of the server path and is only used when
			// the message has no name.
			String type = serverPath.substring(serverPath.lastIndexOf(".")+1);
			String fileName = msgVo.getName();
			if(!ObjectUtil.isNotEmpty(fileName)){
				fileName = FileUtils.getUuidFileName(type);
			}
			final String localPath = AUDIO_RECORD_PATH+"/"+fileName;
			// Canonical-path check, so a name such as "../x" that escapes the folder is logged and
			// the download is dropped.
			if(!isInsideFolder(AUDIO_RECORD_PATH, localPath)){
				LogUtils.e(ChatMsgUtil.class, "文件名无效："+fileName);
				return;
			}
			boolean isExist = FileUtils.isFileExist(localPath);
			// An existing local file means no request is made, and neither the save nor the
			// callback runs.
			if(!isExist){
			http.download(serverPath, localPath, true, true, new RequestCallBack<File>(){

				@Override
				public void onStart() {
					LogUtils.i(ChatMsgUtil.class, "后台正在下载文件，url:"+serverPath);
					
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// A total of 0 is reported as 100% to avoid dividing by zero.
					LogUtils.i(SingleChatActivity.class, "下载文件进度："+(total==0?100:current*100/total)+"%");
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// The counter is static, so failures of different downloads add up together. A
					// retry recurses into downLoad with the same arguments.
					curDownCount++;
					if(curDownCount<MAX_DOWN_COUNT){
						LogUtils.e(ChatMsgUtil.class, msg);
						downLoad(msgVo,chatMode,isCurSession,onDownLoad);
					}else{
						curDownCount = 0;
					}
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// Resets the shared retry counter and records the local path before saving or
					// handing the message on.
					curDownCount = 0;
					msgVo.setAttaLocUrl(localPath);
					msgVo.setAttachSerUrl(serverPath);
					if(ObjectUtil.isNotEmpty(onDownLoad)){
						onDownLoad.downLoadSuccess(msgVo);
					}else{
						saveChatHis(msgVo,chatMode,isCurSession);
						Intent intent = new Intent();
						// The broadcast action is prefixed by the host app package when one is
						// configured, otherwise a fixed action is used.
						if(ObjectUtil.isNotEmpty(IConstant.MAIN_APP_PACKAGE)){
							intent.setAction(IConstant.MAIN_APP_PACKAGE+"."+"IM_NEW_SESSION");
						}else{
							intent.setAction("com.gardarel.im.action.IM_NEW_SESSION");
						}
						App.getInstance().sendBroadcast(intent);
					}
				}
			});
			}
		}
	}
	
	/**
	 * Requires the target to start with the folder plus a separator. This rejects the folder
	 * itself and siblings: "/d/audio2/a" starts with "/d/audio" but not with "/d/audio/". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path){
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Uploads the local file and, only on success, puts the media XML into msg_data and calls
	 * onUpload. On failure it only logs and shows a toast, and msg_data is left as it was.
	 */
	public static void uploadFile(final MessageVo msgVo,final OnUpLoadSuccess onUpload){
		if(ObjectUtil.isNotEmpty(msgVo)){
	        int type = msgVo.getData_type();
			String mediaType = getMediaType(type);
			String localPath = msgVo.getAttaLocUrl();
			String fileName = msgVo.getName();
			Long size = msgVo.getSize();
			int duration = msgVo.getDuration();
			// The server file gets a fresh UUID name that keeps the local extension, inside a
			// folder named by the current date.
			String fileType = localPath.substring(localPath.lastIndexOf(".")+1);
			String serverFileName = FileUtils.getUuidFileName(fileType);
			String curDateStr = DateUtil.getYearMonDay(new Date());
			final String uploadPath = IConstant.IM_UPLOAD_PRE+File.separator+curDateStr+File.separator+"&par="+serverFileName;
			// The download URL is written into the XML path attribute, and formatMsgData later
			// reads it back as attachSerUrl.
			String downLoadPath = IConstant.IM_DOWNLOAD_PRE+File.separator+curDateStr+File.separator+serverFileName;
	        try {
				Document document = DocumentHelper.parseText("<media/>");
				Element element = document.getRootElement();
				element.addAttribute("type", mediaType);
				if(ObjectUtil.isNotEmpty(size)){
					element.addAttribute("size", size.toString());
				}else{
					// A null size is written as an empty attribute, which formatMsgData skips.
					element.addAttribute("size", "");
				}
				element.addAttribute("duration", duration+"");
				element.addAttribute("name", fileName);
				element.addAttribute("path", downLoadPath);
				// Built before sending and captured by the callback, so the message body matches
				// the name chosen for this upload.
				final String content = element.asXML().toString();
				RequestParams params = new RequestParams();
				String headerName="form-data; name=\"Filedata\"; filename=\""+serverFileName+"\"";
				params.addBodyParameter("Content-Disposition",headerName);
				params.addBodyParameter("Filedata", new File(localPath));
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.POST, uploadPath, params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						LogUtils.i(ChatMsgUtil.class, "正在上传文件，url:"+uploadPath);
					}
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// Progress is logged only for the upload direction.
						if (isUploading) {
							LogUtils.i(ChatMsgUtil.class , "-------------------->上传进度" + ((current * 100 / total)+"%"));
						}
					}
					
					@Override
					public void onFailure(HttpException e, String msg) {
						LogUtils.e(ChatMsgUtil.class, msg);
						Tools.openToastLong(App.getInstance(), "文件发送失败");
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						msgVo.setMsg_data(content);
						if(ObjectUtil.isNotEmpty(onUpload)){
							onUpload.upLoadSuccess(msgVo);
						}
						LogUtils.i(ChatMsgUtil.class , "-------------------->上传Url" + content);
					}
				});
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passing an implementation to downLoad replaces the default save and broadcast on success.
	 */
	public interface OnDownLoadSuccess{
		void downLoadSuccess(MessageVo msgVo);
	}
	
	/**
	 * Receives the message after uploadFile has put the media XML into msg_data.
	 */
	public interface OnUpLoadSuccess{
		void upLoadSuccess(MessageVo msgVo);
	}

	/**
	 * Adds fixed groups to the given list, or to a new list when it is null: "My friends" with id
	 * 0 at the front, then "Strangers" (id 1) and "Blacklist" (id 2) at the end. Calling it twice
	 * on the same list adds duplicates.
	 */
	public static List<FriendsGroupVo> addDefaultGroup(List<FriendsGroupVo> list) {
		if(list == null){
			list = new ArrayList<FriendsGroupVo>();
		}
		FriendsGroupVo myFriGroup = new FriendsGroupVo();
		myFriGroup.setGroup_id(0);
		myFriGroup.setGroup_name("我的好友");
		FriendsGroupVo strangerGroup = new FriendsGroupVo();
		strangerGroup.setGroup_id(1);
		strangerGroup.setGroup_name("陌生人");
		FriendsGroupVo blankListGroup = new FriendsGroupVo();
		blankListGroup.setGroup_id(2);
		blankListGroup.setGroup_name("黑名单");
		list.add(0, myFriGroup);
		list.add(strangerGroup);
		list.add(blankListGroup);
		return list;
	}

	/**
	 * 将未读消息数保存到 SharedPreferences 中
	 */
	public static void saveUnReadNums(Context context){
		// Stores the total under key "unRread" in the "OSGIPrefs.ini" preferences. commit writes
		// synchronously.
		int unReadNums = getUnReadMsgCount(context);
		SharedPreferences preferences = context.getSharedPreferences("OSGIPrefs.ini", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("unRread", unReadNums);
		editor.commit();
	}

	/**
	 * Adds up the counts of all unread sessions (is_read 0), skipping null counts. No unread
	 * sessions gives 0.
	 */
	private static int getUnReadMsgCount(Context context) {
		int sum = 0;
		List<SessionVo> list = DbIMUtils.findAll(Selector.from(SessionVo.class)
				.where("is_read", "=", 0));
		if(ObjectUtil.isNotEmpty(list)){
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Integer count = list.get(i).getCount();
				if(ObjectUtil.isNotEmpty(count)){
					sum+=count;
				}
			}
			return sum;
		}else{
			return sum;
		}
	}

	/**
	 * Marks the session for this peer or cluster id and type as read with a zero count. No
	 * matching session means nothing changes. The stored unread total is not recomputed here.
	 */
	public static void updateSessionReadStatus(Integer id,int type) {
		SessionVo sessionVo = DbIMUtils.findFirst(Selector.from(SessionVo.class)
				.where("from_id", "=", id).and("type", "=", type));
		if(ObjectUtil.isNotEmpty(sessionVo)){
			sessionVo.setIsRead(1);
			sessionVo.setCount(0);
			DbIMUtils.saveOrUpdate(sessionVo);
		}
		
		
	}
}
