// Stand-in for the Baidu map SDK, written for this project: the map model behind MapView.
// It keeps the overlays, status, my-location settings, listeners and info window it is given.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final MapView view;
	private final List<Marker> overlays = new ArrayList<Marker>();
	private MapStatus status = new MapStatus(null, 12f);
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfiguration myLocationConfiguration;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindow infoWindow;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addOverlay(OverlayOptions options) {
		final Marker marker = options.newMarker();
		overlays.add(marker);
		view.addMarker(marker.icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
			}
		});
		return marker;
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
		view.setInfoView(window.view);
	}

	public void hideInfoWindow() {
		infoWindow = null;
		view.setInfoView(null);
	}

	/** Removes the overlays, the info window among them. */
	public void clear() {
		overlays.clear();
		view.clearMarkers();
		hideInfoWindow();
	}

	void click() {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(status.target);
		}
	}
}
