/*
 * Wraps Baidu map, location and geocoding calls behind one lazily created shared instance.
 * setShopLocation draws shop markers on a map the caller passes in. getProvince starts a location
 * client whose listener posts the province to a stored handler as what 16, saves the fix and stops
 * the client. getAddrByLat and getLatByAddr start geocoder queries whose answers return through
 * the inner geocoder listener. Reverse results go to the location handler as what 16, forward
 * results to the search handler as what 18. Handlers live in fields, so each answer goes to the
 * handler stored most recently.
 */
package com.android.manager;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.model.Car4sshop;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;

public class MapManager {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MapManager instance = null;
	BaiduMap mBaiduMap; // 地图相关
	LocationClient mLocClient;
	private ArrayList<Marker> list_marker; // 地图上标注集合
	boolean isFirstLoc = true;// 是否首次定位
	private MyLocationListenner myLocationListenner; // 定位的监听器
	GeoCoder mGeoCoder; // 地理编码信息
	/**
	 * Stays null until the first non-null fix, so getCurLocation returns null before then.
	 */
	BDLocation curLocation; // 当前定位的信息
	MyGeoCoderListener myGeoCoderListener; // 地理编码的监听器
	/**
	 * Set only by getProvince, but reverse-geocode answers from getAddrByLat are also posted here.
	 */
	private Handler handler_location;
	private Handler handler_search;

	public BDLocation getCurLocation() {
		return curLocation;
	}

	public static MapManager getInstance() {
		if (instance == null) {
			instance = new MapManager();
		}
		return instance;
	}

	/**
	 * The map SDK is initialised with the application context before the GeoCoder is made, and the
	 * one listener is registered once, so every geocode query on this instance shares it.
	 */
	private MapManager() {
		// 初始化地图SDK
		SDKInitializer.initialize(BaseApp.getAppContext());
		mGeoCoder = GeoCoder.newInstance();
		myGeoCoderListener = new MyGeoCoderListener();
		mGeoCoder.setOnGetGeoCodeResultListener(myGeoCoderListener);
	}

	/**
	 * 全国地图上显示4s店位置
	 */
	public void setShopLocation(BaiduMap mBaiduMap,ArrayList<Car4sshop> arrayList) {
		// Clearing removes every overlay, including markers from an earlier call, and the marker
		// list is replaced rather than extended.
		mBaiduMap.clear();
		list_marker = new ArrayList<Marker>();
		// The map centre moves to each shop in turn, so it ends on the last shop; an empty list
		// leaves the map cleared and the centre unchanged.
		for (int i = 0; i < arrayList.size(); i++) {
			Car4sshop shop = arrayList.get(i);
			double lat = shop.getLatitude();
			double lng = shop.getLongitude();
			LatLng point = new LatLng(lat, lng);
			// 构建Marker图标
			Marker mMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(point)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_logo)));
			// 改变中心点位置
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
			// 标注信息
			mMarker.setTitle(shop.getName() + "_" + shop.getAddress() 
					+ "_" + shop.getLinkTel() 
					+ "_" + shop.getLatitude() 
					+ "_" + shop.getLongitude());
			// The title packs the fields with underscores, e.g. shop A at address B, phone 123,
			// 31.2, 121.5 gives "A_B_123_31.2_121.5".
			list_marker.add(mMarker);
		}
	}

	/**
	 * 开始定位
	 */
	public void getProvince(Handler handler) {
		// Each call stops the previous LocationClient and creates a new one; its province arrives
		// on this handler with what 16.
		destroy();
		handler_location = handler;
		// 定位
		mLocClient = new LocationClient(BaseApp.getAppContext());
		myLocationListenner = new MyLocationListenner(); // new 一个定位的监听
		mLocClient.registerLocationListener(myLocationListenner);
		// 设置LocationClientOption的一些option
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");// 返回的定位结果包含地址信息
		// Although a 2000 ms interval is set, the listener stops the client after the first
		// non-null fix.
		option.setScanSpan(2000);// 设置发起定位请求的间隔时间 ms
		option.setTimeOut(5000);// 设置定位超时时间 ms
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll");// 设置坐标类型
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();
	}

	/**
	 * 根据经纬度获取地址信息
	 */
	public void getAddrByLat(double latitude, double longitude) {
		// The answer comes back asynchronously in onGetReverseGeoCodeResult and goes to the
		// handler last given to getProvince.
		LatLng ptCenter = new LatLng(latitude, longitude);
		// 反Geo搜索
		mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}

	/**
	 * 根据地址获取经纬度信息
	 */
	public void getLatByAddr(String address, Handler handler) {
		// Stored before the query starts so the callback can reach it; a later call replaces it
		// for any answers still pending.
		handler_search = handler;
		// Geo搜索
		mGeoCoder.geocode(new GeoCodeOption().city("").address(address));
	}

	/**
	 * 停止定位
	 */
	public void destroy() {
		// Null until getProvince has run once; the client is not cleared after stopping.
		if (mLocClient != null) {
			mLocClient.stop();
			// 取消注册
			mLocClient.unRegisterLocationListener(myLocationListenner);
		}
	}

	// 地图地理编码相关监听器
	class MyGeoCoderListener implements OnGetGeoCoderResultListener {

		// 根据经纬度反编码得到省份
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// A null or failed result sends no message, so the caller hears nothing back.
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				String provinceString = result.getAddressDetail().province;// 获取省份
				// 通知上一级
				Message msg = new Message();
				msg.what = 16;
				msg.obj = provinceString;
				handler_location.sendMessage(msg);
			}
		}

		// 根据地址解析经纬度信息
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				double proLatitude = result.getLocation().latitude;
				double proLongitude = result.getLocation().longitude;
				LatLng latLng = new LatLng(proLatitude, proLongitude);
				// 通知上一级
				Message msg = new Message();
				msg.what = 18;
				msg.obj = latLng;
				handler_search.sendMessage(msg);
				// Shows the coordinates, e.g. "31.2---121.5".
				Toast.makeText(BaseApp.getAppContext(), proLatitude + "---" + proLongitude, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 定位的监听类
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// 通知上一级
			if (location != null) {
				// A null fix is ignored and the client keeps running until a real one arrives.
				String provinceString = location.getProvince();
				Message msg = new Message();
				msg.what = 16;
				msg.obj = provinceString;
				handler_location.sendMessage(msg);

				// Saved after the message is sent, just before the client is stopped.
				curLocation = location;

				// 结束定位
				destroy();
			}

		}

		@Override
		public void onReceivePoi(BDLocation arg0) {
		}

	}

}
