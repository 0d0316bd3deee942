/*
 * Holds only the user id from a friend search result, as a plain int that is 0 when unset.
 */
package com.gardarel.im.model;

/**
 * 好友搜索结果实体 (JSON "friend_info")
 */
public class FriendsSearchVo {

	/**
	 * 用户id
	 */
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
