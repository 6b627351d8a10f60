// Stand-in for the Baidu map SDK, written for this project: the address found for a point (only its province here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private final AddressComponent detail = new AddressComponent();

	public static class AddressComponent {
		public String province;
	}

	ReverseGeoCodeResult(String province) {
		detail.province = province;
		error = province != null ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
	}

	public AddressComponent getAddressDetail() {
		return detail;
	}
}
