/*
 * Static sample data: a JSON string describing six cars and two builders that produce Car and
 * CarVideo lists in code without parsing that string.
 */
package com.android.model;

import java.util.ArrayList;

/** 测试数据 */
public class TestData {

	/**
	 * Response with respCode "000000", memo "success" and six carList entries with ids 1 to 6, all
	 * the same model, each listing the same four years both as an array and as a comma-joined
	 * string.
	 */
	public static final String JSON_CARLIST = "{\"respCode\":\"000000\",\"memo\":\"success\",\"carList\":[{\"carModel\":\"途观\",\"carYearList\":[\"2010\",\"2011\",\"2012\",\"2013\"],\"years\":\"2010,2011,2012,2013\",\"id\":1},{\"carModel\":\"途观\",\"carYearList\":[\"2010\",\"2011\",\"2012\",\"2013\"],\"years\":\"2010,2011,2012,2013\",\"id\":2},{\"carModel\":\"途观\",\"carYearList\":[\"2010\",\"2011\",\"2012\",\"2013\"],\"years\":\"2010,2011,2012,2013\",\"id\":3},{\"carModel\":\"途观\",\"carYearList\":[\"2010\",\"2011\",\"2012\",\"2013\"],\"years\":\"2010,2011,2012,2013\",\"id\":4},{\"carModel\":\"途观\",\"carYearList\":[\"2010\",\"2011\",\"2012\",\"2013\"],\"years\":\"2010,2011,2012,2013\",\"id\":5},{\"carModel\":\"途观\",\"carYearList\":[\"2010\",\"2011\",\"2012\",\"2013\"],\"years\":\"2010,2011,2012,2013\",\"id\":6}]}";

	public static ArrayList<Car> getCarList() {
		ArrayList<Car> cars = new ArrayList<Car>();
		Car car = null;
		// Six cars with ids 1 to 6: i + 1 maps i = 0 to id 1 and i = 5 to id 6.
		for (int i = 0; i < 6; i++) {
			car = new Car();
			car.setId(i + 1);
			car.setCarModel("途观");
			ArrayList<String> carYears = new ArrayList<String>();
			for (int j = 0; j < 4; j++) {
				carYears.add(j + 2010 + "");
			}
			cars.add(car);
		}
		return cars;
	}

	public static ArrayList<CarVideo> getCarVideoList() {
		ArrayList<CarVideo> videos = new ArrayList<CarVideo>();
		CarVideo video = null;
		// Twelve identical entries, each with play time 120000 and the same name.
		for (int i = 0; i < 12; i++) {
			video = new CarVideo();
			video.setPlayTime(120000);
			video.setVideoName("KESSEY无钥匙进入及启动系统");
			videos.add(video);
		}
		return videos;
	}
}
