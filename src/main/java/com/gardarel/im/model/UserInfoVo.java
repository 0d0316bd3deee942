/*
 * A user profile, used both as the tab_user row for other users and as the login user that
 * App.getLoginUser reads back from shared preferences. userId is the server id and the row key;
 * because of @NoAutoIncrement the caller must set it. All fields are plain data with no derived
 * values.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 用户信息表实体 (JSON "friendInfo")，登录用户也以此对象存入共享参数
 */
@Table(name = "tab_user")
public class UserInfoVo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 用户id（主键，服务端id）
	 */
	@Id(column = "id")
	@NoAutoIncrement
	private int userId;
	/**
	 * 用户名
	 */
	@Column(column = "username")
	private String userName;
	/**
	 * 密码
	 */
	@Column(column = "password")
	private String password;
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
	@Column(column = "gender")
	private Integer gender;
	/**
	 * 地区
	 */
	@Column(column = "address")
	private String address;
	/**
	 * 手机号码
	 */
	@Column(column = "mobile")
	private String mobile;
	/**
	 * 是否公开手机号 (0=不公开)
	 */
	@Column(column = "open_mobile")
	private Integer openMobile;
	/**
	 * 用户类型 (1=显示我的工作群)
	 */
	@Column(column = "user_type")
	private Integer userType;
	/**
	 * 用户类型描述
	 */
	@Column(column = "user_type_desc")
	private String userTypeDesc;
	/**
	 * 状态
	 */
	@Column(column = "status")
	private Integer status;
	/**
	 * 是否禁言 (0=否)
	 */
	@Column(column = "is_banned")
	private int isBanned;
	/**
	 * 创建日期
	 */
	@Column(column = "create_date")
	private Long createDate;
	/**
	 * 所属好友分组，不存库
	 */
	@Transient
	private FriendsGroupVo friendsGroup;

	/**
	 * A primitive int, so an object whose id was never set reports 0, and saving it stores the row
	 * under key 0.
	 */
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	/**
	 * null means the user keeps gender private, so callers must check for null before unboxing to
	 * compare with 0 or 1.
	 */
	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public Integer getOpenMobile() {
		return openMobile;
	}

	public void setOpenMobile(Integer openMobile) {
		this.openMobile = openMobile;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public String getUserTypeDesc() {
		return userTypeDesc;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * isBanned is an int that defaults to 0, so a profile without this value reads as not banned.
	 */
	public int getIsBanned() {
		return isBanned;
	}

	public void setIsBanned(int isBanned) {
		this.isBanned = isBanned;
	}

	public void setCreateDate(Long createDate) {
		this.createDate = createDate;
	}

	public FriendsGroupVo getFriendsGroup() {
		return friendsGroup;
	}

	public void setFriendsGroup(FriendsGroupVo friendsGroup) {
		this.friendsGroup = friendsGroup;
	}
}
