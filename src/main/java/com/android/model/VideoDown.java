/*
 * Record of a downloaded video: the video's resource id, its name and whether the download
 * finished. It can only be written, through its setters.
 */
package com.android.model;

/**
 *
 * 已下载的视频
 *
 */
public class VideoDown {

	private int id;
	// 视频的资源id
	private String rId;
	// 视频名称
	private String name;
	// 是否下载完成
	private boolean downSuccess;

	public void setrId(String rId) {
		this.rId = rId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDownSuccess(boolean downSuccess) {
		this.downSuccess = downSuccess;
	}

}
