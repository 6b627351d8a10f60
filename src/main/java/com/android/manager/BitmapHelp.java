/*
 * Lazily builds one shared xUtils BitmapUtils that caches images under BaseConst.IMG_CACHEPATH.
 * Only the context passed on the first call is used to build it.
 */
package com.android.manager;

import android.content.Context;

import com.android.nmc.base.BaseConst;
import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {
	private static BitmapUtils bitmapUtils;
	private BitmapHelp() {
	}
	public static BitmapUtils getBitmapUtils(Context context) {
		if (bitmapUtils == null) {
			// 内存缓存取最大堆的1/8，磁盘缓存上限 200MB
			bitmapUtils = new BitmapUtils(context,BaseConst.IMG_CACHEPATH,
					(int) (Runtime.getRuntime().maxMemory() / 8), 209715200);
		}
		return bitmapUtils;
	}
}
