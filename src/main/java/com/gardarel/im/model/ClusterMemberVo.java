/*
 * One member of a group chat, stored in tab_cluster_member under an auto-assigned id. clusterId
 * and userId link the row to a group and a user, and the text fields hold the nickname, group card
 * and avatar. The class is Serializable so it can be put into an Intent or Bundle. imgeAvatarId is
 * marked with xUtils @Transient, so it is never stored as a column; this lets the same list also
 * hold local icon cells.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 群成员表实体 (JSON "member_info")
 */
@Table(name = "tab_cluster_member")
public class ClusterMemberVo implements Serializable {

	/**
	 * A fixed serial version keeps serialized copies readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 主键id（自增）
	 */
	@Id(column = "id")
	private Integer id;
	/**
	 * 群id
	 */
	@Column(column = "cluster_id")
	private Integer clusterId;
	/**
	 * 成员用户id
	 */
	@Column(column = "user_id")
	private Integer userId;
	/**
	 * 昵称
	 */
	@Column(column = "nickname")
	private String nickName;
	/**
	 * 群名片（备注名）
	 */
	@Column(column = "alias_name")
	private String aliasName;
	/**
	 * 头像地址
	 */
	@Column(column = "head_url")
	private String headUrl;
	/**
	 * 成员级别 (2=群主)
	 */
	@Column(column = "user_level")
	private Integer userLevel;
	/**
	 * 本地头像资源id（添加/移除成员图标），不存库
	 */
	@Transient
	private Integer imgeAvatarId;

	/**
	 * The id is not part of the server data; a member built in code and not yet saved returns
	 * null.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setClusterId(Integer clusterId) {
		this.clusterId = clusterId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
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

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public Integer getUserLevel() {
		return userLevel;
	}

	public Integer getImgeAvatarId() {
		return imgeAvatarId;
	}

	public void setImgeAvatarId(Integer imgeAvatarId) {
		this.imgeAvatarId = imgeAvatarId;
	}
}
