// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;

/** 一条 SQL 语句及其按 ? 顺序绑定的参数 */
public class SqlInfo {
	private String sql;
	private final ArrayList<Object> bindArgs = new ArrayList<Object>();

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public void addBindArg(Object arg) {
		bindArgs.add(arg);
	}

	public Object[] getBindArgs() {
		return bindArgs.toArray();
	}
}
