// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: the events of one
// request, delivered on the main thread in order: onStart, onLoading..., then onSuccess or
// onFailure; onCancelled after HttpHandler.cancel().
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * The progress rate of xUtils (setRate, getRate) is absent here, since HttpHandler paces onLoading
 * itself.
 */
public abstract class RequestCallBack<T> {
	protected Object userTag;

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);

	public void onCancelled() {
	}

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}
}
