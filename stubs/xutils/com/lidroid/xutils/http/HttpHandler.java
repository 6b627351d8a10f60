// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: one request or download,
// run on a worker thread through java.net.HttpURLConnection (so the JVM proxy settings apply),
// with its events posted to the main thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Upload progress is never reported here, since onLoading always gets isUploading false, whereas
 * xUtils also reports the sending of the request body.
 */
public class HttpHandler<T> implements Runnable {
	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private static final int START = 0, LOADING = 1, SUCCESS = 2, FAILURE = 3, CANCELLED = 4;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final HttpRequest.HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final File target;
	private final boolean autoResume;
	private final int retries;
	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;
	private volatile HttpURLConnection conn;
	private long lastLoading, lastCurrent = -1;

	/** target null: the body is read as a String; otherwise it is written to the target file. */
	public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params,
			String target, boolean autoResume, int retries, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target == null ? null : new File(target);
		this.autoResume = autoResume;
		this.retries = retries;
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	/** Stops the request; onCancelled follows unless it had already finished. */
	public void cancel() {
		if (to(State.CANCELLED)) {
			cancelled = true;
			post(CANCELLED, null, 0, 0);
			HttpURLConnection c = conn;
			if (c != null)
				c.disconnect();
		}
	}

	/** Moves to the given state unless the request has already ended. */
	private synchronized boolean to(State next) {
		if (state == State.SUCCESS || state == State.FAILURE || state == State.CANCELLED)
			return false;
		state = next;
		return true;
	}

	@Override
	public void run() {
		if (!to(State.STARTED))
			return;
		post(START, null, 0, 0);
		for (int tries = 0;; tries++) {
			try {
				T result = request();
				if (to(State.SUCCESS))
					post(SUCCESS, new ResponseInfo<T>(result), 0, 0);
				return;
			} catch (HttpException e) {
				fail(e);
				return;
			} catch (IOException e) {
				if (cancelled)
					return;
				if (tries >= retries) {
					fail(new HttpException(e));
					return;
				}
			} catch (RuntimeException e) {
				fail(new HttpException(e));
				return;
			} finally {
				HttpURLConnection c = conn;
				conn = null;
				if (c != null)
					c.disconnect();
			}
		}
	}

	private void fail(HttpException e) {
		if (to(State.FAILURE))
			post(FAILURE, e, 0, 0);
	}

	@SuppressWarnings("unchecked")
	private T request() throws IOException, HttpException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		conn = c;
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		c.setRequestMethod(method.name());
		long start = autoResume && target != null && target.isFile() ? target.length() : 0;
		if (start > 0)
			c.setRequestProperty("Range", "bytes=" + start + "-");
		if (params != null) {
			for (Map.Entry<String, String> h : params.headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
			if (params.bodyEntity != null) {
				// A Content-Type set through setHeader wins over the entity's own.
				if (params.bodyEntity.getContentType() != null && !params.headers.containsKey("Content-Type"))
					c.setRequestProperty("Content-Type", params.bodyEntity.getContentType().getValue());
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				try {
					params.bodyEntity.writeTo(out);
				} finally {
					out.close();
				}
			}
		}
		int code = c.getResponseCode();
		if (code == 416 && start > 0) {
			// The range starts at the end of the file: it is already complete.
			loading(start, start, true);
			return (T) target;
		}
		if (code >= 400)
			throw new HttpException("HTTP " + code + " " + c.getResponseMessage());
		boolean append = start > 0 && code == HttpURLConnection.HTTP_PARTIAL;
		long current = append ? start : 0;
		long length = c.getContentLengthLong();
		long total = length < 0 ? -1 : length + current;
		if (target != null && target.getParentFile() != null)
			target.getParentFile().mkdirs();
		InputStream in = c.getInputStream();
		OutputStream out = target == null ? new ByteArrayOutputStream() : new FileOutputStream(target, append);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				if (cancelled)
					return null;
				out.write(buf, 0, n);
				current += n;
				loading(total, current, false);
			}
		} finally {
			in.close();
			out.close();
		}
		loading(total, current, true);
		if (target != null)
			return (T) target;
		String type = c.getContentType();
		int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		String charset = i < 0 ? "UTF-8" : type.substring(i + 8).split(";")[0].trim().replace("\"", "");
		return (T) ((ByteArrayOutputStream) out).toString(charset);
	}

	/** Progress goes out at most every 100 ms, and always at the end; an unknown total is the count so far. */
	private void loading(long total, long current, boolean last) {
		long now = System.currentTimeMillis();
		// The 100 ms step is fixed here, whereas xUtils paces onLoading by the rate of the
		// callback, one second by default.
		if (last ? current == lastCurrent : now - lastLoading < 100)
			return;
		lastLoading = now;
		lastCurrent = current;
		if (to(State.LOADING))
			post(LOADING, null, total < 0 ? current : total, current);
	}

	private void post(final int what, final Object arg, final long total, final long current) {
		main.post(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				// Events still queued when the request was cancelled are dropped.
				if (cancelled && what != CANCELLED)
					return;
				switch (what) {
				case START:
					callBack.onStart();
					break;
				case LOADING:
					callBack.onLoading(total, current, false);
					break;
				case SUCCESS:
					callBack.onSuccess((ResponseInfo<T>) arg);
					break;
				case FAILURE:
					HttpException e = (HttpException) arg;
					callBack.onFailure(e, e.getMessage());
					break;
				default:
					callBack.onCancelled();
				}
			}
		});
	}
}
