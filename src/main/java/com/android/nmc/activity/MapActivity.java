/*
 * Shows the user's current location on a Baidu map and places a marker for each 4S shop received
 * in the "shopList" extra, after turning each shop's address into coordinates. initData starts the
 * first geocode. onGetGeoCodeResult then stores each point in shopPoints and posts a message, and
 * mhandler either requests the next address or, after the last one, adds the markers and records
 * them in listmark. Tapping a marker finds its index in listmark, takes the shop at the same index
 * in list, and shows a popup that opens MaintenanceShopActivity. addressIndex, shopPoints and
 * listmark are shared by these steps and stay index-aligned with list.
 */
package com.android.nmc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.manager.MapManager;
import com.android.model.Car4sshop;
import com.android.model.MapBean;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.MyDialog;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MapActivity extends Activity implements OnGetGeoCoderResultListener {
    private Intent intent;
    private ArrayList<Car4sshop> list;
    private BaiduMap mBaiduMap;
    private MapView mMapView = null;
    /**
     * Together with iscenter, this makes setupViews centre the map on the current location only
     * once.
     */
    boolean isFirstLoc = true;
    private LatLng ll;
    private LatLng markerll;
    private EditText et_map_search;
    private MapManager mm;

    private BtnMusicUtils btnMusic;

    private String provicename = null;
    /**
     * Index into addresses of the lookup in progress. mhandler advances it and compares it with
     * each message's what.
     */
    private int addressIndex = 0;

    private boolean iscenter = true;

    private Marker marker;
    private MapStatusUpdate u = null;
    /**
     * Marker wrappers in the order they were added, so entry i belongs to list.get(i).
     * onMarkerClick searches this list by marker identity.
     */
    private List<MapBean> listmark;
    private GeoCoder geoCoder;
    private List<String> addresses;
    /**
     * Geocoded coordinates, appended in address order by onGetGeoCodeResult.
     */
    private List<LatLng> shopPoints;

    private MyDialog dialog;
    /**
     * The shop of the most recently tapped marker. The popup's click listener reads it when the
     * popup is tapped, not when the popup is built.
     */
    private Car4sshop car4sshop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mm = MapManager.getInstance();
        setContentView(R.layout.activity_map);
        addresses = new ArrayList<String>();
        shopPoints = new ArrayList<LatLng>();
        listmark = new ArrayList<MapBean>();
        // The geocode listener and the loading dialog are set up before initData, because initData
        // starts the first lookup and shows that dialog.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        dialog = new MyDialog(this);
        btnMusic = new BtnMusicUtils(this);
        initData();
        setupViews();
    }

    private void initData() {

        intent = getIntent();
        list = intent.getParcelableArrayListExtra("shopList");
        shopPoints.clear();
        // With an empty shop list no lookup is started, so no dialog is shown and no markers are
        // ever added.
        if (list.size() != 0) {
            provicename = intent.getStringExtra("province");
            for (int i = 0; i < list.size(); i++) {
                addresses.add(list.get(i).getAddress());
            }
            if (addresses.size() > 0) {
                dialog.showLoadingdlg("正在搜索附近4S店...");
                // Only the first address is requested here. The rest follow one at a time from
                // mhandler, each using the province as the city filter.
                geoCoder.geocode(new GeoCodeOption().address(addresses.get(0)).city(
                        provicename));
            }
        }
    }

    private void setupViews() {
        et_map_search = (EditText) findViewById(R.id.et_map_search);
        et_map_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this,
                        CheckShopActivity.class);
                intent.putParcelableArrayListExtra("shoplist", list);
                startActivity(intent);
            }
        });
        ImageButton iBtn = (ImageButton) findViewById(R.id.ibtn_map_tranlate);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMusic.playMusic();
                finish();
            }
        });

        mMapView = (MapView) findViewById(R.id.mapview);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        // The location layer shows the position MapManager already holds. Accuracy and direction
        // are fixed at 100 rather than measured.
        MyLocationData locData = new MyLocationData.Builder().accuracy(100)
                .direction(100).latitude(mm.getCurLocation().getLatitude())
                .longitude(mm.getCurLocation().getLongitude()).build();
        mBaiduMap.setMyLocationData(locData);
        // Both flags start true on a new instance, so the first call centres the map on the
        // current position and then clears them.
        if (isFirstLoc) {
            isFirstLoc = false;
            ll = new LatLng(mm.getCurLocation().getLatitude(), mm
                    .getCurLocation().getLongitude());
            if (iscenter) {
                u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.setMapStatus(u);
                iscenter = false;
            }
        }

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map closes any open shop popup.
                mBaiduMap.hideInfoWindow();
            }
        });

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker onemarker) {

                for (int i = 0; i < listmark.size(); i++) {
                    if (onemarker == listmark.get(i).getMarker()) {
                        btnMusic.playMusic();
                        car4sshop = list.get(i);
                        markerll = new LatLng(onemarker.getPosition().latitude,
                                onemarker.getPosition().longitude);
                        // The popup is a plain Button showing the shop's name and address, with an
                        // arrow icon on its right. Tapping it opens the shop's detail screen with
                        // the shop and the province.
                        Button button = new Button(BaseApp.getAppContext());
                        button.setGravity(Gravity.CENTER);
                        button.setBackgroundResource(R.drawable.popup_dialog);
                        button.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.right_icon, 0);
                        button.setCompoundDrawablePadding(10);
                        button.setText(car4sshop.getName() + "\n"
                                + car4sshop.getAddress() + "\n");
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(
                                        R.dimen.year_textsize));
                        button.setTextColor(getResources().getColor(
                                R.color.main_textcolor));
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        BaseApp.getAppContext(),
                                        MaintenanceShopActivity.class);
                                intent.putExtra("4sshop", car4sshop);
                                intent.putExtra("province", provicename);
                                startActivity(intent);
                            }
                        });

                        // The popup is anchored at the marker's position and shifted by -50 on the
                        // y axis. The map is then re-centred on the marker.
                        InfoWindow mInfoWindow = new InfoWindow(button,
                                markerll, -50);

                        mBaiduMap.showInfoWindow(mInfoWindow);
                        u = MapStatusUpdateFactory.newLatLng(markerll);
                        mBaiduMap.setMapStatus(u);
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        // MapView needs the activity's pause, resume and destroy calls forwarded to it.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Turns the location layer off and ends the address lookups before the view is
        // destroyed. mMapView is cleared only afterwards.
        mBaiduMap.setMyLocationEnabled(false);
        mhandler.removeCallbacksAndMessages(null);
        geoCoder.destroy();
        mMapView.onDestroy();
        mMapView = null;
        iscenter = true;
        super.onDestroy();
    }

    // Geocodes the shop addresses one after another, then places a marker for each result
    private Handler mhandler = new Handler() {
        // Messages whose what differs from addressIndex are ignored, so only the result for the
        // current address moves the chain on. With 3 addresses, results 0 and 1 request addresses
        // 1 and 2. Result 2 falls to the else branch and places the markers.
        public void handleMessage(Message msg) {
            if (msg.what == addressIndex) {
                if (addressIndex < (addresses.size() - 1)) {
                    addressIndex = addressIndex + 1;
                    geoCoder.geocode(new GeoCodeOption()
                            .address(addresses.get(addressIndex))
                            .city(provicename));
                } else {
                    // Reached only after the result for the last address. The loading dialog
                    // closes here, and one shared icon is used for every marker.
                    dialog.dismissLoadingdlg();
                    BitmapDescriptor s4shop = BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_marka);
                    if (shopPoints.size() != 0) {
                        Log.e("MapActivity", shopPoints.toString());
                        // shopPoints.get(i) is the point for list.get(i), because the chain stops
                        // at the first failed lookup. This keeps list.get(i) in range and
                        // matching.
                        for (int i = 0; i < shopPoints.size(); i++) {
                            OverlayOptions shopoo = new MarkerOptions()
                                    .icon(s4shop).position(shopPoints.get(i));
                            // Each marker is kept together with the shop's name and phone, so
                            // onMarkerClick can match it back to the shop.
                            marker = (Marker) mBaiduMap.addOverlay(shopoo);
                            MapBean bean = new MapBean();
                            bean.setMarker(marker);
                            bean.setName(list.get(i).getName());
                            bean.setPhone(list.get(i).getLinkTel());
                            listmark.add(bean);
                        }
                    } else {
                        Toast.makeText(MapActivity.this, "未搜索到附近的4S店",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

        // A successful result adds one point and reports its index. A null or failed result closes
        // the dialog, shows a message and sends nothing, so the chain stops there and mhandler
        // never places markers, not even for addresses already found. Example: with 3 addresses
        // and the second one failing, shopPoints holds one point and the map stays without
        // markers.
        if (result != null
                && result.error == SearchResult.ERRORNO.NO_ERROR) {
            Log.e("GeoCodeResult", "address: " + result.getAddress());
            LatLng shopll = new LatLng(result.getLocation().latitude,
                    result.getLocation().longitude);
            shopPoints.add(shopll);
            // The message's what carries the index of the address just resolved. mhandler checks
            // it against addressIndex.
            mhandler.sendEmptyMessage(addressIndex);
        } else {
            dialog.dismissLoadingdlg();
            Toast.makeText(MapActivity.this, "抱歉，未能找到结果",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

    }
}
