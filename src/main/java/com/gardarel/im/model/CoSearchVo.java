/*
 * Plain result row for the coworker search that is not stored in the database. type says whether
 * id is a work group or a user, and that decides whether name or userName is the label. isAdd says
 * whether the entry is already added or can still be added.
 */
package com.gardarel.im.model;

/**
 * 同事群/同事搜索结果实体 (JSON "WorkGroupInfo")
 */
public class CoSearchVo {

	/**
	 * 工作群id或用户id
	 */
	private Long id;
	/**
	 * 类型 (1=工作群, 2=用户)
	 */
	private int type;
	/**
	 * 是否已添加 (1=已添加, 2=可添加)
	 */
	private int isAdd;
	/**
	 * 工作群名称
	 */
	private String name;
	/**
	 * 用户名
	 */
	private String userName;
	/**
	 * 头像地址
	 */
	private String headUrl;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * int fields default to 0, which matches none of the listed type or isAdd values, so an unset
	 * field stays distinct from real ones.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsAdd() {
		return isAdd;
	}

	public void setIsAdd(int isAdd) {
		this.isAdd = isAdd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
}
