// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: a WHERE clause of
// "column op ?" terms joined by AND, the values kept apart as SQL parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	WhereBuilder() {
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	/** op is an SQL operator such as "=" or "LIKE"; a null value gives IS NULL for "=", else IS NOT NULL. */
	public WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0)
			sql.append(" AND ");
		sql.append(column);
		if (value == null) {
			sql.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			// Booleans are stored as 1/0 and enums by name, so they are compared that way.
			args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0")
					: value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
		}
		return this;
	}

	WhereBuilder and(WhereBuilder other) {
		if (other.sql.length() > 0) {
			if (sql.length() > 0)
				sql.append(" AND ");
			sql.append('(').append(other.sql).append(')');
			args.addAll(other.args);
		}
		return this;
	}

	/** The clause with "?" placeholders, or null when empty. */
	public String getSql() {
		return sql.length() == 0 ? null : sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}
}
