package com.android.nmc.base;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. It keeps the application context for the managers,
 * utils and adapters that have no context of their own.
 */
public class BaseApp extends Application {

	private static Context mAppContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = getApplicationContext();
	}

	/**
	 * Null until the application has been created.
	 */
	public static Context getAppContext() {
		return mAppContext;
	}
}
