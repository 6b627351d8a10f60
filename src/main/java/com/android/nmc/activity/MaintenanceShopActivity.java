/*
 * Shows one 4S shop's name, address and phone, places it on a Baidu map, and lets the user
 * navigate to it, call it and mark it as a favorite. initData picks the shop from the intent and
 * resolves its province, then setUpView starts an address geocode and location updates. The
 * geocoder callback sets shopll, and location updates are ignored until it is set; they then
 * record myll and shopll2, which startNavi needs. A favorite change is written only in onDestroy
 * through collectionShop: locally for a guest, or through the server for a logged-in user. Both
 * back paths return result code 1 with "delshop" set to the inverse of the favorite mark.
 */
package com.android.nmc.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.MapManager;
import com.android.model.Car4sshop;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.CallDialog;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceShopActivity extends Activity implements View.OnClickListener, OnGetGeoCoderResultListener {
	/**
	 * These values are sent as "type" in the upload request and checked again in its success
	 * callback.
	 */
	private static final int ADD_SHOP = 0;//收藏4S
	private static final int DEL_SHOP = 1;//从数据库中删除收藏的4S
	
	private Car4sshop car4sshop;
	private CacheManager cm;
	private MapManager mm;
	private CallDialog dialog_call;
	private Context context;
	private String address, provicename;
	private ActionbarDetail actionbarDetail;
	/**
	 * This is the favorite state when the screen opened; collectionShop compares the action bar
	 * state with a fresh isShopCollected query rather than with this field.
	 */
	private boolean collectFlag;
	
	/**
	 * Shop position from the geocoder; it stays null until onGetGeoCodeResult stores a result, and
	 * location updates are dropped while it is null.
	 */
	private LatLng shopll;
	/**
	 * shopll2 (a copy of shopll) and myll (the device fix) are set only in onReceiveLocation;
	 * startNavi refuses to navigate while either is null.
	 */
	private LatLng shopll2;
	private LatLng myll;

	/**********相关地图**********/
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private MyLocationConfiguration.LocationMode mode;
    private LocationClient locationClient;
    private MyLocationListenner mlocationlistener = new MyLocationListenner();
    private GeoCoder mgeocoder;
    
    /**
     * Read from the "userId" share in setUpView; a value above 0 routes favorite changes through
     * uploadShop instead of the local cache.
     */
    private int userid;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mm = MapManager.getInstance();
		setContentView(R.layout.activity_shop_detail);
		context = this;
        mgeocoder = GeoCoder.newInstance();
        mgeocoder.setOnGetGeoCodeResultListener(this);
		initData();
	}
	
	public void initData(){
		cm = CacheManager.getInstance();
		Intent intent = getIntent();
		// The "car4sshop" extra takes precedence; "4sshop" is read only when it is absent.
		if(intent.getParcelableExtra("car4sshop") == null){
			car4sshop = intent.getParcelableExtra("4sshop");
		}else{
			car4sshop = intent.getParcelableExtra("car4sshop");
		}
		provicename = intent.getStringExtra("province");
		// Without a province extra, the name is looked up from the shop's province id; it is used
		// as the city in the geocode request.
		if(TextUtils.isEmpty(provicename)){
			provicename = cm.queryProvByprovId(car4sshop.getProvId()).getProvName();
		}
		collectFlag = cm.isShopCollected(car4sshop.getName());
		address = car4sshop.getAddress();
		setUpView();
	}
	
	public void setUpView(){
		actionbarDetail = (ActionbarDetail) findViewById(R.id.actionbar_shop);
		actionbarDetail.setTitleText(this.getResources().getString(R.string.car_4sshop));
		actionbarDetail.setonBackClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// delshop is true when the favorite mark is off at the moment of leaving; the
				// favorite change itself is written later, in onDestroy.
				intent.putExtra("delshop", !(actionbarDetail.getFavoriteSate()));
				setResult(1,intent);
				finish();
			}
		});
		
		userid = cm.getShare("userId", 0);
		TextView tv_shop_name = (TextView) findViewById(R.id.tv_shop_name);
		TextView tv_shop_address = (TextView) findViewById(R.id.tv_shop_address);
		TextView tv_shop_phone = (TextView) findViewById(R.id.tv_shop_phone);
		TextView tv_shop_navigation = (TextView) findViewById(R.id.tv_shop_navigation);
		TextView tv_shop_call = (TextView) findViewById(R.id.tv_shop_call);
		
		actionbarDetail.setFavoriteSate(collectFlag);
		tv_shop_name.setText(car4sshop.getName());
		tv_shop_address.setText(car4sshop.getAddress());
		tv_shop_phone.setText(car4sshop.getLinkTel());
		
		mMapView = (MapView) findViewById(R.id.mapview);
		mBaiduMap = mMapView.getMap();
		// The geocode result arrives asynchronously in onGetGeoCodeResult, which sets shopll.
		mgeocoder.geocode(new GeoCodeOption().address(address).city(provicename));
		//定位
        mBaiduMap.setMyLocationEnabled(true);
    	mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15f).build()));
    	locationClient = new LocationClient(context);
		locationClient.registerLocationListener(mlocationlistener);
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");
		option.setOpenGps(true);
		// Asks for a fix every 10000 ms in bd09ll coordinates, and requestLocation also asks for
		// one right after start.
		option.setScanSpan(10000);
		option.setPriority(2);
		option.setCoorType("bd09ll");
		locationClient.setLocOption(option);
		locationClient.start();
		locationClient.requestLocation();
		
		tv_shop_navigation.setOnClickListener(this);
		tv_shop_call.setOnClickListener(this);
		dialog_call = new CallDialog(this, R.style.CallDialog);
		Window dialogWindow = dialog_call.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog_call.setText(car4sshop.getLinkTel());
		dialog_call.setOnClick(new CallDialog.OnCallListener() {
			
			@Override
			public void onCancel() {
				dialog_call.dismiss();
			}
			
			@Override
			public void onCall() {
				// ACTION_CALL with a tel: URI places the call directly instead of opening the
				// dialer; without the CALL_PHONE permission the dialer opens.
				Uri uri = Uri.parse("tel:"+car4sshop.getLinkTel());
				Intent intent = new Intent(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
						== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_shop_navigation:
			startNavi();
			break;
		case R.id.tv_shop_call:
			dialog_call.show();
			break;
		case R.id.tv_call_cancel:
			dialog_call.dismiss();
			break;
		}
	}
	
	public void startNavi() {  
		// Navigation runs from the device fix to the shop. Until the geocode has finished and a
		// later location update has arrived, only a toast is shown.
		LatLng start = myll;
		LatLng dest = shopll2;
		NaviPara para = new NaviPara();
		para.startPoint = start;
		para.startName = "从这里开始";
		para.endPoint = dest;
		para.endName = "到这里结束";
		try {
			if(start!= null && dest != null){
				BaiduMapNavigation.openBaiduMapNavi(para, context);  
			}else{
				Toast.makeText(getApplicationContext(), "尚未获取到坐标！", Toast.LENGTH_LONG).show();
			}
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			// The SDK throws this exception when the Baidu Map app is missing or cannot navigate;
			// the dialog's confirm button asks the SDK to fetch the latest app.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BaiduMapNavigation.getLatestBaiduMapApp(MaintenanceShopActivity.this.context);  
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
}   

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Updates that arrive before the geocode result are dropped, which keeps myll and
			// shopll2 null until both the shop position and a fix exist.
			if (shopll == null || mMapView == null)
				return;

			if(mBaiduMap != null){
				mBaiduMap.clear();
			}
			MyLocationData locData = null;
			// The my-location layer is fed the shop's coordinates, so its icon_marka marker sits
			// on the shop; the received fix is kept only in myll.
			locData = new MyLocationData.Builder().latitude(shopll.latitude).longitude(shopll.longitude).build();
			mBaiduMap.setMyLocationData(locData);
			
			BitmapDescriptor S4Descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
			MyLocationConfiguration myconfiguration = new MyLocationConfiguration(mode, true, S4Descriptor);
			mBaiduMap.setMyLocationConfigeration(myconfiguration);
			myll = new LatLng(location.getLatitude(),location.getLongitude());
			shopll2 = new LatLng(shopll.latitude,shopll.longitude);
			// Recenters on the shop on each update, roughly every 10 s with the scan span set
			// above.
			MapStatusUpdate mu = MapStatusUpdateFactory.newLatLng(shopll);
			mBaiduMap.setMapStatus(mu);
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	 @Override
	    protected void onDestroy() {
		 // The pending favorite change is written before the location client, geocoder and map
		 // view are released.
		 collectionShop();
		 locationClient.stop();
		 mgeocoder.destroy();
	        mMapView.onDestroy();
	        super.onDestroy();
	    }

			
	/**
	 * @return void    返回类型
	 * @Title: collectionShop
	 * @Description: 收藏4S点的函数
	 */
	public void collectionShop(){
		// Nothing is written when the action bar state already matches what the cache reports. For
		// a logged-in user the cache changes only in uploadShop's success callback; for a guest it
		// is changed directly.
		if(actionbarDetail.getFavoriteSate() != cm.isShopCollected(car4sshop.getName())){
			car4sshop.setUserId();
			if(actionbarDetail.getFavoriteSate()){
				if(userid > 0){
					uploadShop(ADD_SHOP);
				}else{
					cm.saveEntity(car4sshop);
				}
			}else{
				if(userid > 0){
					uploadShop(DEL_SHOP);
				}else{
					cm.deleteByName(car4sshop.getName());
				}
			}
		}
	}
	
	/* 
     *物理按键监听 
     *点击返回更新4S点
     * */  
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
   	 // Mirrors the action bar back handler: result code 1 with delshop, then finish, which leads
   	 // to onDestroy and collectionShop.
   	 if (keyCode == KeyEvent.KEYCODE_BACK ) {  
     	Intent intent = new Intent();
     	intent.putExtra("delshop", !(actionbarDetail.getFavoriteSate()));
 		setResult(1,intent);
     	finish();
     	}
	return false;
	}  
	
    /**
     *@param type
     *@return void    返回类型
     *@Title: uploadShop
     *@Description: 上传收藏4S店
     */ 
	private void uploadShop(final int type){
		// The request body carries userId, fourshopId and the ADD_SHOP or DEL_SHOP type.
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userid);
			json.put("fourshopId", car4sshop.getShopId());
			json.put("type", type);
			InteractionManager im = InteractionManager.getInstance();
			im.request("http://203.0.113.5:8201/cms-web/api/caruser/4sshop/collection/addOrDel", json, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					String respCode = JsonUtil.getRespCode(result);
					// The local cache is changed only when respCode equals "000000". A
					// TOKEN_FAILURE code clears the stored userId and token and opens
					// LoginActivity. Any other code is logged and its memo is shown, leaving the
					// cache unchanged.
					if(!TextUtils.isEmpty(respCode) && respCode.equals("000000")){
						if(type == ADD_SHOP){
							cm.saveEntity(car4sshop);
							Toast.makeText(getApplicationContext(), "4S店收藏成功！", Toast.LENGTH_SHORT).show();
						}else{
							cm.deleteByName(car4sshop.getName());
							Toast.makeText(getApplicationContext(), "4S店取消收藏成功！", Toast.LENGTH_SHORT).show();
						}
		            }else if(BaseConst.TOKEN_FAILURE.equals(respCode)){
		            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.userAccout_failure), Toast.LENGTH_LONG).show();
		            	cm.putShare("userId", 0);
		            	cm.putShare("token", "null");
		            	startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		            }else{
		            	LogUtil.Log(context.getString(R.string.log_collectshop_error, respCode));
		            	Toast.makeText(getApplicationContext(), JsonUtil.getMemo(result), Toast.LENGTH_SHORT).show();
		            }
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// A network failure shows only a toast, so the cache keeps its previous state.
					Log.e("uploadShop", "fail: "+msg);
					Toast.makeText(getApplicationContext(), "4S店收藏失败！", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    	try{
    		mBaiduMap.clear();
    		// Any exception here is swallowed; if getLocation is not reached, shopll keeps its
    		// previous value and location updates stay ignored.
    		shopll = result.getLocation();
    	}catch(Exception e){
    	}
    }
    
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    	
    }
}
