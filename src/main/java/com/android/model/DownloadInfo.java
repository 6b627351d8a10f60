/*
 * A download record: where a package comes from and is saved to, its name, version and picture,
 * how many bytes have arrived out of how many, and its download state. It also holds the running
 * HttpHandler, which lives only in memory.
 */
package com.android.model;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 *
 * 数据包下载记录，由DownloadManager存入数据库
 *
 */
public class DownloadInfo {

	/**
	 * Row id; DownloadManager's update and delete calls find the stored row by it.
	 */
	private int id;
	// 下载地址
	private String downloadUrl;
	// 数据包名：车型_年款，含视频的再加 _v
	private String fileName;
	// 保存路径
	private String fileSavePath;
	// 数据包版本
	private String fileVersion;
	// 图片
	private String picUrl;
	// 已下载的字节数
	private long progress;
	// 文件总字节数
	private long fileLength;
	// 下载状态
	private HttpHandler.State state;
	// 滑动状态，1 为收起
	private int slideState = 1;
	// 正在进行的下载，不存入数据库
	private transient HttpHandler<File> handler;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getPicUrl() {
		return picUrl;
	}

	/**
	 * With fileLength it gives the share done; for example, 250 of 1000 bytes is 25%.
	 */
	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getProgress() {
		return progress;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getFileLength() {
		return fileLength;
	}

	/**
	 * Setting the state here sends no broadcast; DownloadManager.changeState does that.
	 */
	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setSlideState(int slideState) {
		this.slideState = slideState;
	}

	public int getSlideState() {
		return slideState;
	}

	/**
	 * The handler is transient, so a record read back from the database has none, and
	 * DownloadManager treats such a record as stopped.
	 */
	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

}
