// Stand-in for the Baidu map SDK, written for this project: a small geocoder over the place table in Places,
// in place of Baidu's server. Results reach the listener on the main looper, as the server's do.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private final Handler main = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** The place named in the address, or else in the city. */
	public boolean geocode(GeoCodeOption option) {
		LatLng at = Places.find(option.address);
		if (at == null) {
			at = Places.find(option.city);
		}
		final GeoCodeResult result = new GeoCodeResult(at, option.address);
		return main.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
	}

	/** Releases the geocoder: results still pending reach no listener. */
	public void destroy() {
		listener = null;
	}

	/** The province of the place nearest to the point. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng at = option.location;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
				at == null ? null : Places.provinceNear(at.latitude, at.longitude));
		return main.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}
}
