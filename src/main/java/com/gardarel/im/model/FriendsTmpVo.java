package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 临时好友（非好友联系人）表实体，字段名与FriendsVo一致
 */
@Table(name = "tab_friends_tmp")
public class FriendsTmpVo {

	/**
	 * 好友用户id（主键）
	 */
	@Id(column = "friend_id")
	@NoAutoIncrement
	private Integer friendId;
	/**
	 * 用户名
	 */
	@Column(column = "username")
	private String userName;
	/**
	 * 昵称
	 */
	@Column(column = "nickname")
	private String nickName;
	/**
	 * 备注名
	 */
	@Column(column = "alias_name")
	private String aliasName;
	/**
	 * 头像地址
	 */
	@Column(column = "head_url")
	private String headUrl;
	/**
	 * 性别 (null=保密, 0=女, 1=男)
	 */
	@Column(column = "sex")
	private Integer sex;
	/**
	 * 地区
	 */
	@Column(column = "area_name")
	private String areaName;
	/**
	 * 手机号码
	 */
	@Column(column = "mobile")
	private String mobile;
	/**
	 * 用户类型
	 */
	@Column(column = "user_type")
	private Integer userType;
	/**
	 * 状态
	 */
	@Column(column = "status")
	private Integer status;
	/**
	 * 是否公开手机号 (0=不公开)
	 */
	@Column(column = "open_mobile")
	private Integer openMobile;

	public Integer getFriendId() {
		return friendId;
	}

	public void setFriendId(Integer friendId) {
		this.friendId = friendId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getOpenMobile() {
		return openMobile;
	}

	public void setOpenMobile(Integer openMobile) {
		this.openMobile = openMobile;
	}
}
