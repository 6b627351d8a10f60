// Stand-in for the Baidu map SDK, written for this project: the Baidu Maps app can't navigate (here: it isn't installed).
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {
	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
