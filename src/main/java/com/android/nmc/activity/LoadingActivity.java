/*
 * Shows a full-screen splash image, then decides which screen comes next. It refills an empty
 * province cache and refreshes user data when a userId is stored. A first launch clears the nmc
 * folder and opens GuideActivity. Otherwise, with a network and a stored current_package,
 * checkApkVersion runs first and then hands off to checkPackageVersion, and both fall through to
 * loadInfo on empty bodies, error codes, failures or a declined optional prompt. Without those
 * conditions loadInfo runs directly and opens MainActivity or ChooseCarActivity.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.manager.UpdataManager;
import com.android.model.Province;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.DialogImpl;
import com.android.nmc.view.MyDialog;
import com.android.nmc.view.RegistDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 加载首页Activity
 */
public class LoadingActivity extends Activity {
	private CacheManager cache;
	private InteractionManager im; 
	/**
	 * Package key read from the current_package preference; null, empty and the literal string
	 * "null" all count as no package in onCreate.
	 */
	private String currentPackage;
	/**
	 * Version name of this app sent to the app version check; it stays null if the package lookup
	 * throws.
	 */
	private String currentVersion;
	private RegistDialog suredialog;
	private MyDialog myDialog;
	/**
	 * Defaults to 0 when nothing is stored; only a value above 0 triggers the user data refresh.
	 */
	private int userId;
	private ArrayList<Province> province_list;

	/**
	 * Created only on the non-first-launch path; any message, whatever its what value or delay,
	 * runs loadInfo.
	 */
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView view=new ImageView(this);
		view.setImageResource(R.drawable.loading);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		setContentView(view);
		
		myDialog=new MyDialog(LoadingActivity.this);
		try {
			currentVersion=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		suredialog = new RegistDialog(this);
		im = InteractionManager.getInstance();
		cache = CacheManager.getInstance();
		currentPackage = cache.getShare("current_package", null);
		userId = cache.getShare("userId", 0);
		
		//查询省份列表
		province_list = (ArrayList<Province>) cache.queryList(Province.class);
		// An empty cached list starts a background request that refills the cache; startup does
		// not wait for it.
		if (province_list.size()<1) {
			requestData();
		} 
		
		//如果用户已登录 查询用户历史记录
		if (userId >0) {
			// Runs only for a stored user; these requests are started and not awaited.
			UpdataManager mUpdata = new UpdataManager(getApplicationContext());
			mUpdata.requestMsg();
			mUpdata.downHistory(null);
		}
		
		//判断是否第一次登录
		boolean firstLogin = cache.getShare("fistlogin", false);
		// The flag defaults to false, so a missing preference counts as a first launch: the nmc
		// folder is deleted, the guide opens and no version checks run.
		if (!firstLogin) { // 第一次进入 导航页
			cache.deleteFile(new File(BaseConst.SD_PATH +"/nmc"));
			
			startActivity(new Intent(LoadingActivity.this, GuideActivity.class));
			finish();
			
		} else { 
			
			//更新底图
			handler = new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
					loadInfo(); 
			    }
			}; 
			// Both version checks need a network and a usable package key; otherwise the package
			// data is loaded at once.
			if (im.checkNetworkState(getApplicationContext())&&!TextUtils.isEmpty(currentPackage)&&!"null".equals(currentPackage)) {
				UpdataManager um = new UpdataManager(getApplicationContext());
				// The image request is not awaited; checkApkVersion then drives the rest of
				// startup through its callbacks.
				um.requestImage();
				checkApkVersion();
			} else {
				loadInfo(); //直接初始化封装的数据
			}			
		}
	}

	
	/**
	 * 初始化分析数据
	 */
	private void loadInfo(){
		// decodeXml runs on a worker thread, off the main thread, and the next screen is started
		// from that thread.
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				com.android.manager.PackageManager pm = com.android.manager.PackageManager.getInstance();
				// An existing package is decoded and MainActivity opens; otherwise the default
				// package is decoded with (true, null) and the user must choose a car.
				if (com.android.manager.PackageManager.getInstance().isPackExist(currentPackage)) {
					pm.decodeXml(false,currentPackage);
					startActivity(new Intent(LoadingActivity.this, MainActivity.class));
				} else { // 封装的数据没有当前车型
					pm.decodeXml(true, null); //默认车型
					startActivity(new Intent(LoadingActivity.this, ChooseCarActivity.class));
								
				}
				// Finishing removes the splash screen from the back stack once the next screen is
				// launched.
				finish();
			}
		});
		mThread.start();
	}
	
	
	/**
	 * 请求省份列表
	 */
	private void requestData() {
		InteractionManager im = InteractionManager.getInstance();
		// Without a network nothing is requested, so the province cache stays empty until a later
		// launch.
		if (im.checkNetworkState(getApplicationContext())) {
			im.request("http://203.0.113.5:8201/cms-web/api/base/prov/list",new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
						// An empty body or a failure leaves the cache untouched; on data the old
						// rows are deleted before saving so entries are not duplicated.
						if (TextUtils.isEmpty(result)) {
						} else {
							List<Province> mlist = JsonUtil.getJsonList(result, "provinceList", Province.class);
							
							cache.deleteAll(Province.class);
							cache.saveList(mlist);
						}
				}
				@Override
				public void onFailure(HttpException error, String message) {
				}
			});
		}
	}
	
	/** 设备登录 发送登录信息（用户名，密码）到服务器 */
	private void userLogin() {
		// Credentials come from the username and pasword preferences; an empty or non-"000000"
		// response code is only logged.
		String userName = cache.getShare("username", null);
		String userPassWord = cache.getShare("pasword", null);
		JSONObject json = new JSONObject();
		try {
			json.put("userName", userName);
			json.put("password", userPassWord);
			im.request("http://203.0.113.5:8201/cms-web/api/cms/user/login", json,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String result = response.result;
							String respCode = JsonUtil.getRespCode(result);
							if (TextUtils.isEmpty(respCode) || !respCode.equals("000000")) {
								LogUtil.Log(getString(R.string.log_login_error,respCode));
							}
						}
						@Override
						public void onFailure(HttpException arg0, String arg1) {
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/*
	 * 检查车型包版本信息
	 */
	private void checkPackageVersion() {
		// The key is split on underscores, e.g. "A_2015" gives carModel "A" and carYear "2015"; a
		// key without an underscore yields one part and skips the request.
		String[] mstr = currentPackage.split("_");
		String mVersion = cache.getShare("current_package_verison", null);
		JSONObject mObject = new JSONObject();
		try {
			if (mstr.length >= 2) {
				mObject.put("carModel", mstr[0]);
				mObject.put("carYear", mstr[1]);
				// With org.json, putting null removes the key, so a missing or "null" stored
				// version leaves currentVersion out of the request.
				if (TextUtils.isEmpty(mVersion) || "null".equals(mVersion)) {
					mObject.put("currentVersion", null);
				} else {
					mObject.put("currentVersion", mVersion);
				}
				
				im.request("http://203.0.113.5:8201/cms-web/api/car/resource/offline/version/check", mObject, new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								if (TextUtils.isEmpty(result)) {
									loadInfo();
								} else {
									String respCode = JsonUtil.getRespCode(result);
									if (!TextUtils.isEmpty(respCode) && respCode.equals("000000")) {
										// Only a true isNewVersion asks the user; an empty body,
										// an error code or a failure falls back to loadInfo so
										// startup continues.
										boolean isNewVersion = JsonUtil.getJsonBoolean("isNewVersion", result);
										if (!isNewVersion) {
											loadInfo();
										} else {
											// Confirming leaves for the download screen;
											// cancelling closes the dialog and posts to handler,
											// which runs loadInfo.
											suredialog.showSuredlg("车型包有新版本！", new DialogImpl() {
												@Override
												public boolean determine(Object obj) {
													downNewZip();
													return true;
												}
												@Override
												public boolean cancel(Object obj) {
													suredialog.closeSureDlg();
													handler.sendEmptyMessage(1);
													return false;
												}}, "下载", "取消");
										}
									} else {
										LogUtil.Log(getString(R.string.log_carlist_error,respCode));
										loadInfo();
									}
								}
							}
							@Override
							public void onFailure(HttpException error, String message) {
								loadInfo();
							}
				});
			} else {
				// With no underscore in the key, the package data loads through handler after a
				// 1.5 second delay.
				handler.sendEmptyMessageDelayed(0, 1500);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** 展示设备已有车型信息，下载车型包 点击下载车型包跳转到车型下载列表 */
	private void downNewZip() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), DownLoadManagerActivity.class);
		// The current package key travels as packageName; finishing here means loadInfo never runs
		// on this path.
		intent.putExtra("packageName", currentPackage);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 检查安装包更新
	 */
	private void checkApkVersion() {
		JSONObject json = new JSONObject();
		try {
			json.put("appId", "nmc");
			// The running version is saved as MYVERSION before the request, and any non-empty
			// response saves newVersion as MYNEWVERSION, even if it carries an error code.
			cache.putShare("MYVERSION", currentVersion);
			json.put("currentVersion", currentVersion);
			json.put("platformType", 0);
			InteractionManager.getInstance().request("http://203.0.113.5:8201/cms-web/api/app/version/check",json, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException arg0,String arg1) {
								checkPackageVersion();
							}			
							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								if (TextUtils.isEmpty(result)) {
									checkPackageVersion();
								} else {
									final String newVersion = JsonUtil.getJsonString("newVersion", result);
									cache.putShare("MYNEWVERSION", newVersion);
									String respCode = JsonUtil.getRespCode(result);							
									if (!TextUtils.isEmpty(respCode) && respCode.equals("000000")) {
										boolean isNewVersion = JsonUtil.getJsonBoolean("isNewVersion", result);
										// A new version resets downapk to false and offers the
										// update; with forceUpdate set, declining closes the
										// activity instead of going on to the package check.
										if (isNewVersion) {
											cache.putShare("downapk", false);
											final String appDownUrl = JsonUtil.getJsonString("downloadUrl", result);
											final boolean isForceUpdate = JsonUtil.getJsonBoolean("forceUpdate", result);
											suredialog.showSuredlg("有新版本，是否更新？",new DialogImpl() {
												@Override
												public boolean determine(Object obj) {
													downNewApk(appDownUrl, newVersion);
													return true;
												}
												@Override
												public boolean cancel(Object obj) {
													if (isForceUpdate) {
														finish();
													} else {
														checkPackageVersion();
													}
													return false;
												}},"更新", "取消");
										} else {
											checkPackageVersion();
										}
									} else {
										LogUtil.Log(getString(R.string.log_checkapp_error,respCode));
										checkPackageVersion();
									}
								}
							}
						});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * 下载新版本的NMC
	 */
	private void downNewApk(String appDownUrl,final String version) {
		HttpUtils http = new HttpUtils(); 
		
		// The file name embeds the reported version, e.g. version 2.1 is saved as nmc_2.1.apk
		// under BaseConst.ROOT_PATH.
		final String savePath = BaseConst.ROOT_PATH+"nmc_"+version+".apk";
		myDialog.showLoadingdlg("正在下载");
		http.download(appDownUrl,savePath,true, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current,boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// Progress uses whole megabytes, truncated: current 2,500,000 of total 10,000,000
				// becomes 2/10 and shows as 20.00%.
				int mCurrent = (int) (current/1000000);
				int mTotal = (int) (total/1000000);
				DecimalFormat df = new DecimalFormat("###.00");
				myDialog.updataLoadingdlg("正在下载：" + df.format(((double)mCurrent/mTotal)*100) +"%");
			}

			@Override
			public void onSuccess(ResponseInfo<File> response) {
				myDialog.dismissLoadingdlg();
				// The file is installed only if hasSameSigner accepts it; the activity finishes in
				// every outcome.
				if (hasSameSigner(savePath)) {
					installApk(savePath);
				} else {
					Toast.makeText(getApplicationContext(), "版本更新失败！", Toast.LENGTH_LONG).show();
				}
				finish();
			}

			@Override
			public void onFailure(HttpException error, String message) {
				myDialog.dismissLoadingdlg();
				Toast.makeText(getApplicationContext(), "版本更新失败！", Toast.LENGTH_LONG).show();
				finish();
			} 
		});
	}
	
	/**
	 * 下载的安装包与当前应用包名一致且签名相同
	 */
	private boolean hasSameSigner(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			// Reads package name and signatures from the archive without installing it; an
			// unparsable archive, no signatures or a different package name gives false.
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so both
			// lists must match exactly.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 下载完成 安装新的版本
	 */
	private void installApk(String savePath) {
		File apkfile = new File(savePath);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		startActivity(i);
	}

}
