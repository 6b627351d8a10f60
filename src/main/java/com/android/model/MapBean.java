/*
 * Pairs a Baidu map marker with the name and phone number of the shop it marks.
 */
package com.android.model;

import com.baidu.mapapi.map.Marker;

/**
 *
 * 地图上的店铺标注
 *
 */
public class MapBean {

	// 地图标注
	private Marker marker;
	// 店名
	private String name;
	// 电话
	private String phone;

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * name and phone can only be set; the marker is the only value that can be read back.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

}
