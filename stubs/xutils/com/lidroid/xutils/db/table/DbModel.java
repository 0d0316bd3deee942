// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

/** 查询结果的一行：列名 -> 值（文本） */
public class DbModel {
	private final HashMap<String, String> dataMap = new HashMap<String, String>();

	public void add(String column, String value) {
		dataMap.put(column, value);
	}

	public String getString(String column) {
		return dataMap.get(column);
	}
}
