// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;

/**
 * where 条件："列 运算符 ?"，值作为参数绑定，不拼进 SQL。
 * 运算符原样写入（=、==、!=、<=、like 等 SQLite 都认）。
 */
public class WhereBuilder {
	final StringBuilder sql = new StringBuilder();
	final ArrayList<Object> args = new ArrayList<Object>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().append("", column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		return append(" AND ", column, op, value);
	}

	public WhereBuilder or(String column, String op, Object value) {
		return append(" OR ", column, op, value);
	}

	private WhereBuilder append(String joiner, String column, String op, Object value) {
		// The value is always bound as a single "?" argument, so a null value or an "in"/"between"
		// operator with a collection is not expanded. xUtils 2 writes IS NULL or a list of values
		// in those cases.
		sql.append(joiner).append(column).append(' ').append(op).append(" ?");
		args.add(value);
		return this;
	}

	/** (本条件) AND (other) */
	WhereBuilder and(WhereBuilder other) {
		sql.insert(0, '(').append(") AND (").append(other.sql).append(')');
		args.addAll(other.args);
		return this;
	}
}
