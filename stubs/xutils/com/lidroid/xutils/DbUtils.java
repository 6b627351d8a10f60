// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: stores plain objects in
// Android's SQLite, one table per class (created on first use), one column per field of type
// String, int/long/short/float/double/boolean (or boxed) or enum (stored by name). Static,
// transient and other fields are not stored. An int/long field "id" is the generated key.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every create call here opens its own connection and its own cache of created tables, whereas
 * xUtils keeps one DbUtils per database name and hands that same instance back on later calls.
 */
public class DbUtils {
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** dbName is a file in the app's database folder, or an absolute path. */
	public static DbUtils create(Context context, String dbName) {
		if (!dbName.startsWith("/"))
			return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
		new File(dbName).getParentFile().mkdirs();
		return new DbUtils(SQLiteDatabase.openOrCreateDatabase(dbName, null));
	}

	/**
	 * Any use of a class creates its table here, so a class never saved gives an empty list,
	 * whereas xUtils findAll returns null while the table does not exist.
	 */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(entityType, null, null);
	}

	/** An empty list when nothing matches. */
	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector.getEntityType(), selector.getWhereBuilder(), null);
	}

	/** null when nothing matches. */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector.getEntityType(), selector.getWhereBuilder(), "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** Inserts a row; the entity's id is left as it is. */
	public void save(Object entity) throws DbException {
		insert(entity, false);
	}

	/** Inserts a row and writes the generated key to the entity's id. */
	public void saveBindingId(Object entity) throws DbException {
		insert(entity, true);
	}

	public synchronized void saveBindingIdAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities)
				insert(entity, true);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Writes the named columns (all when none are named) to the row of the entity's id. */
	public synchronized void update(Object entity, String... columns) throws DbException {
		try {
			List<Field> fields = fields(entity.getClass());
			ContentValues values = new ContentValues();
			for (Field f : fields) {
				if (!isId(f) && (columns.length == 0 || Arrays.asList(columns).contains(f.getName())))
					put(values, f, f.get(entity));
			}
			db.update(table(entity.getClass()), values, "id=?", idArg(entity));
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void updateAll(List<?> entities, String... columns) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities)
				update(entity, columns);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Deletes the row of the entity's id. */
	public synchronized void delete(Object entity) throws DbException {
		try {
			db.delete(table(entity.getClass()), "id=?", idArg(entity));
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			db.delete(table(entityType), where.getSql(), where.getArgs());
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public synchronized void deleteAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities)
				delete(entity);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		try {
			db.delete(table(entityType), null, null);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public synchronized void close() {
		db.close();
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> List<T> query(Class<?> type, WhereBuilder where, String limit) throws DbException {
		Cursor c = null;
		try {
			c = db.query(table(type), null, where == null ? null : where.getSql(),
					where == null ? null : where.getArgs(), null, null, null, limit);
			List<Field> fields = fields(type);
			Constructor<?> make = type.getDeclaredConstructor();
			make.setAccessible(true);
			List<T> list = new ArrayList<T>();
			while (c.moveToNext()) {
				Object o = make.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i))
						f.set(o, read(c, i, f.getType()));
				}
				list.add((T) o);
			}
			return list;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (c != null)
				c.close();
		}
	}

	private synchronized void insert(Object entity, boolean bindId) throws DbException {
		try {
			ContentValues values = new ContentValues();
			Field id = null;
			for (Field f : fields(entity.getClass())) {
				if (isId(f))
					id = f;
				else
					put(values, f, f.get(entity));
			}
			long row = db.insertOrThrow(table(entity.getClass()), id == null ? null : "id", values);
			if (bindId && id != null) {
				if (id.getType() == int.class || id.getType() == Integer.class)
					id.set(entity, (int) row);
				else
					id.set(entity, row);
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** The table of the class, created when this DbUtils first uses it. */
	private String table(Class<?> type) {
		// Annotations such as @Table, @Column and @Id are not read here: the table name always
		// comes from the class name, each column from its field name, and the key is only an int
		// or long field named "id"; xUtils honours those annotations and also accepts "_id".
		String name = type.getName().replace('.', '_').replace('$', '_');
		if (!tables.contains(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
			String sep = "";
			for (Field f : fields(type)) {
				// Names are quoted, since fields such as "desc" are SQL keywords.
				sql.append(sep).append('"').append(f.getName()).append("\" ").append(sqlType(f.getType()));
				if (isId(f))
					sql.append(" PRIMARY KEY AUTOINCREMENT");
				sep = ", ";
			}
			db.execSQL(sql.append(')').toString());
			tables.add(type);
		}
		return name;
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic() && sqlType(f.getType()) != null) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * Fields of type Date, byte[], byte or char get no column here and are skipped without error,
	 * though xUtils converts and stores them.
	 */
	private static String sqlType(Class<?> t) {
		if (t == String.class || t.isEnum())
			return "TEXT";
		if (t == float.class || t == double.class || t == Float.class || t == Double.class)
			return "REAL";
		if (t == int.class || t == long.class || t == short.class || t == boolean.class || t == Integer.class
				|| t == Long.class || t == Short.class || t == Boolean.class)
			return "INTEGER";
		return null;
	}

	private static boolean isId(Field f) {
		Class<?> t = f.getType();
		return "id".equals(f.getName()) && (t == int.class || t == long.class || t == Integer.class || t == Long.class);
	}

	private static String[] idArg(Object entity) throws DbException, IllegalAccessException {
		for (Field f : fields(entity.getClass())) {
			if (isId(f))
				return new String[] { String.valueOf(f.get(entity)) };
		}
		throw new DbException(entity.getClass().getName() + " has no id field");
	}

	private static void put(ContentValues values, Field f, Object v) {
		String key = '"' + f.getName() + '"';
		if (v == null)
			values.putNull(key);
		else if (v instanceof Boolean)
			values.put(key, (Boolean) v ? 1 : 0);
		else if (v instanceof Enum)
			values.put(key, ((Enum<?>) v).name());
		else if (v instanceof Float || v instanceof Double)
			values.put(key, ((Number) v).doubleValue());
		else if (v instanceof Number)
			values.put(key, ((Number) v).longValue());
		else
			values.put(key, (String) v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class)
			return c.getString(i);
		if (t.isEnum())
			return Enum.valueOf((Class<Enum>) t, c.getString(i));
		if (t == boolean.class || t == Boolean.class)
			return c.getLong(i) != 0;
		if (t == int.class || t == Integer.class)
			return c.getInt(i);
		if (t == long.class || t == Long.class)
			return c.getLong(i);
		if (t == short.class || t == Short.class)
			return c.getShort(i);
		if (t == float.class || t == Float.class)
			return c.getFloat(i);
		return c.getDouble(i);
	}
}
