/*
 * Keeps the package download records, starts, resumes, stops and removes downloads through one
 * shared HttpUtils, and stores each record in its own database. Every download reports through a
 * ManagerCallBack, which updates its record, saves it, passes the event on to the caller's
 * callback and, on success, starts the unpack. State changes go through changeState, the only
 * place that sends "com.download". Unpack progress goes through sendZipState, which also keeps
 * unzipState. The list and its records are shared with the callbacks, which change them as events
 * arrive.
 */
package com.android.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.model.DownloadInfo;
import com.android.nmc.base.BaseConst;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车型包下载管理. The records live in their own database ("download.db") and in a list, newest
 * first (row 0 of the download list); a running download keeps its HttpHandler on its record.
 * 
 * Two broadcasts report on the downloads:
 * - "com.download", int extra "downloadSate": 2 when a download starts, stops or fails, 3 when
 *   it has finished;
 * - "com.downloadActivity", int extra "unzip": a finished package is unpacked into
 *   ROOT_PATH + name + "/" at once, with 3 while unpacking, then 4 (unpacked) or 5 (failed).
 *   getUnzipState() is 3 while an unpack runs and 0 otherwise; 3 keeps the activities from starting
 *   a second unpack. Making the package the current one stays with the activities' own apply.
 */
public class DownloadManager {

	private static final String ACTION_DOWNLOAD = "com.download";
	private static final String ACTION_UNZIP = "com.downloadActivity";

	private static final String DBNAME = "download.db";

	private List<DownloadInfo> downloadInfoList;
	private Context mContext;
	private DbUtils db;
	/**
	 * One HttpUtils serves every download, so all handlers come from the same client.
	 */
	private HttpUtils http = new HttpUtils();
	/**
	 * 3 while an unpack runs, else 0.
	 */
	private int unzipState = 0;

	public DownloadManager(Context appContext) {
		mContext = appContext;
		db = DbUtils.create(mContext, DBNAME);
		downloadInfoList = new ArrayList<DownloadInfo>();
		try {
			// A failed read is only logged, which leaves the manager with an empty list rather
			// than no manager.
			List<DownloadInfo> saved = db.findAll(DownloadInfo.class);
			if (saved != null) {
				downloadInfoList.addAll(saved);
				// Reversing puts the last row read at index 0, the same end where addNewDownload
				// inserts new records.
				Collections.reverse(downloadInfoList);
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		// A download that was running when the app last stopped has no handler any more; it shows
		// as stopped and can be resumed. The stored row keeps its state until it changes.
		for (DownloadInfo info : downloadInfoList) {
			HttpHandler.State state = info.getState();
			// setState is used here rather than changeState, so no "com.download" broadcast goes
			// out while the manager is being built.
			if (state != HttpHandler.State.SUCCESS && state != HttpHandler.State.FAILURE) {
				info.setState(HttpHandler.State.CANCELLED);
			}
		}
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public DownloadInfo getDownloadInfo(int index) {
		// Index 0 is the newest record; an index outside 0 to getDownloadInfoListCount() - 1
		// throws IndexOutOfBoundsException.
		return downloadInfoList.get(index);
	}

	/**
	 * The record whose package name is exactly name, or null.
	 */
	public DownloadInfo getSurePackage(String name) {
		// Records are checked newest first, so with duplicate names the newest one wins. A null
		// name never matches, because equals(null) is false.
		for (DownloadInfo info : downloadInfoList) {
			if (info.getFileName() != null && info.getFileName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * The first record of either variant of the package, name or name + "_v", or null.
	 */
	public DownloadInfo getLikePackage(String name) {
		for (DownloadInfo info : downloadInfoList) {
			String fileName = info.getFileName();
			// Both variants are tested in one pass, so whichever of the two is newer is returned;
			// for "A_2015" with only "A_2015_v" recorded, that record comes back.
			if (fileName != null && (fileName.equals(name) || fileName.equals(name + "_v"))) {
				return info;
			}
		}
		return null;
	}

	/**
	 * 1 not downloaded, 2 downloading (also stopped or failed), 3 downloaded.
	 */
	public int packageState(String name) {
		DownloadInfo info = getSurePackage(name);
		if (info == null) {
			return 1;
		}
		// For example, a record whose state is LOADING, WAITING or CANCELLED gives 2; only SUCCESS
		// gives 3.
		return info.getState() == HttpHandler.State.SUCCESS ? 3 : 2;
	}

	/**
	 * The furthest state of the two variants, name and name + "_v".
	 */
	public int getlikePackageState(String name) {
		// max works because the codes rise with progress. For example, "A_2015" downloaded (3) and
		// "A_2015_v" stopped (2) gives 3, and neither recorded gives 1.
		return Math.max(packageState(name), packageState(name + "_v"));
	}

	public int getUnzipState() {
		return unzipState;
	}

	public void addNewDownload(String url, String fileName, String fileVersion, String picUrl,
			String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callback) throws DbException {
		final DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setDownloadUrl(url);
		downloadInfo.setFileName(fileName);
		downloadInfo.setFileVersion(fileVersion);
		downloadInfo.setPicUrl(picUrl);
		downloadInfo.setFileSavePath(target);
		// The target is always the package's own path, so autoRename has nothing to do here.
		HttpHandler<File> handler = http.download(url, target, autoResume,
				new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		// WAITING until the callback reports the start, which then sends "com.download".
		downloadInfo.setState(HttpHandler.State.WAITING);
		// Inserting at 0 keeps the list newest first.
		downloadInfoList.add(0, downloadInfo);
		// saveBindingId stores the row and binds its generated id to the record, so the later
		// update and delete calls can find the row.
		db.saveBindingId(downloadInfo);
	}

	public void resumeDownload(DownloadInfo downloadInfo, final RequestCallBack<File> callback)
			throws DbException {
		// autoResume is always true here, so the download carries on from the bytes already in the
		// save path. The old handler is replaced.
		HttpHandler<File> handler = http.download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), true, new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		downloadInfo.setState(HttpHandler.State.WAITING);
		// Only the "state" column is written; WAITING is set directly, so no broadcast is sent
		// until the callback reports the start.
		db.update(downloadInfo, "state");
	}

	/**
	 * Cancels the record's download and forgets it; the caller removes the files.
	 */
	public void removeDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && !handler.isCancelled()) {
			// The handler is cancelled before the record leaves the list and the database, so the
			// download does not keep writing to the file after the record is gone.
			handler.cancel();
		}
		downloadInfoList.remove(downloadInfo);
		db.delete(downloadInfo);
	}

	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		// changeState skips a state the record already has, so of this call and onCancelled,
		// whichever comes second sends no second broadcast.
		changeState(downloadInfo, HttpHandler.State.CANCELLED);
		db.update(downloadInfo, "state");
	}

	/**
	 * Sets the state and sends "com.download" when it differs from the one before.
	 */
	private void changeState(DownloadInfo downloadInfo, HttpHandler.State state) {
		// Repeated events of the same kind send only one broadcast. For example, a run of
		// onLoading calls broadcasts once, on the change from STARTED to LOADING.
		if (downloadInfo.getState() == state) {
			return;
		}
		downloadInfo.setState(state);
		Intent intent = new Intent(ACTION_DOWNLOAD);
		// setPackage limits delivery of the broadcast to receivers in this app.
		intent.setPackage(mContext.getPackageName());
		// Every state other than SUCCESS, such as CANCELLED or FAILURE, is reported as 2.
		intent.putExtra("downloadSate", state == HttpHandler.State.SUCCESS ? 3 : 2);
		mContext.sendBroadcast(intent);
	}

	private void sendZipState(int state) {
		// 4 and 5 both reset unzipState to 0, so a finished or failed unpack lets the activities
		// start another.
		unzipState = state == 3 ? 3 : 0;
		Intent intent = new Intent(ACTION_UNZIP);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("unzip", state);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 解压下载完成的车型包 into ROOT_PATH + name + "/".
	 */
	private void unzip(DownloadInfo downloadInfo) {
		sendZipState(3);
		// The Handler is bound to the main looper, so handleMessage, and with it the change to
		// unzipState and the broadcast, runs on the main thread whichever thread unzipFile reports
		// from. Any msg.what other than ZIP_SUCCESS counts as failure.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sendZipState(msg.what == PackageManager.ZIP_SUCCESS ? 4 : 5);
			}
		};
		PackageManager.getInstance().unzipFile(downloadInfo.getFileSavePath(),
				BaseConst.ROOT_PATH + downloadInfo.getFileName() + "/", handler);
	}

	private void saveProgress(DownloadInfo downloadInfo) {
		try {
			// Only these three columns are written, and errors are logged, not thrown, because the
			// callback methods cannot throw the checked DbException.
			db.update(downloadInfo, "state", "progress", "fileLength");
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
	 * Keeps its record's state and progress stored, then hands each event on to the base
	 * callback, the one that shows the record. The user tag belongs to the base callback.
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private DownloadInfo downloadInfo;
		/**
		 * May be null; every forwarding call checks it first.
		 */
		private RequestCallBack<File> baseCallBack;

		/**
		 * Private, so only the manager wraps callbacks and every download's events pass through
		 * its record.
		 */
		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		/**
		 * Lets a newly shown view take over a running download; events from then on go to the new
		 * callback.
		 */
		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			return baseCallBack == null ? null : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack != null) {
				baseCallBack.setUserTag(userTag);
			}
		}

		@Override
		public void onStart() {
			// The record is updated and saved before the base callback runs, so the base callback
			// sees the new state when it redraws.
			changeState(downloadInfo, HttpHandler.State.STARTED);
			saveProgress(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			changeState(downloadInfo, HttpHandler.State.LOADING);
			// Both values come from each event. For example, total 1000 and current 250 leave the
			// record at 250 of 1000 bytes, a quarter done.
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			saveProgress(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			changeState(downloadInfo, HttpHandler.State.SUCCESS);
			saveProgress(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
			// The unpack starts after the base callback has seen the success, and only once per
			// finished download.
			unzip(downloadInfo);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			changeState(downloadInfo, HttpHandler.State.FAILURE);
			saveProgress(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			changeState(downloadInfo, HttpHandler.State.CANCELLED);
			saveProgress(downloadInfo);
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}
	}
}
