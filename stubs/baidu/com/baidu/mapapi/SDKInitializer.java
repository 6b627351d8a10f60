// Stand-in for the Baidu map SDK, written for this project: nothing to set up here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
