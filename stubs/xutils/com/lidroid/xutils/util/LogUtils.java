// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project: error logging.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	private LogUtils() {
	}

	public static void e(String msg, Throwable tr) {
		// The tag is fixed here, whereas xUtils builds it from the calling class, method and line.
		Log.e("xUtils", String.valueOf(msg), tr);
	}
}
