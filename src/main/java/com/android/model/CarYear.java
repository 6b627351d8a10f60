/*
 * A car's model year, with its pictures and the sizes of its two offline packages, with and
 * without video. Equality covers everything except the row id, so year lists can be compared by
 * content.
 */
package com.android.model;

/**
 *
 * 车款年份
 *
 */
public class CarYear {

	/**
	 * Row id; left out of equals and hashCode.
	 */
	private int id;
	// 所属车型，由客户端填入
	private String carModel;
	// 年款
	private String carYear;
	// 车款图片
	private String picUrl;
	// 下载记录中的图标
	private String downHistoryIconUrl;
	// 含视频的离线包大小（字节）
	private long packageSizeV;
	// 不含视频的离线包大小（字节）
	private long packageSizeNv;

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarModel() {
		return carModel;
	}

	public String getCarYear() {
		return carYear;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getDownHistoryIconUrl() {
		return downHistoryIconUrl;
	}

	public long getPackageSizeV() {
		return packageSizeV;
	}

	public long getPackageSizeNv() {
		return packageSizeNv;
	}

	/**
	 * Built from the same fields as equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((carModel == null) ? 0 : carModel.hashCode());
		result = prime * result + ((carYear == null) ? 0 : carYear.hashCode());
		result = prime * result + ((picUrl == null) ? 0 : picUrl.hashCode());
		result = prime * result
				+ ((downHistoryIconUrl == null) ? 0 : downHistoryIconUrl.hashCode());
		// Each long is folded to an int as Long.hashCode does. For example, a size of 4294967301
		// (2^32 + 5) gives 4294967301 ^ 1, whose low 32 bits are 4.
		result = prime * result + (int) (packageSizeV ^ (packageSizeV >>> 32));
		result = prime * result + (int) (packageSizeNv ^ (packageSizeNv >>> 32));
		return result;
	}

	/**
	 * Equal over the content, so Car can compare year lists; the row id is left out.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CarYear other = (CarYear) obj;
		return eq(carModel, other.carModel) && eq(carYear, other.carYear)
				&& eq(picUrl, other.picUrl)
				&& eq(downHistoryIconUrl, other.downHistoryIconUrl)
				&& packageSizeV == other.packageSizeV
				&& packageSizeNv == other.packageSizeNv;
	}

	/**
	 * Null-safe string match: two nulls are equal, and a null never equals a string.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

}
