package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * 工作群实体 (JSON "WorkGroupInfo")
 */
@Table(name = "tab_work_group")
public class WorkGroupVo {

	/**
	 * 工作群id
	 */
	@Id(column = "workgroupid")
	@NoAutoIncrement
	private Long workgroupid;
	/**
	 * 工作群名称
	 */
	@Column(column = "groupname")
	private String groupname;
	/**
	 * 成员数
	 */
	@Column(column = "count")
	private Integer count;
	/**
	 * 成员列表当前页
	 */
	@Transient
	private int curPage = 1;

	public Long getWorkgroupid() {
		return workgroupid;
	}

	public String getGroupname() {
		return groupname;
	}

	public Integer getCount() {
		return count;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
}
