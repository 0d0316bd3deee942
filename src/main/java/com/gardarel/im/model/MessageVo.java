/*
 * Holds one message being sent or received as a Serializable value object. Its msg_type field is
 * the P2P-or-cluster code that ChatHistoryVo calls msgClass, and data_type is the content-kind
 * code that ChatHistoryVo calls msgType. The int fields default to 0 when unset, while the Long,
 * Boolean and String fields default to null.
 */
package com.gardarel.im.model;

import java.io.Serializable;

/**
 * 消息收发实体
 */
public class MessageVo implements Serializable {
	/**
	 * Keeps the serialized form compatible while this id stays unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 消息来源id
	 */
	private int from_id;
	/**
	 * 消息目标id
	 */
	private int to_id;
	/**
	 * 群组编号
	 */
	private int cluster_id;
	/**
	 * 消息分类 (1= P2P, 2=cluster)
	 */
	private int msg_type;
	/**
	 * 消息内容类型 (1= 文字消息, 2=图片, 3=语音, 4=视频，5=文件)
	 */
	private int data_type;
	private String msg_data;
	/**
	 * The Long fields send_time and size may be null, whereas duration, an int, reads 0 when
	 * unset.
	 */
	private Long send_time;
	private String name;
	private Long size;
	private int duration;
	private String from_nickname;
	// ACK标记
	private Boolean flagAck;
	// 附件地址
	private String attaLocUrl;
	// 附件服务器地址
	private String attachSerUrl;

	public int getCluster_id() {
		return cluster_id;
	}

	public void setCluster_id(int cluster_id) {
		this.cluster_id = cluster_id;
	}

	/**
	 * Boxes the primitive field, so the result is never null even though it is returned as an
	 * Integer.
	 */
	public Integer getData_type() {
		return data_type;
	}

	public void setData_type(int data_type) {
		this.data_type = data_type;
	}

	/**
	 * Null until it is set, so unboxing the result to boolean before any set call throws
	 * NullPointerException.
	 */
	public Boolean getFlagAck() {
		return flagAck;
	}

	public void setFlagAck(Boolean flagAck) {
		this.flagAck = flagAck;
	}

	public String getMsg_data() {
		return msg_data;
	}

	public void setMsg_data(String msg_data) {
		this.msg_data = msg_data;
	}

	public Long getSend_time() {
		return send_time;
	}

	public void setSend_time(Long send_time) {
		this.send_time = send_time;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public int getFrom_id() {
		return from_id;
	}

	public void setFrom_id(int from_id) {
		this.from_id = from_id;
	}

	public int getTo_id() {
		return to_id;
	}

	public void setTo_id(int to_id) {
		this.to_id = to_id;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttaLocUrl() {
		return attaLocUrl;
	}

	public void setAttaLocUrl(String attaLocUrl) {
		this.attaLocUrl = attaLocUrl;
	}

	public String getAttachSerUrl() {
		return attachSerUrl;
	}

	public void setAttachSerUrl(String attachSerUrl) {
		this.attachSerUrl = attachSerUrl;
	}

	public String getFrom_nickname() {
		return from_nickname;
	}

	public void setFrom_nickname(String from_nickname) {
		this.from_nickname = from_nickname;
	}
}
