/*
 * A download history entry for one package. When the package name is set, the car model, model
 * year and video flag are worked out from it.
 */
package com.android.model;

/**
 *
 * 下载记录
 *
 */
public class UserHistory {

	/**
	 * Row id.
	 */
	private int id;
	// 数据包名：车型_年款，含视频的再加 _v
	private String packageName;
	// 大小（MB）
	private int size;
	// 车型
	private String carModel;
	// 年款
	private String carYear;
	// 0 不含视频，1 含视频
	private int type;
	// 图片
	private String picUrl;

	/**
	 * Also sets carModel, carYear and type from a name of the form "model_year" or
	 * "model_year_v", the reverse of how UpdataManager.downHistory builds it. The model is
	 * everything before the last "_" of the name without its "_v"; a name without "_" is taken
	 * as the model alone.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
		// With a null name, carModel, carYear and type keep the values they had before.
		if (packageName == null) {
			return;
		}
		String name = packageName;
		type = 0;
		if (name.endsWith("_v")) {
			type = 1;
			name = name.substring(0, name.length() - 2);
		}
		// For example, "A_B_2015_v" gives type 1 and name "A_B_2015", which splits at its last "_"
		// into model "A_B" and year "2015".
		int split = name.lastIndexOf('_');
		if (split < 0) {
			carModel = name;
			carYear = null;
		} else {
			carModel = name.substring(0, split);
			carYear = name.substring(split + 1);
		}
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Size in megabytes.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public String getCarModel() {
		return carModel;
	}

	public String getCarYear() {
		return carYear;
	}

	public int getType() {
		return type;
	}

	public String getPicUrl() {
		return picUrl;
	}

}
