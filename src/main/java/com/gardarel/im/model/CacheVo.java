/*
 * Database row in tab_cache for a local setting on one friend or one group. type says whether
 * operateId is a friend id or a group id, and blackList or isReceive holds the flag for that kind.
 * There is no @NoAutoIncrement, so the id is left for the database to assign.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 本地缓存设置实体（好友黑名单、群消息屏蔽）
 */
@Table(name = "tab_cache")
public class CacheVo {

	/**
	 * 主键id（自增）
	 */
	@Id(column = "id")
	private Integer id;
	/**
	 * 类型 (1=好友黑名单, 2=群消息设置)
	 */
	@Column(column = "type")
	private Integer type;
	/**
	 * 操作对象id（好友id或群id）
	 */
	@Column(column = "operate_id")
	private Integer operateId;
	/**
	 * 是否黑名单 (1=是)
	 */
	@Column(column = "black_list")
	private Integer blackList;
	/**
	 * 是否屏蔽群消息 (1=屏蔽)
	 */
	@Column(column = "is_receive")
	private Integer isReceive;

	public void setType(Integer type) {
		this.type = type;
	}

	public void setOperateId(Integer operateId) {
		this.operateId = operateId;
	}

	public Integer getBlackList() {
		return blackList;
	}

	public void setBlackList(Integer blackList) {
		this.blackList = blackList;
	}

	public Integer getIsReceive() {
		return isReceive;
	}

	public void setIsReceive(Integer isReceive) {
		this.isReceive = isReceive;
	}
}
