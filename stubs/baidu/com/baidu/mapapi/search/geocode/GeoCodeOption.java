// Stand-in for the Baidu map SDK, written for this project: a geocoding request.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
	String address;
	String city;

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}

	public GeoCodeOption city(String city) {
		this.city = city;
		return this;
	}
}
