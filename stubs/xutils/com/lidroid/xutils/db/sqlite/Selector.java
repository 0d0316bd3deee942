// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.db.sqlite;

/** 查询条件：where/and/or、排序、分页，由 DbUtils 拼在 SELECT 之后 */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit;
	private int offset;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector where(WhereBuilder whereBuilder) {
		where = whereBuilder;
		return this;
	}

	public Selector and(String column, String op, Object value) {
		where.and(column, op, value);
		return this;
	}

	public Selector and(WhereBuilder whereBuilder) {
		where.and(whereBuilder);
		return this;
	}

	public Selector or(String column, String op, Object value) {
		where.or(column, op, value);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = column + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	/** head（如 "SELECT * FROM t"）之后接上 WHERE、ORDER BY、LIMIT/OFFSET */
	public SqlInfo toSqlInfo(String head) {
		SqlInfo info = new SqlInfo();
		StringBuilder sb = new StringBuilder(head);
		if (where != null) {
			sb.append(" WHERE ").append(where.sql);
			for (Object arg : where.args) {
				info.addBindArg(arg);
			}
		}
		if (orderBy != null) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		if (limit > 0) {
			// This stub passes the limit and offset as two ? arguments after the WHERE arguments,
			// unlike xUtils, which writes both numbers into the SQL text.
			sb.append(" LIMIT ? OFFSET ?");
			info.addBindArg(limit);
			info.addBindArg(offset);
		}
		info.setSql(sb.toString());
		return info;
	}
}
