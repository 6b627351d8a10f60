// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: the failure handed to
// RequestCallBack.onFailure (an HTTP status of 400 or more, or an I/O error).
package com.lidroid.xutils.exception;

/**
 * No status code is kept here, only the message text, whereas the xUtils class also carries the
 * status through getExceptionCode.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
