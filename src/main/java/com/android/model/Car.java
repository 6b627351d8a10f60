/*
 * A car model as sent by the server: its name, picture and list of model years. It is compared by
 * content, with a missing year list counted as empty, and the row id is left out.
 */
package com.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 车型
 *
 */
public class Car {

	/**
	 * Row id; equals and hashCode ignore it.
	 */
	private int id;
	// 车型名称
	private String carModel;
	// 车型图片
	private String carModelPicUrl;
	// 车款年份列表，不存入数据库
	private List<CarYear> carYearList;

	public void setId(int id) {
		this.id = id;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarModel() {
		return carModel;
	}

	public String getCarModelPicUrl() {
		return carModelPicUrl;
	}

	/**
	 * null is accepted; years() treats it as an empty list.
	 */
	public void setCarYearList(List<CarYear> carYearList) {
		this.carYearList = carYearList;
	}

	public List<CarYear> getCarYearList() {
		return carYearList;
	}

	/**
	 * A missing year list counts as an empty one, so a car read back from the database with no
	 * years equals the same car from the server.
	 */
	private List<CarYear> years() {
		// The empty list is new on each call and is not stored, so reading the years never changes
		// the field.
		return carYearList == null ? new ArrayList<CarYear>() : carYearList;
	}

	/**
	 * Built from the same fields as equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((carModel == null) ? 0 : carModel.hashCode());
		result = prime * result
				+ ((carModelPicUrl == null) ? 0 : carModelPicUrl.hashCode());
		// A null list and an empty list both hash to 1, the hash of an empty list, which keeps
		// hashCode in line with equals.
		result = prime * result + years().hashCode();
		return result;
	}

	/**
	 * Equal when model, picture and years all match. The row id is left out, since the database
	 * numbers rows anew on every save.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Car other = (Car) obj;
		return (carModel == null ? other.carModel == null : carModel.equals(other.carModel))
				&& (carModelPicUrl == null ? other.carModelPicUrl == null
						: carModelPicUrl.equals(other.carModelPicUrl))
				&& years().equals(other.years());
	}

}
