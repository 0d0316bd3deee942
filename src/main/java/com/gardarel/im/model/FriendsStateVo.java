package com.gardarel.im.model;

/**
 * 好友状态
 * （连入服务器时收到，不需保存本地）
 */
public class FriendsStateVo {
	
	//好友id
	private Long id;
	//公网ip (Long)
	private Long ip;
	//局域网ip (Long)
	private Long lanip;
	//局域网端口 
	private Integer lanport;
	//状态 (0 下线, 1 上线)
	private Integer status;
	

}
