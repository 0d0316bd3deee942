/*
 * Reuses every FriendsVo field and column mapping but points them at the separate tab_friends_tmp
 * table, which holds contacts who are not friends.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 临时好友（非好友联系人）表实体，字段与FriendsVo一致
 */
@Table(name = "tab_friends_tmp")
public class FriendsTmpVo extends FriendsVo {

	private static final long serialVersionUID = 1L;
}
