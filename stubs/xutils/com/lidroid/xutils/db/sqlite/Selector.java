// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: the entity class and the
// WHERE clause of a DbUtils query.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> entityType;
	private final WhereBuilder where = new WhereBuilder();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/**
	 * Appends a term to any set before, whereas xUtils where replaces the earlier clause.
	 */
	public Selector where(String column, String op, Object value) {
		where.and(column, op, value);
		return this;
	}

	public Selector and(String column, String op, Object value) {
		where.and(column, op, value);
		return this;
	}

	/** Adds the builder's terms in parentheses. */
	public Selector and(WhereBuilder builder) {
		where.and(builder);
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return where;
	}
}
