/*
 * A car video as a Serializable value: its resource id, name, address, picture, play time,
 * collected flag and the catalogues it belongs to. The getter for the catalogue list never returns
 * null.
 */
package com.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * 车型视频
 *
 */
public class CarVideo implements Serializable {

	/**
	 * A fixed id keeps serialized videos readable after the class is recompiled, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	// id
	private int id;
	// 资源id
	private String rId;
	// 视频名称
	private String videoName;
	// 视频地址：http地址，或数据包video目录下的文件
	private String videoUrl;
	// 视频图片
	private String picUrl;
	// 播放时长（秒）
	private int playTime;
	// 视频所属的目录，不存入数据库
	private ArrayList<Catalogue> refResList = new ArrayList<Catalogue>();
	// 收藏状态
	private boolean collect_state;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setrId(String rId) {
		this.rId = rId;
	}

	public String getrId() {
		return rId;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	public int getPlayTime() {
		return playTime;
	}

	/**
	 * null may be passed; getRefResList replaces it with an empty list on the next read.
	 */
	public void setRefResList(ArrayList<Catalogue> refResList) {
		this.refResList = refResList;
	}

	/**
	 * A null list (no catalogue found, or a null in the JSON) is replaced by an empty one, so
	 * callers can always call size().
	 */
	public ArrayList<Catalogue> getRefResList() {
		// The empty list is stored, so later calls return the same list and additions to it are
		// kept.
		if (refResList == null) {
			refResList = new ArrayList<Catalogue>();
		}
		return refResList;
	}

	public void setCollect_state(boolean collect_state) {
		this.collect_state = collect_state;
	}

	public boolean getCollect_state() {
		return collect_state;
	}

}
