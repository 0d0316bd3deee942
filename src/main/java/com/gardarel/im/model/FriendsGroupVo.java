/*
 * A friend group row in tab_friends_group, keyed by the server's group id, with its name and
 * member count. MoveToGroupAdapter sets and reads the @Transient selected flag to place the check
 * mark. Because that flag is not stored, groups read back from the table start unselected.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 好友分组表实体 (JSON "group_info")
 */
@Table(name = "tab_friends_group")
public class FriendsGroupVo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 分组id（服务端id）
	 */
	@Id(column = "group_id")
	@NoAutoIncrement
	private int group_id;
	/**
	 * 分组名称
	 */
	@Column(column = "group_name")
	private String group_name;
	/**
	 * 分组好友数
	 */
	@Column(column = "count")
	private Integer count;
	/**
	 * 是否选中，不存库
	 */
	@Transient
	private boolean selected;

	/**
	 * group_id is an int, so MoveToGroupAdapter.updateItem can compare ids directly with ==; an
	 * unset id reads as 0.
	 */
	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
