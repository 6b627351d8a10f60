/*
 * Writes messages to logcat at error level under the tag "nmc". A message is either given as text
 * or resolved from a string resource through the app context.
 */
package com.android.nmc.utils;

import android.util.Log;

import com.android.nmc.base.BaseApp;

public class LogUtil {

	private static final String TAG = "nmc";

	public static void Log(String msg) {
		Log.e(TAG, msg);
	}
	
	public static void Log(int resId) {
		Log.e(TAG, BaseApp.getAppContext().getString(resId));
	} 
}
