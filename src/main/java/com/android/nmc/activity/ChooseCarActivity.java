/*
 * Lists car models from a local cache and refreshes them from a server, then lets the user pick a
 * model year and a package variant, with or without video, to download or apply. onCreate builds
 * the views and the year dialog in setupViews, fills the list from the cache in showData, and
 * fetches the server list in requestData, whose result compareList writes back to the cache and
 * the shown list when it differs. Tapping a car opens a wheel dialog of years; the choose button
 * first switches the same wheel to the two variants, then downloads, opens the download screen, or
 * unzips and applies the package, depending on myDownloadState. The package name is carModel, "_",
 * the year and an optional "_v": model "A", year "2015" gives "A_2015" or "A_2015_v". A broadcast
 * receiver on "com.download" keeps the button label and the per-year states current while the
 * dialog is in use.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.DownloadManager;
import com.android.manager.InteractionManager;
import com.android.manager.PackageManager;
import com.android.manager.UpdataManager;
import com.android.model.Car;
import com.android.model.CarYear;
import com.android.model.DownloadInfo;
import com.android.model.UserHistory;
import com.android.nmc.R;
import com.android.nmc.adapter.ChooseCarAdapter;
import com.android.nmc.adapter.ChooseYearWheelAdapter;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.DialogImpl;
import com.android.nmc.view.MyDialog;
import com.android.nmc.view.NmcSlideMenu;
import com.android.nmc.view.RegistDialog;
import com.android.service.DownloadService;
import com.android.view.wheel.OnWheelChangedListener;
import com.android.view.wheel.OnWheelClickedListener;
import com.android.view.wheel.OnWheelScrollListener;
import com.android.view.wheel.WheelView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseCarActivity extends Activity {
	/**
	 * Static handle to the running activity, reassigned to this in onCreate.
	 */
	public static ChooseCarActivity instance = new ChooseCarActivity();
	private RelativeLayout rl_load;
	private Button btn_reload;
	private ListView listview;
	private List<Car> list_car;
	private ImageView dialog_year_img;
	private CarYear carYear;
	private Dialog dialog_year;
	private List<CarYear> list_year;
	private View choose_year_mask;
	private WheelView wheel;
	private ChooseYearWheelAdapter yearAdapter;
	private ChooseCarAdapter adapter;
	private String carModel;
	private Handler handler;
	private MyDialog dialog;
	private RegistDialog suredialog;
	private ConnectivityManager manager;
	private BtnMusicUtils btnMusic;
	private TextView tv_carName;
	/**
	 * Year labels currently on the wheel, refilled by setYear.
	 */
	private List<String> list_carYear = new ArrayList<String>();
	/**
	 * Per-year states from getlikePackageState, index-aligned with list_year and handed to the
	 * year adapter.
	 */
	private ArrayList<Integer> list_downloadState = new ArrayList<Integer>();
	private String carPicUrl;
	private Button myChoose;
	private DownloadManager downloadManager;
	private MyReceiver myReceiver;
	private Context mAppContext;
	private ChooseYearWheelAdapter typeAdapter;
	/**
	 * True while the wheel shows the two package variants instead of years; the dialog's dismiss
	 * listener resets it.
	 */
	private boolean showChooseType;
	/**
	 * Picks the "_v" package name suffix and which package size the mobile-data prompt shows.
	 */
	private boolean isIncludeVideo;
	CacheManager mCache;
	// 1: not downloaded, 2: downloading, 3: downloaded
	private int myDownloadState = 1;
	BitmapUtils mbitmapUtils;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosecar);
		ViewUtils.inject(this);
		instance = this;
		mAppContext =getApplicationContext();
		downloadManager = DownloadService.getDownloadManager(mAppContext);
		myReceiver = new MyReceiver();
		// The receiver listens for "com.download" broadcasts and is unregistered in onDestroy, so
		// the two calls must stay paired.
		IntentFilter intentfilter = new IntentFilter("com.download");
		registerReceiver(myReceiver, intentfilter);
		mCache=new CacheManager();
		btnMusic = new BtnMusicUtils(this);
		dialog = new MyDialog(this);
		suredialog = new RegistDialog(this);
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// setupViews must run first: showData and setData use rl_load, listview and the year
		// dialog that it creates.
		setupViews();
		showData();
		// The cached list is shown at once; the server list replaces it later only if compareList
		// finds a change.
		requestData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the pending download package that download() records, each time the activity
		// comes to the front.
		BaseConst.setDownPackage(null, null);
	}

	private void setupViews() {
		mbitmapUtils = new BitmapUtils(mAppContext);
			mbitmapUtils.configDefaultLoadingImage(R.drawable.carmodle);
			mbitmapUtils.configDefaultLoadFailedImage(R.drawable.carmodle);
		// The "hasback" extra chooses between a back arrow that finishes this screen and a slide
		// menu toggle; without it the menu is used.
		boolean hasBack = getIntent().getBooleanExtra("hasback", false);
		ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
		if (hasBack) {
			// The cached "color" share picks the arrow icon; any value other than the three
			// colours keeps the layout's default image.
			int color = CacheManager.getInstance().getShare("color", 0);
			if (color == BaseConst.COLOR_BLUE) {
				iv_left.setImageResource(R.drawable.icon_left_blue);
			} else if (color == BaseConst.COLOR_GOLD) {
				iv_left.setImageResource(R.drawable.icon_left_gold);
			} else if (color == BaseConst.COLOR_RED) {
				iv_left.setImageResource(R.drawable.icon_left_red);
			}
			iv_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  btnMusic.playMusic();
					ChooseCarActivity.this.finish();
				}
			});
		} else {
			final NmcSlideMenu menu = new NmcSlideMenu(this);
			menu.banClick();
			iv_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  btnMusic.playMusic();
					menu.toggle();
				}
			});
		}
		rl_load = (RelativeLayout) findViewById(R.id.choose_car_rl_reload);
		btn_reload = (Button) findViewById(R.id.choose_car_btn_reload);
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  btnMusic.playMusic();
				requestData();
			}
		});
		listview = (ListView) findViewById(R.id.listview);
		choose_year_mask = findViewById(R.id.choose_year_mask);
		dialog_year = new Dialog(this, R.style.MyDialog);
		View year_view = LayoutInflater.from(this).inflate(
				R.layout.activity_choose_year, null);
		tv_carName = (TextView) year_view.findViewById(R.id.tv_carmodle);
		dialog_year_img = (ImageView) year_view
				.findViewById(R.id.wheel_image_car);
		dialog_year.setContentView(year_view);
		Window dialogWindow = dialog_year.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int scr_height = wm.getDefaultDisplay().getHeight();
		int scr_width = wm.getDefaultDisplay().getWidth();
		// The year dialog takes half the screen height and 90% of its width; a 1080x1920 screen
		// gives 972 wide by 960 high.
		int height = (int) (scr_height * 0.5);
		int width = (int) (scr_width * 0.9);
		lp.height = height; // 高度设置
		lp.width = width;
		// No window dimming; choose_year_mask is shown behind the dialog instead.
		lp.dimAmount = 0.0f;
		dialogWindow.setAttributes(lp);
		dialog_year.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Restarts the car list's auto scroll that a car tap stopped, and leaves type mode
				// so the next press starts again from years.
				if (!adapter.isScroll()) {
					adapter.startScroll();
				}
				choose_year_mask.setVisibility(View.GONE);
				showChooseType = false;
			}
		});
		wheel = (WheelView) year_view.findViewById(R.id.wheel);
		year_view.findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					  btnMusic.playMusic();
						dialog_year.dismiss();
					}
				});
		myChoose = (Button) year_view.findViewById(R.id.btn_choose);
		// Each state needs two presses: the first switches the wheel to the variants and sets
		// myDownloadState through setChooseText, the second acts on it.
		myChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			  btnMusic.playMusic();
				switch (myDownloadState) {
				case 1:

					if (!showChooseType) {
						setChooseType();
					} else {
						// With Wi-Fi the download starts at once; on other networks the user is
						// asked first, showing the size of the chosen variant; with no network
						// only a toast appears.
						if (manager.getActiveNetworkInfo() != null) {
							if (manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
								download();
							} else {
								if (isIncludeVideo) {
									noWifi(carYear.getPackageSizeV());
								} else {
									noWifi(carYear.getPackageSizeNv());
								}

							}
						} else {
							Toast.makeText(getApplicationContext(), "没有网络！",
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 2:
					if (!showChooseType) {
						setChooseType();
					} else {
						isLoading();
					}
					break;
				case 3:
					if (!showChooseType) {
						setChooseType();
					} else {
						// Builds the same package name as setChooseText, then unzips using the
						// file name and version stored in its DownloadInfo.
						String packname;
						if (isIncludeVideo) {
							packname = carModel + "_" + carYear.getCarYear()
									+ "_v";
						} else {
							packname = carModel + "_" + carYear.getCarYear();
						}
						DownloadInfo downInfo = downloadManager
								.getSurePackage(packname);
						unzip(ChooseCarActivity.this, downInfo.getFileName(),
								downInfo.getFileVersion());
					}
					break;
				}
			}
		});
		// Without the back extra this button opens MainActivity before closing this screen.
		Button notType = (Button) findViewById(R.id.choose_car_notype);
		if (hasBack) {
			notType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  btnMusic.playMusic();
					ChooseCarActivity.this.finish();
				}
			});
		} else {
			notType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  btnMusic.playMusic();
					startActivity(new Intent(ChooseCarActivity.this, MainActivity.class));
					ChooseCarActivity.this.finish();
				}
			});
		}
	}

	/**
	 * Size is shown in whole megabytes by integer division: 157286400 bytes shows 150MB, and
	 * anything under 1048576 bytes shows 0MB.
	 */
	private void noWifi(long packSize) {
		suredialog.showSuredlg(
				"目前在非WiFi条件下！\n离线包大小为：" + (packSize / (1024 * 1024)) + "MB",
				new DialogImpl() {

					@Override
					public boolean determine(Object obj) {
						download();
						return true;
					}

					@Override
					public boolean cancel(Object obj) {
						// Cancelling clears the pending package, so nothing is left recorded for
						// the agreement screen.
						BaseConst.setDownPackage(null, null);
						return false;
					}
				}, "继续", "取消");
	}

	/**
	 * Records the package name and history icon URL in BaseConst, closes the dialog (which
	 * restarts the list scroll), then opens UserAgreeActivity with type "disclaimer_car".
	 */
	private void download() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), UserAgreeActivity.class);
		if (isIncludeVideo) {
			BaseConst.setDownPackage(carModel + "_" + carYear.getCarYear()
					+ "_v", carPicUrl);
		} else {
			BaseConst.setDownPackage(carModel + "_" + carYear.getCarYear(),
					carPicUrl);
		}
		intent.putExtra("type", "disclaimer_car");
		dialog_year.dismiss();
		startActivity(intent);
	}

	private void isLoading() {
		startActivity(new Intent(this, DownLoadManagerActivity.class));
	}

	public void unzip(Context context, final String packageName,
			final String packageVersion) {
		// The handler is built for each call and receives the result of unzipFile; success stores
		// the package name and version as the current package in the cache.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PackageManager.ZIP_SUCCESS) {
					LogUtil.Log(R.string.log_zip_success);
					mCache.putShare("current_package", packageName);
					mCache.putShare("current_package_verison", packageVersion);
					// After a 500 ms pause this thread decodes the package XML, sets the menu
					// state, opens MainActivity and closes the loading dialog and this screen.
					Thread mtThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(500);
								PackageManager pm = PackageManager
										.getInstance();
								pm.decodeXml(false, packageName);
								BaseConst.setNmcMenueState(true);
								startActivity(new Intent(ChooseCarActivity.this,
										MainActivity.class));
								dialog.dismissLoadingdlg();
								finish();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					mtThread.start();
				} else {
					LogUtil.Log(R.string.log_zip_failure);
					Toast.makeText(getApplicationContext(), "zip failure",
							Toast.LENGTH_LONG).show();
					dialog.dismissLoadingdlg();
				}
			}
		};
		UserHistory mHistory = new UserHistory();
		DownloadInfo downloadInfo = downloadManager
				.getSurePackage(packageName);
		mHistory.setPackageName(downloadInfo.getFileName());
		// File length is truncated to whole megabytes before the int cast, so a 5.9 MB file
		// records 5.
		mHistory.setSize((int)(downloadInfo.getFileLength()/(1024*1024)));
		// A history record is uploaded only when queryHistory finds no matching entry.
		if (CacheManager.getInstance().queryHistory(mHistory)==null) {
			UpdataManager um =new UpdataManager(context);
			um.uploadHistory(mHistory);
		}
		PackageManager pm = PackageManager.getInstance();
		LogUtil.Log(R.string.log_zip_start);
		// The archive is ROOT_PATH plus the package name plus ".zip" and is extracted into a
		// folder of the same name under ROOT_PATH.
		File file = new File(BaseConst.ROOT_PATH + packageName + ".zip");
		if (file.exists()) {
			dialog.showLoadingdlg(getResources()
					.getString(R.string.zip_loading));
			pm.unzipFile(BaseConst.ROOT_PATH + packageName + ".zip",
					BaseConst.ROOT_PATH + packageName + "/", handler);
		} else {
			Toast.makeText(this, "文件不存在！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps packageState of the exact package name to myDownloadState and the button label: 1
	 * download, 2 downloading, 3 apply; any other value leaves both unchanged.
	 */
	private void setChooseText() {
		String packname;
		if (isIncludeVideo) {
			packname = carModel + "_" + carYear.getCarYear() + "_v";
		} else {
			packname = carModel + "_" + carYear.getCarYear();
		}
		switch (downloadManager.packageState(packname)) {
		case 1:
			myDownloadState = 1;
			myChoose.setText(getResources().getText(R.string.download));
			break;
		case 2:
			myDownloadState = 2;
			myChoose.setText(getResources().getText(R.string.down_loading));
			break;
		case 3:
			myDownloadState = 3;
			myChoose.setText(getResources().getText(R.string.apply));
			break;

		}
	}

	/**
	 * Replaces the year items with two variants, index 0 with video and index 1 without, and
	 * resets the wheel to 0 with isIncludeVideo set to match.
	 */
	private void setChooseType() {
		showChooseType = true;
		ArrayList<String> chooseType = new ArrayList<String>();
		chooseType.add(getResources().getString(R.string.choose_carhasvideo));
		chooseType
				.add(getResources().getString(R.string.choose_carnotvideo));
		downloadManager
				.getSurePackage(carModel + "_" + carYear.getCarYear());
		typeAdapter = new ChooseYearWheelAdapter(this, chooseType, null);
		wheel.setViewAdapter(typeAdapter, "");
		wheel.setCurrentItem(0);
		isIncludeVideo = true;
		setChooseText();
	}

	/**
	 * Requires a non-empty list, since item 0 sets the title, picture and icon URL; the tap
	 * handler only calls it when list_year has entries.
	 */
	private void setYear(List<CarYear> years) {
		ArrayList<String> myList = new ArrayList<String>();
		for (int i = 0; i < years.size(); i++) {
			myList.add(years.get(i).getCarYear());
		}
		tv_carName.setText(years.get(0).getCarModel());
		yearAdapter = new ChooseYearWheelAdapter(this, myList,
				list_downloadState);
		wheel.setViewAdapter(yearAdapter, "");
		list_carYear.clear();
		list_carYear.addAll(myList);
		wheel.setCurrentItem(0);
		mbitmapUtils.display(dialog_year_img, years.get(0).getPicUrl());
		// The wheel was just set to item 0, so the first year is the initial selection.
		carYear = years.get(wheel.getCurrentItem());
		carPicUrl = years.get(0).getDownHistoryIconUrl();

		wheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// In variant mode index 0 means with video; in year mode the picked year replaces
				// carYear and its picture and icon URL.
				if (showChooseType) {
					int currentItem = wheel.getCurrentItem();
					if (currentItem == 0) {
						isIncludeVideo = true;
					} else {
						isIncludeVideo = false;
					}
					setChooseText();
				} else {
					// Indexes list_year, which is the same list passed to setYear from the tap
					// handler.
					CarYear mCarYear = list_year.get(wheel.getCurrentItem());
					mbitmapUtils.display(dialog_year_img, mCarYear.getPicUrl());
					carPicUrl = mCarYear.getDownHistoryIconUrl();
					carYear = mCarYear;
				}
			}
		});
		wheel.addClickingListener(new OnWheelClickedListener() {

			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Scrolls to the tapped item with animation; the selection is then applied by the
				// scroll-finished listener.
				wheel.setCurrentItem(itemIndex, true);
			}
		});

		wheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

			}
		});
	}

	private void showData() {
		// Cached cars have their years attached by querying CarYear by each car's model.
		list_car = CacheManager.getInstance().queryList(Car.class);
		LogUtil.Log(getString(R.string.log_getcache_carlist, (list_car == null ? 0
				: list_car.size())));
		for (int i = 0; i < list_car.size(); i++) {
			List<CarYear> mlist = CacheManager.getInstance()
					.queryByCarModel(list_car.get(i).getCarModel());
			list_car.get(i).setCarYearList(mlist);
		}
		// An empty cache shows the reload panel instead of the list.
		if (list_car.size() > 0) {
			setData();
			rl_load.setVisibility(View.GONE);
		} else {
			rl_load.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the list adapter with the tap callback and starts its auto scroll from the initial
	 * position.
	 */
	private void setData() {

		if (list_car != null && list_car.size() > 0) {
			rl_load.setVisibility(View.GONE);
		}
		adapter = new ChooseCarAdapter(list_car, this, listview);
		adapter.setonMyItemClick(new ChooseCarAdapter.onMyItemClick() {

			@Override
			public void onMyItemClick(int position) {
				// The auto scroll stops while the year dialog is open; the dialog's dismiss
				// listener restarts it.
				adapter.stopScroll();
				carModel = list_car.get(position).getCarModel();
				list_year = list_car.get(position).getCarYearList();
				// A car with no years opens no dialog.
				if (list_year != null && list_year.size() > 0) {
					// States are looked up with the name without the "_v" suffix, one per year,
					// before setYear hands the list to the year adapter.
					list_downloadState.clear();
					for (int i = 0; i < list_year.size(); i++) {
						list_downloadState
								.add(downloadManager
										.getlikePackageState(carModel
												+ "_"
												+ list_year.get(i)
														.getCarYear()));
					}
					setYear(list_year);
					if (!dialog_year.isShowing()) {
						dialog_year.show();
					}
					choose_year_mask.setVisibility(View.VISIBLE);
				}
			}
		});
		listview.setAdapter(adapter);
		adapter.setInitPosition();
		adapter.startScroll();

	}

	private void loadTestData() {
		String result = "{\"respCode\":\"000000\",\"memo\":\"成功\",\"carList\":[{\"id\":1,\"carModel\":\"帕萨特\",\"carModelPicUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlc1xOTUNcSU1BR0VcODQyMjgxNDMwMzk1OTU4My5qcGc=\",\"carYearList\":[{\"carYear\":\"2014款\",\"picUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlXE5NQ1xJTUFHRVwzMjgwOTczNzcxMzUwNTExOC5wbmc=\"},{\"carYear\":\"2015款\",\"picUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlXE5NQ1xJTUFHRVwzMjgwOTczNzcxMzUwNTExOC5wbmc=\"},{\"carYear\":\"2013款\",\"picUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlXE5NQ1xJTUFHRVwzMjgwOTczNzcxMzUwNTExOC5wbmc=\"},{\"carYear\":\"2012款\",\"picUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlXE5NQ1xJTUFHRVwzMjgwOTczNzcxMzUwNTExOC5wbmc=\"},{\"carYear\":\"2011款\",\"picUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlXE5NQ1xJTUFHRVwzMjgwOTczNzcxMzUwNTExOC5wbmc=\"}]},{\"id\":3,\"carModel\":\"桑塔纳3000\",\"carModelPicUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlc1xOTUNcSU1BR0VcNTQzMjk1MDM4MTEwNzQxMi5qcGc=\",\"carYearList\":[]},{\"id\":4,\"carModel\":\"朗逸\",\"carModelPicUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlc1xOTUNcSU1BR0VcNTk5NTkyNTg5NjM4MzYwOS5qcGc=\",\"carYearList\":[{\"carYear\":\"2015款\",\"picUrl\":\"http://203.0.113.8:8080/cms-file/file/download/ZTovd2xzL3Jlc291cmNlXE5NQ1xJTUFHRVwzMjgwOTczNzcxMzUwNTExOC5wbmc=\"}]}]}";
		List<Car> mlist_car = JsonUtil.getJsonList(result, "carList",
				Car.class);
		compareList(mlist_car);
	}

	/**
	 * Runs only when checkNetworkState reports a connection; the reload button calls it again.
	 */
	private void requestData() {
		InteractionManager im = InteractionManager.getInstance();
		if (im.checkNetworkState(getApplicationContext())) {
			String url = "http://203.0.113.5:8201/cms-web/api/car/list";
			im.request(url, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					if (!TextUtils.isEmpty(result)) {
						String respCode = JsonUtil.getRespCode(result);
						// Only respCode "000000" counts as success; any other code is logged and
						// its memo is shown as a toast.
						if (!TextUtils.isEmpty(respCode) && respCode.equals("000000")) {
								List<Car> list_tmp = JsonUtil.getJsonList(
										result, "carList", Car.class);
								for (int i = 0; i < list_tmp.size(); i++) {
									List<CarYear> mlist = list_tmp.get(i)
											.getCarYearList();
									// Each year is stamped with its car's model, which setYear
									// later shows as the dialog title.
									for (int j = 0; j < mlist.size(); j++) {
										mlist.get(j).setCarModel(
												list_tmp.get(i).getCarModel());
									}
									list_tmp.get(i).setCarYearList(mlist);
								}
								compareList(list_tmp);
						} else {
								LogUtil.Log(getString(R.string.log_carlist_error,
										result));
								Toast.makeText(ChooseCarActivity.this,
										JsonUtil.getMemo(result),
										Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtil.Log(getString(R.string.log_carlist_error,msg));
				}
			});

			LogUtil.Log(R.string.log_request_carlist);
		}
	}

	/**
	 * An empty or null new list leaves the cache and screen as they are. With equal non-zero sizes
	 * the cache is rewritten only when some new car is not contained in the current list (by
	 * Car.equals); a different size or an empty current list always rewrites it. For example, 3
	 * cached and 3 equal new cars change nothing, while 3 cached and 4 new cars rewrite.
	 */
	private void compareList(List<Car> newlist) {
		CacheManager cm = CacheManager.getInstance();
		int size_old = 0;
		int size_new = 0;
		if (list_car != null) {
			size_old = list_car.size();
		}
		if (newlist != null) {
			size_new = newlist.size();
		}
		if (size_new == 0) {
			return;
		}
		if (size_old != 0&&(size_new == size_old)) {
			for (Car newcar : newlist) {
				if (!list_car.contains(newcar)) {
					// Both tables are cleared before saving the cars and then each car's years;
					// the loop breaks after the first rewrite so it happens once.
					cm.deleteAll(Car.class);
					cm.deleteAll(CarYear.class);
					cm.saveList(newlist);
					for (int i = 0; i < size_new; i++) {
						cm.saveList(newlist.get(i).getCarYearList());
					}
					LogUtil.Log(getString(R.string.log_save_carlist,newlist.size()));
					copyList(newlist);
					// The adapter exists only after a non-empty list was shown, so a first list
					// from the server creates it here.
					if (adapter == null) {
						setData();
					} else {
						rl_load.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
		} else {
			cm.deleteAll(Car.class);
			cm.deleteAll(CarYear.class);
			cm.saveList(newlist);
			for (int i = 0; i < size_new; i++) {
				cm.saveList(newlist.get(i).getCarYearList());
			}
			LogUtil.Log(getString(R.string.log_save_carlist,newlist.size()));
			copyList(newlist);
			if (adapter == null) {
				setData();
			} else {
				rl_load.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Refills list_car in place rather than assigning a new list, so the list object handed to
	 * ChooseCarAdapter in setData is the one that changes.
	 */
	private void copyList(List<Car> list) {
		list_car.clear();
		for (Car car : list) {
			list_car.add(car);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	/**
	 * Acts only once a year wheel has been built; any state other than 2 or 3 is ignored.
	 */
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (yearAdapter != null) {
				// The extra is read under the key "downloadSate" as written; a missing extra
				// counts as 2, which only refreshes the button.
				int downloadState = intent.getIntExtra("downloadSate", 2);
				if (downloadState == 2) {
					setChooseText();
				}
				if (downloadState == 3) {
					setChooseText();
					if (list_year != null && list_year.size() > 0) {
						list_downloadState.clear();
						// On completion the per-year states are recomputed, as on opening, with
						// getlikePackageState and pushed into the year adapter so its items refresh.
						for (int i = 0; i < list_year.size(); i++) {
							list_downloadState.add(downloadManager
									.getlikePackageState(carModel + "_"
											+ list_year.get(i).getCarYear()));
						}
					}
					// The adapter is given the recomputed list and told to refresh its items.
					yearAdapter.list_isDownload = list_downloadState;
					yearAdapter.notifyDataChangedEvent();
				}
			}

		}

	}
}
