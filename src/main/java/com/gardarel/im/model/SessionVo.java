/*
 * One conversation in the chat list, stored in tab_session with an auto-assigned id. fromId
 * together with type names the friend, group or broadcast log the conversation belongs to. isRead
 * and count track its unread state, and msgId points at its latest chat record. The @Transient
 * fields are not columns: they hold the contact name, avatar, last-message text and msgIdentify
 * value that callers fill in for display. A session freshly read from the table therefore has them
 * null.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * 会话表实体
 */
@Table(name = "tab_session")
public class SessionVo {

	/**
	 * 会话id（自增）
	 */
	@Id(column = "id")
	private Integer sessionId;
	/**
	 * 会话来源id（好友id或群id）
	 */
	@Column(column = "from_id")
	private Integer fromId;
	/**
	 * 会话类型 (0=单聊, 1=群聊, 2=群发消息记录)
	 */
	@Column(column = "type")
	private Integer type;
	/**
	 * 是否已读 (0=未读, 1=已读)
	 */
	@Column(column = "is_read")
	private Integer isRead;
	/**
	 * 未读消息数
	 */
	@Column(column = "count")
	private Integer count;
	/**
	 * 最后一条消息id（聊天记录表id）
	 */
	@Column(column = "msg_id")
	private Long msgId;
	/**
	 * 创建日期
	 */
	@Column(column = "create_date")
	private Long createDate;
	/**
	 * 更新日期
	 */
	@Column(column = "update_date")
	private Long update_date;
	/**
	 * 过期时间
	 */
	@Column(column = "expires_time")
	private Integer expiresTime;
	/**
	 * 以下为显示用字段，不存库
	 */
	@Transient
	private String aliasName;
	@Transient
	private String nickname;
	@Transient
	private String headUrl;
	@Transient
	private String content;
	@Transient
	private String msgIdentify;

	/**
	 * There is no setter, so the id is left to the database; a session built in code and not yet
	 * saved returns null.
	 */
	public Integer getSessionId() {
		return sessionId;
	}

	public Integer getFromId() {
		return fromId;
	}

	public void setFromId(Integer fromId) {
		this.fromId = fromId;
	}

	/**
	 * Integer rather than int, so a session with no type returns null, and comparing that null
	 * with an int unboxes it and throws NullPointerException.
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getIsRead() {
		return isRead;
	}

	public void setIsRead(Integer isRead) {
		this.isRead = isRead;
	}

	/**
	 * count is the unread total and isRead the read flag; the two are set separately, so nothing
	 * here keeps them consistent with each other.
	 */
	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public void setCreateDate(Long createDate) {
		this.createDate = createDate;
	}

	public Long getUpdate_date() {
		return update_date;
	}

	public void setUpdate_date(Long update_date) {
		this.update_date = update_date;
	}

	public void setExpiresTime(Integer expiresTime) {
		this.expiresTime = expiresTime;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMsgIdentify() {
		return msgIdentify;
	}

	public void setMsgIdentify(String msgIdentify) {
		this.msgIdentify = msgIdentify;
	}
}
