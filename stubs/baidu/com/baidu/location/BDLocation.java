// Stand-in for the Baidu location SDK, written for this project: a location fix.
// A failed fix (no signal) has latitude and longitude 4.9E-324 (Double.MIN_VALUE) and no province.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String province;

	BDLocation(double latitude, double longitude, String province) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.province = province;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}
}
