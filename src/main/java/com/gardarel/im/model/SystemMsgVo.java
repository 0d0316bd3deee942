package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 系统消息实体
 */
@Table(name = "tab_system_message")
public class SystemMsgVo {
	/**
	 * 消息id
	 */
	@Id(column = "id")
	private Long id;
	/**
	 * 消息标题
	 */
	@Column(column = "title")
	private String title;
	/**
	 * 消息内容
	 */
	@Column(column = "content")
	private String content;
	/**
	 * 创建日期
	 */
	@Column(column = "create_date")
	private Long createDate;

}
