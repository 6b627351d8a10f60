package com.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.manager.DownloadManager;

/**
 * Holds the download manager that the activities share, so downloads and the unpack state
 * outlive the screen that started them.
 */
public class DownloadService extends Service {

	private static DownloadManager DOWNLOAD_MANAGER;

	/**
	 * Creates the shared manager on first use, whether or not the service has been started.
	 */
	public static DownloadManager getDownloadManager(Context appContext) {
		if (DOWNLOAD_MANAGER == null) {
			DOWNLOAD_MANAGER = new DownloadManager(appContext.getApplicationContext());
		}
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
