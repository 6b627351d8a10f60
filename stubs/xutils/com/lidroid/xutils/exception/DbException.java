// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: the checked error of
// every DbUtils operation.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
