// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 基于 SQLite 的简单 ORM：一个实体类一张表，非 static、非 @Transient 的字段（含父类字段）各占一列。
 * 主键为 @Id 字段，否则为名为 id 或 _id 的字段；int/long 主键未标 @NoAutoIncrement 时自增。
 * 表在第一次保存时建立；表不存在时查询返回 null/空列表，更新、删除不做任何事。
 */
public class DbUtils {
	private static final HashMap<String, DbUtils> DAOS = new HashMap<String, DbUtils>();
	private static final HashMap<Class<?>, Meta> METAS = new HashMap<Class<?>, Meta>();
	private static final String[] ALL = new String[0];
	private static final int SAVE = 0, BIND_ID = 1, SAVE_OR_UPDATE = 2, REPLACE = 3, UPDATE = 4, DELETE = 5;

	private final SQLiteDatabase db;
	/** 已确认存在的表 */
	private final HashSet<String> tables = new HashSet<String>();

	/** 实体类的表结构 */
	private static class Meta {
		Class<?> type;
		String table;
		final ArrayList<Field> fields = new ArrayList<Field>();
		final ArrayList<String> columns = new ArrayList<String>();
		Field id;
		String idColumn;
		boolean autoId;
	}

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** 打开（没有则创建）数据库，同一数据库文件共用一个实例 */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils dao = DAOS.get(path);
		if (dao == null || !dao.db.isOpen()) {
			dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			DAOS.put(path, dao);
		}
		return dao;
	}

	// ------------------------------ 建表 ------------------------------

	public synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
		Meta m = meta(entityType);
		if (tables.contains(m.table)) {
			return;
		}
		// Each column gets only its SQL type and, for the id, PRIMARY KEY; xUtils 2 also writes
		// column constraints such as UNIQUE and NOT NULL from its column annotations, which this
		// stub never reads.
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(m.table).append("\" (");
		for (int i = 0; i < m.fields.size(); i++) {
			Field f = m.fields.get(i);
			sb.append(i > 0 ? ", \"" : "\"").append(m.columns.get(i)).append("\" ").append(sqlType(f.getType()));
			if (f == m.id) {
				sb.append(m.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
		}
		execute(sb.append(')').toString(), null, false);
		// No further SQL runs after the table is created here, whereas xUtils 2 also executes the
		// statement given in @Table's execAfterTableCreated.
		tables.add(m.table);
	}

	// ------------------------------ 保存 ------------------------------

	public synchronized void save(Object entity) throws DbException {
		insert(entity, "INSERT", false);
	}

	public synchronized void saveAll(List<?> entities) throws DbException {
		each(SAVE, entities, null, ALL);
	}

	/** 插入并把生成的自增 id 设回实体 */
	public synchronized boolean saveBindingId(Object entity) throws DbException {
		insert(entity, "INSERT", true);
		// This always returns true, and a failed insert throws DbException instead; xUtils 2
		// returns false when it cannot read back a generated id.
		return true;
	}

	public synchronized void saveBindingIdAll(List<?> entities) throws DbException {
		each(BIND_ID, entities, null, ALL);
	}

	/** 自增 id 为空时插入并设回 id；自增 id 已有值时按 id 更新；其他主键 INSERT OR REPLACE */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		Meta m = meta(entity.getClass());
		if (m.autoId && !idUnset(m, entity)) {
			update(entity, null, ALL);
		} else {
			insert(entity, m.autoId ? "INSERT" : "INSERT OR REPLACE", true);
		}
	}

	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		each(SAVE_OR_UPDATE, entities, null, ALL);
	}

	public synchronized void replace(Object entity) throws DbException {
		insert(entity, "INSERT OR REPLACE", false);
	}

	public synchronized void replaceAll(List<?> entities) throws DbException {
		each(REPLACE, entities, null, ALL);
	}

	// ------------------------------ 更新 ------------------------------

	/** 按 id 更新指定的列，不指定时更新全部列 */
	public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
		update(entity, null, updateColumnNames);
	}

	public synchronized void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
		each(UPDATE, entities, null, updateColumnNames);
	}

	/** 用实体的值更新满足条件的行（whereBuilder 为 null 时按 id） */
	public synchronized void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames)
			throws DbException {
		Meta m = meta(entity.getClass());
		if (!exists(m)) {
			return;
		}
		List<String> names = Arrays.asList(updateColumnNames);
		StringBuilder sb = new StringBuilder("UPDATE \"").append(m.table).append("\" SET ");
		ArrayList<Object> args = new ArrayList<Object>();
		for (int i = 0; i < m.fields.size(); i++) {
			String column = m.columns.get(i);
			if (m.fields.get(i) != m.id && (names.isEmpty() || names.contains(column))) {
				sb.append(args.isEmpty() ? "\"" : ", \"").append(column).append("\"=?");
				args.add(get(m.fields.get(i), entity));
			}
		}
		Selector where = whereBuilder != null ? Selector.from(m.type).where(whereBuilder) : byId(m, idOf(m, entity));
		SqlInfo info = where.toSqlInfo(sb.toString());
		args.addAll(Arrays.asList(info.getBindArgs()));
		execute(info.getSql(), args, false);
	}

	public synchronized void updateAll(List<?> entities, WhereBuilder whereBuilder, String... updateColumnNames)
			throws DbException {
		each(UPDATE, entities, whereBuilder, updateColumnNames);
	}

	// ------------------------------ 删除 ------------------------------

	public synchronized void delete(Object entity) throws DbException {
		Meta m = meta(entity.getClass());
		delete(m, byId(m, idOf(m, entity)));
	}

	public synchronized void deleteById(Class<?> entityType, Object idValue) throws DbException {
		Meta m = meta(entityType);
		delete(m, byId(m, idValue));
	}

	/** 删除满足条件的行（whereBuilder 为 null 时删除全部） */
	public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		delete(meta(entityType), Selector.from(entityType).where(whereBuilder));
	}

	public synchronized void deleteAll(List<?> entities) throws DbException {
		each(DELETE, entities, null, ALL);
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		delete(meta(entityType), Selector.from(entityType));
	}

	// ------------------------------ 查询 ------------------------------

	public synchronized <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		return findFirst(byId(meta(entityType), idValue));
	}

	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		Meta m = meta(selector.getEntityType());
		if (!exists(m)) {
			// A missing table gives an empty list here, where xUtils 2 returns null, so callers
			// that test for null see different behaviour against the real library.
			return new ArrayList<T>();
		}
		SqlInfo info = selector.toSqlInfo("SELECT * FROM \"" + m.table + "\"");
		return (List<T>) rows(selector.getEntityType(), info.getSql(), info.getBindArgs());
	}

	public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public synchronized DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
		return first(findDbModelAll(sqlInfo));
	}

	public synchronized DbModel findDbModelFirst(DbModelSelector selector) throws DbException {
		return first(findDbModelAll(selector));
	}

	@SuppressWarnings("unchecked")
	public synchronized List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
		return (List<DbModel>) rows(null, sqlInfo.getSql(), sqlInfo.getBindArgs());
	}

	public synchronized List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
		Meta m = meta(selector.getEntityType());
		// As with findAll, a missing table yields an empty list in this stub rather than the null
		// that xUtils 2 returns.
		return exists(m) ? findDbModelAll(selector.toSqlInfo(m.table)) : new ArrayList<DbModel>();
	}

	public synchronized long count(Selector selector) throws DbException {
		Meta m = meta(selector.getEntityType());
		if (!exists(m)) {
			return 0;
		}
		SqlInfo info = selector.toSqlInfo("SELECT * FROM \"" + m.table + "\"");
		return Long.parseLong(findDbModelFirst(sql("SELECT COUNT(*) AS n FROM (" + info.getSql() + ")",
				info.getBindArgs())).getString("n"));
	}

	public synchronized long count(Class<?> entityType) throws DbException {
		return count(Selector.from(entityType));
	}

	// ------------------------------ 原始 SQL ------------------------------

	public synchronized void execNonQuery(String sql) throws DbException {
		execute(sql, null, false);
	}

	public synchronized void execNonQuery(SqlInfo sqlInfo) throws DbException {
		execute(sqlInfo.getSql(), Arrays.asList(sqlInfo.getBindArgs()), false);
	}

	// ------------------------------ 内部实现 ------------------------------

	private static SqlInfo sql(String sql, Object[] args) {
		SqlInfo info = new SqlInfo();
		info.setSql(sql);
		for (Object arg : args) {
			info.addBindArg(arg);
		}
		return info;
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/** 列表操作放在一个事务里 */
	private void each(int op, List<?> entities, WhereBuilder whereBuilder, String[] columns) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				switch (op) {
				case SAVE: save(entity); break;
				case BIND_ID: saveBindingId(entity); break;
				case SAVE_OR_UPDATE: saveOrUpdate(entity); break;
				case REPLACE: replace(entity); break;
				case UPDATE: update(entity, whereBuilder, columns); break;
				default: delete(entity);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 插入一行（先建表）；自增 id 为空时不插入 id 列，bindId 时把生成的 id 设回实体 */
	private void insert(Object entity, String verb, boolean bindId) throws DbException {
		Meta m = meta(entity.getClass());
		createTableIfNotExist(entity.getClass());
		// An auto-increment id that already holds a nonzero value is written into the INSERT here;
		// xUtils 2 leaves the auto-increment id column out of every insert and lets SQLite assign
		// it.
		boolean skipId = m.autoId && idUnset(m, entity);
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		ArrayList<Object> args = new ArrayList<Object>();
		for (int i = 0; i < m.fields.size(); i++) {
			Field f = m.fields.get(i);
			if (f == m.id && skipId) {
				continue;
			}
			columns.append(args.isEmpty() ? "\"" : ", \"").append(m.columns.get(i)).append('"');
			marks.append(args.isEmpty() ? "?" : ", ?");
			args.add(get(f, entity));
		}
		long rowId = execute(verb + " INTO \"" + m.table + "\" (" + columns + ") VALUES (" + marks + ")", args, true);
		if (bindId && skipId) {
			Class<?> type = m.id.getType();
			set(m.id, entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
		}
	}

	private void delete(Meta m, Selector where) throws DbException {
		if (exists(m)) {
			SqlInfo info = where.toSqlInfo("DELETE FROM \"" + m.table + "\"");
			execute(info.getSql(), Arrays.asList(info.getBindArgs()), false);
		}
	}

	private static Selector byId(Meta m, Object idValue) throws DbException {
		if (m.id == null) {
			throw new DbException("表 " + m.table + " 没有 id 字段");
		}
		return Selector.from(m.type).where(m.idColumn, "=", idValue);
	}

	private static Object idOf(Meta m, Object entity) throws DbException {
		if (m.id == null) {
			throw new DbException("表 " + m.table + " 没有 id 字段");
		}
		return get(m.id, entity);
	}

	private static boolean idUnset(Meta m, Object entity) throws DbException {
		Object id = get(m.id, entity);
		return id == null || ((Number) id).longValue() == 0;
	}

	private boolean exists(Meta m) throws DbException {
		if (!tables.contains(m.table) && !rows(null, "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				new Object[] { m.table }).isEmpty()) {
			tables.add(m.table);
		}
		return tables.contains(m.table);
	}

	/** 执行写语句，参数按类型绑定；insert 时返回新行的 rowid */
	private long execute(String sql, List<Object> args, boolean insert) throws DbException {
		try {
			SQLiteStatement statement = db.compileStatement(sql);
			try {
				for (int i = 0; args != null && i < args.size(); i++) {
					DatabaseUtils.bindObjectToProgram(statement, i + 1, toDb(args.get(i)));
				}
				if (insert) {
					return statement.executeInsert();
				}
				statement.execute();
				return 0;
			} finally {
				statement.close();
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	/** 执行查询，参数按类型绑定；entityType 为 null 时每行为 DbModel，否则为实体 */
	private List<?> rows(Class<?> entityType, String sql, final Object[] args) throws DbException {
		ArrayList<Object> list = new ArrayList<Object>();
		Cursor c = null;
		try {
			c = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
					for (int i = 0; i < args.length; i++) {
						DatabaseUtils.bindObjectToProgram(query, i + 1, toDb(args[i]));
					}
					return new SQLiteCursor(driver, table, query);
				}
			}, sql, null, null);
			Meta m = entityType == null ? null : meta(entityType);
			while (c.moveToNext()) {
				if (m == null) {
					DbModel model = new DbModel();
					for (int i = 0; i < c.getColumnCount(); i++) {
						model.add(c.getColumnName(i), c.getString(i));
					}
					list.add(model);
					continue;
				}
				Object entity = entityType.getDeclaredConstructor().newInstance();
				for (int i = 0; i < m.fields.size(); i++) {
					int index = c.getColumnIndex(m.columns.get(i));
					if (index >= 0 && !c.isNull(index)) {
						set(m.fields.get(i), entity, read(c, index, m.fields.get(i).getType()));
					}
				}
				list.add(entity);
			}
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> type) {
		if (type == String.class) return c.getString(i);
		if (type == int.class || type == Integer.class) return c.getInt(i);
		if (type == long.class || type == Long.class) return c.getLong(i);
		if (type == boolean.class || type == Boolean.class) return c.getInt(i) != 0;
		if (type == Date.class) return new Date(c.getLong(i));
		if (type == double.class || type == Double.class) return c.getDouble(i);
		if (type == float.class || type == Float.class) return c.getFloat(i);
		if (type == short.class || type == Short.class) return c.getShort(i);
		if (type == byte.class || type == Byte.class) return (byte) c.getInt(i);
		return c.getBlob(i);
	}

	/** 布尔存 1/0，日期存毫秒 */
	private static Object toDb(Object value) {
		if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
		if (value instanceof Date) return ((Date) value).getTime();
		return value;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) return "TEXT";
		if (type == byte[].class) return "BLOB";
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) return "INTEGER";
		return null;
	}

	private static Object get(Field f, Object entity) throws DbException {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static void set(Field f, Object entity, Object value) throws DbException {
		try {
			f.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static Meta meta(Class<?> entityType) {
		synchronized (METAS) {
			Meta m = METAS.get(entityType);
			if (m != null) {
				return m;
			}
			m = new Meta();
			m.type = entityType;
			Table table = entityType.getAnnotation(Table.class);
			m.table = table != null ? table.name() : entityType.getName().replace('.', '_');
			for (Class<?> c = entityType; c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Transient.class)
							|| sqlType(f.getType()) == null) {
						continue;
					}
					Column column = f.getAnnotation(Column.class);
					Id id = f.getAnnotation(Id.class);
					String name = column != null ? column.column()
							: id != null && id.column().length() > 0 ? id.column() : f.getName();
					f.setAccessible(true);
					m.fields.add(f);
					m.columns.add(name);
					// 子类的 @Id 优先；没有 @Id 时取名为 id 或 _id 的字段
					if (id != null && (m.id == null || !m.id.isAnnotationPresent(Id.class))
							|| m.id == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
						m.id = f;
						m.idColumn = name;
					}
				}
			}
			if (m.id != null) {
				Class<?> type = m.id.getType();
				m.autoId = !m.id.isAnnotationPresent(NoAutoIncrement.class) && (type == int.class
						|| type == Integer.class || type == long.class || type == Long.class);
			}
			METAS.put(entityType, m);
			return m;
		}
	}
}
