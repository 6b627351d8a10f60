/*
 * A wallpaper image path with a flag for the one currently chosen; VerticalAdapter shows that flag
 * as a check mark.
 */
package com.android.model;

/**
 *
 * 壁纸
 *
 */
public class Wallpaper {

	/**
	 * Row id; it can be set but not read here.
	 */
	private int id;
	// 图片路径
	private String imageuri;
	// 是否为当前选中的壁纸
	private boolean chosen;

	public void setId(int id) {
		this.id = id;
	}

	public void setImageuri(String imageuri) {
		this.imageuri = imageuri;
	}

	public String getImageuri() {
		return imageuri;
	}

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}

	public boolean isChosen() {
		return chosen;
	}

}
