/*
 * A group chat row in tab_cluster, keyed by the server's cluster id. @NoAutoIncrement makes xUtils
 * store the id it is given instead of generating one, so setClusterID must be called before
 * saving. The class is Serializable so it can be put into an Intent or Bundle.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 群组表实体 (JSON "cluster_info")
 */
@Table(name = "tab_cluster")
public class ClusterVo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 群id（服务端id）
	 */
	@Id(column = "id")
	@NoAutoIncrement
	private Integer clusterID;
	/**
	 * 群名称
	 */
	@Column(column = "cluster_name")
	private String clusterName;
	/**
	 * 群头像地址
	 */
	@Column(column = "cluster_url")
	private String clusterUrl;

	public Integer getClusterID() {
		return clusterID;
	}

	public void setClusterID(Integer clusterID) {
		this.clusterID = clusterID;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getClusterUrl() {
		return clusterUrl;
	}
}
