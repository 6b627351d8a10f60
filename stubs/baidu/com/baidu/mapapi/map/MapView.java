// Stand-in for the Baidu map SDK, written for this project: a plain view standing in for the map renderer.
// Markers show as tappable icons in a column, the info window's view on top; a tap on the map
// itself reaches the map click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private final LinearLayout markers;
	private View infoView;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markers = new LinearLayout(context);
		markers.setOrientation(LinearLayout.VERTICAL);
		addView(markers);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.click();
			}
		});
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}

	void addMarker(BitmapDescriptor icon, OnClickListener onTap) {
		ImageView v = new ImageView(getContext());
		if (icon != null) {
			v.setImageResource(icon.resId);
		}
		v.setOnClickListener(onTap);
		markers.addView(v);
	}

	void clearMarkers() {
		markers.removeAllViews();
	}

	void setInfoView(View v) {
		if (infoView != null) {
			removeView(infoView);
		}
		infoView = v;
		if (v != null) {
			addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}
}
