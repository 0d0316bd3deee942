/*
 * A friend as stored in tab_friends. FriendsTmpVo reuses it for tab_friends_tmp, and the coworker
 * and service lists reuse it as well. friendId is the server user id and the row key; userId is a
 * second id column that some lists fill instead. The @Transient fields hold list-only state: a
 * display-name override, a sort letter, a selection flag and a local avatar resource id, none of
 * which are stored in the table. getName derives the label when no override has been set.
 */
package com.gardarel.im.model;

import com.gardarel.im.util.ObjectUtil;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 好友表实体 (JSON "friend_info"、"oMembers")
 */
@Table(name = "tab_friends")
public class FriendsVo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 好友用户id（主键）
	 */
	@Id(column = "friend_id")
	@NoAutoIncrement
	private Integer friendId;
	/**
	 * 用户id（同事成员、客服列表返回此字段）
	 */
	@Column(column = "user_id")
	private Integer userId;
	/**
	 * 所属分组id
	 */
	@Column(column = "group_id")
	private Integer groupId;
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
	/**
	 * 显示名称，不存库
	 */
	@Transient
	private String name;
	/**
	 * 排序首字母，不存库
	 */
	@Transient
	private String sortLetters;
	/**
	 * 是否选中，不存库
	 */
	@Transient
	private boolean selected;
	/**
	 * 本地头像资源id，不存库
	 */
	@Transient
	private Integer imgeAvatarId;

	public Integer getFriendId() {
		return friendId;
	}

	public void setFriendId(Integer friendId) {
		this.friendId = friendId;
	}

	/**
	 * userId has no setter in this class; which of friendId or userId is filled depends on the
	 * list the object came from.
	 */
	public Integer getUserId() {
		return userId;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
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

	public String getAreaName() {
		return areaName;
	}

	public String getMobile() {
		return mobile;
	}

	public Integer getUserType() {
		return userType;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getOpenMobile() {
		return openMobile;
	}

	/**
	 * 显示名称：未设置时取备注，没有备注取昵称
	 */
	public String getName() {
		if (name == null) {
			return ObjectUtil.isNotEmpty(aliasName) ? aliasName : nickName;
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	/**
	 * The sort letter is not derived from the name here; it stays null until this setter is
	 * called.
	 */
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * selected is not stored, so a friend read from tab_friends always starts unselected.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Integer getImgeAvatarId() {
		return imgeAvatarId;
	}

	public void setImgeAvatarId(Integer imgeAvatarId) {
		this.imgeAvatarId = imgeAvatarId;
	}
}
