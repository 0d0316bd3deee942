/*
 * Carries one server reply or push: its command number, return code, JSON text and error message.
 * It is Serializable so it can travel in a Bundle under "receiveData". A ret of 0 marks success,
 * and data is left as raw JSON for each handler to parse according to cmd.
 */
package com.gardarel.im.model;

import java.io.Serializable;

/**
 * 服务端应答/推送数据实体，放在Bundle的"receiveData"中传给各Handler
 */
public class ReceiveData implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 命令号
	 */
	private int cmd;
	/**
	 * 返回码 (0=成功)
	 */
	private int ret;
	/**
	 * 数据（JSON文本）
	 */
	private String data;
	/**
	 * 错误信息
	 */
	private String error;

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
