/*
 * A friend request row in tab_friend_invote, covering requests pushed to this user and requests
 * this user sent. The primary key is to_id, the other user's id, and @NoAutoIncrement means the
 * caller supplies it. The table therefore holds at most one row per other user. action carries the
 * request's state through its life.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 好友申请表实体（推送1543、应答1544）
 */
@Table(name = "tab_friend_invote")
public class FriendInvoteVo {

	/**
	 * 申请发起人id
	 */
	@Column(column = "from_id")
	private Integer from_id;
	/**
	 * 对方用户id（主键）
	 */
	@Id(column = "to_id")
	@NoAutoIncrement
	private Integer to_id;
	/**
	 * 对方昵称
	 */
	@Column(column = "nickname")
	private String nickname;
	/**
	 * 对方头像地址
	 */
	@Column(column = "head_url")
	private String headUrl;
	/**
	 * 验证信息
	 */
	@Column(column = "info")
	private String info;
	/**
	 * 状态 (0=等待我验证, 1=已同意, 2=已拒绝, 3=我发出的申请)
	 */
	@Column(column = "action")
	private int action;
	/**
	 * 创建日期
	 */
	@Column(column = "create_date")
	private Long createDate;

	public Integer getFrom_id() {
		return from_id;
	}

	public void setFrom_id(Integer from_id) {
		this.from_id = from_id;
	}

	public Integer getTo_id() {
		return to_id;
	}

	public void setTo_id(Integer to_id) {
		this.to_id = to_id;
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

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getAction() {
		return action;
	}

	/**
	 * action is a primitive int, so a request that never calls this keeps 0, which the table reads
	 * as waiting for my verification.
	 */
	public void setAction(int action) {
		this.action = action;
	}

	public Long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Long createDate) {
		this.createDate = createDate;
	}
}
