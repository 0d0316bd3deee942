/*
 * Maps one stored chat message to the tab_chat_history table through xUtils DbUtils annotations,
 * with msgId in the "id" column and every other field in its own named column. The class has no
 * logic of its own beyond paired getters and setters. Every field is a wrapper type, so a value
 * that was never set stays null rather than becoming zero.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 聊天消息表实体
 */
@Table(name = "tab_chat_history")
public class ChatHistoryVo {

	/**
	 * 消息id
	 */
	@Id(column = "id")
	private Long msgId;
	/**
	 * 消息来源id
	 */
	@Column(column = "from_id")
	private Integer fromId;
	/**
	 * 消息来源昵称
	 */
	@Column(column = "from_nickname")
	private String fromNickname;
	/**
	 * 消息目标id
	 */
	@Column(column = "to_id")
	private Integer toId;
	/**
	 * 群组编号
	 */
	@Column(column = "cluster_id")
	private Integer clusterId;
	/**
	 * 消息分类 (1= P2P, 2=cluster)
	 */
	@Column(column = "msg_class")
	private Integer msgClass;
	/**
	 * 消息类型 (1= 文字消息, 2=图片, 3=语音, 4=视频，5=文件)
	 */
	@Column(column = "msg_type")
	private Integer msgType;
	/**
	 * 消息内容
	 */
	@Column(column = "content")
	private String content;
	/**
	 * 发送日期
	 */
	@Column(column = "send_date")
	private Long sendDate;
	/**
	 * 附件地址
	 */
	@Column(column = "attachment_url")
	private String attachmentUrl;
	/**
	 * 附件服务器地址
	 */
	@Column(column = "attach_server_url")
	private String attachServerUrl;
	/**
	 * 消息方向
	 */
	@Column(column = "msg_in_out")
	private Integer msgInOut;
	/**
	 * 消息标识
	 */
	@Column(column = "msg_identify")
	private String msgIdentify;
	

	/**
	 * Returns null until an id has been set on this object.
	 */
	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public Integer getFromId() {
		return fromId;
	}

	public void setFromId(Integer fromId) {
		this.fromId = fromId;
	}

	public Integer getToId() {
		return toId;
	}

	public void setToId(Integer toId) {
		this.toId = toId;
	}

	public Integer getClusterId() {
		return clusterId;
	}

	public void setClusterId(Integer clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * msgClass says whether a message is private or group, while msgType gives the content kind;
	 * the two codes are separate.
	 */
	public Integer getMsgClass() {
		return msgClass;
	}

	public void setMsgClass(Integer msgClass) {
		this.msgClass = msgClass;
	}

	/**
	 * Uses the same 1 to 5 codes as the MsgDataType constants, for example 2 for an image.
	 */
	public Integer getMsgType() {
		return msgType;
	}

	public void setMsgType(Integer msgType) {
		this.msgType = msgType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Stored as a Long; this class fixes no time unit or epoch for it.
	 */
	public Long getSendDate() {
		return sendDate;
	}

	public void setSendDate(Long sendDate) {
		this.sendDate = sendDate;
	}

	/**
	 * The local attachment location is kept apart from attachServerUrl, so one row can hold both
	 * the local copy and the server copy.
	 */
	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}

	public String getAttachServerUrl() {
		return attachServerUrl;
	}

	public void setAttachServerUrl(String attachServerUrl) {
		this.attachServerUrl = attachServerUrl;
	}

	/**
	 * The direction codes are not interpreted anywhere in this class.
	 */
	public Integer getMsgInOut() {
		return msgInOut;
	}

	public void setMsgInOut(Integer msgInOut) {
		this.msgInOut = msgInOut;
	}

	/**
	 * A String in the same form as the msg_identify argument that IMPro's send requests take.
	 */
	public String getMsgIdentify() {
		return msgIdentify;
	}

	public void setMsgIdentify(String msgIdentify) {
		this.msgIdentify = msgIdentify;
	}

	/**
	 * The sender's nickname is copied onto each stored row.
	 */
	public String getFromNickname() {
		return fromNickname;
	}

	public void setFromNickname(String fromNickname) {
		this.fromNickname = fromNickname;
	}
}
