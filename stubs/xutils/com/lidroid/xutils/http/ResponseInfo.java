// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: the result of a
// successful request (the body as a String, or the downloaded File).
package com.lidroid.xutils.http;

/**
 * Only the result is kept, whereas the xUtils ResponseInfo also gives the status code and headers.
 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
