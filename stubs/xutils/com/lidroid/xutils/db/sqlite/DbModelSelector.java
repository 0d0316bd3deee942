// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.db.sqlite;

/** 只取若干列（或表达式）的查询，结果为 DbModel */
public class DbModelSelector {
	private final Selector selector;
	private final String columns;

	public DbModelSelector(Selector selector, String... columnExpressions) {
		this.selector = selector;
		this.columns = columnExpressions.length == 0 ? "*" : android.text.TextUtils.join(",", columnExpressions);
	}

	public Class<?> getEntityType() {
		return selector.getEntityType();
	}

	public SqlInfo toSqlInfo(String table) {
		return selector.toSqlInfo("SELECT " + columns + " FROM \"" + table + "\"");
	}
}
