// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: starts requests and
// downloads (see http.HttpHandler) on a pool of worker threads.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
	/**
	 * Requests start at once on an unbounded pool of daemon threads with no priority, whereas
	 * xUtils queues them on a small fixed-size pool set by configRequestThreadPoolSize.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-http");
			t.setDaemon(true);
			return t;
		}
	});
	private int retryCount = 3;

	/**
	 * Only GET responses would be cached, and the tree sends its requests by POST, so this stand-in
	 * caches nothing and the value has no effect.
	 */
	public void configCurrentHttpCacheExpiry(long expiry) {
	}

	/** How many times a request is tried again after an I/O error (not after an HTTP error status). */
	public void configRequestRetryCount(int count) {
		retryCount = count;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		return start(new HttpHandler<T>(method, url, params, null, false, retryCount, callBack));
	}

	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
		return download(url, target, false, callBack);
	}

	/** autoResume: an existing file at target is continued with a Range request, else overwritten. */
	public HttpHandler<File> download(String url, String target, boolean autoResume,
			RequestCallBack<File> callBack) {
		return start(new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, null, target, autoResume,
				retryCount, callBack));
	}

	private <T> HttpHandler<T> start(HttpHandler<T> handler) {
		POOL.execute(handler);
		return handler;
	}
}
