// Stand-in for the Baidu location SDK, written for this project: the phone's position.
// The fix comes from the system properties baidu.location.latitude and baidu.location.longitude,
// with baidu.location.province (else the province of the nearest known place). Without both
// coordinates the fix fails, as on a phone without a signal. start() and requestLocation() each
// deliver one fix to the listeners registered at that time, posted on the main looper.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.geocode.Places;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	public static final String LATITUDE = "baidu.location.latitude";
	public static final String LONGITUDE = "baidu.location.longitude";
	public static final String PROVINCE = "baidu.location.province";

	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		deliver();
	}

	public void stop() {
		started = false;
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		deliver();
		return 0;
	}

	private void deliver() {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation fix = fix();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(fix);
				}
			}
		});
	}

	private static BDLocation fix() {
		try {
			double lat = Double.parseDouble(System.getProperty(LATITUDE));
			double lng = Double.parseDouble(System.getProperty(LONGITUDE));
			return new BDLocation(lat, lng, System.getProperty(PROVINCE, Places.provinceNear(lat, lng)));
		} catch (RuntimeException e) {
			// unset (NullPointerException) or not a number
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null);
		}
	}
}
