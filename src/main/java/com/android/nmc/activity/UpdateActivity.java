/*
 * Shows the installed version and asks the server whether a newer one exists. If a new package was
 * already saved it offers to install that; otherwise it can start UpdataAppService to fetch one.
 * initView reads the installed versionName, then either prompts to install the file named from
 * "MYNEWVERSION" or falls through to checkUpdate. The shared preferences "downapk", "MYNEWVERSION"
 * and "MYVERSION" carry this state between visits. mHandler switches the visibility of the hint
 * text and the download row by message code.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.InteractionManager;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.DialogImpl;
import com.android.nmc.view.RegistDialog;
import com.android.service.UpdataAppService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {

	private TextView tv_version;
	private TextView tv_newhini;
	private RelativeLayout rl_downApk;
	private RegistDialog dialog;
	private ProgressBar myBar;
	CacheManager cm;
	private String currentVersion = null;
	private String newVersion = null;
	/**
	 * Message 1 reveals tv_newhini, 2 shows the download row and 3 hides it; any other code is
	 * ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				tv_newhini.setVisibility(View.VISIBLE);
				break;
			case 2:
				rl_downApk.setVisibility(View.VISIBLE);
				break;
			case 3:
				rl_downApk.setVisibility(View.GONE);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		cm = CacheManager.getInstance();
		initView();
	}

	private void initView() {
		try {
			currentVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		dialog = new RegistDialog(UpdateActivity.this);
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_newhini = (TextView) findViewById(R.id.tv_newhini);
		rl_downApk = (RelativeLayout) findViewById(R.id.rl_downAPK);
		myBar = (ProgressBar) findViewById(R.id.progressb_downAPK);
		// The saved package is offered only when the "downapk" flag is set and the stored new
		// version differs from the installed one. Otherwise, or when the file is no longer on
		// disk, the server is asked again.
		Boolean apkDownloaded = cm.getShare("downapk", false);
		if (apkDownloaded && !currentVersion.equals(cm.getShare("MYNEWVERSION", null))) {
			// The name is ROOT_PATH + "nmc_" + version + ".apk", so version 2.1 gives
			// "nmc_2.1.apk" under ROOT_PATH; downNewApk builds the same name.
			final String savePath = BaseConst.ROOT_PATH + "nmc_"
					+ cm.getShare("MYNEWVERSION", null) + ".apk";
			File mFile = new File(savePath);
			if (mFile.exists()) {
				dialog.showSuredlg("是否立即更新？", new DialogImpl() {
					public boolean determine(Object obj) {
						installApk(savePath);
						return true;
					}

					public boolean cancel(Object obj) {
						return false;
					}
				}, "确定", "取消");
			} else {
				checkUpdate();
			}
		} else {
			checkUpdate();
		}

	}

	/**
	 * Sends appId, the installed version and platformType 0 as JSON. Before the request goes out,
	 * the version is also shown in tv_version and saved as "MYVERSION".
	 */
	private void checkUpdate() {
		JSONObject json = new JSONObject();
		try {
			json.put("appId", "nmc");
			tv_version.setText(currentVersion);
			cm.putShare("MYVERSION", currentVersion);
			json.put("currentVersion", currentVersion);
			json.put("platformType", 0);

			InteractionManager.getInstance().request(
					"http://203.0.113.5:8201/cms-web/api/app/version/check", json,
					new RequestCallBack<String>() {

						// A failed request changes nothing on screen or in storage.
						@Override
						public void onFailure(HttpException error, String msg) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String result = response.result;
							if (!TextUtils.isEmpty(result)) {
								// newVersion is saved before the response code is checked, so any
								// non-empty reply replaces "MYNEWVERSION".
								newVersion = JsonUtil.getJsonString("newVersion", result);
								cm.putShare("MYNEWVERSION", newVersion);
								String respCode = JsonUtil.getRespCode(result);
								if (!TextUtils.isEmpty(respCode)
										&& respCode.equals("000000")) {
									boolean isNewVersion = JsonUtil.getJsonBoolean("isNewVersion", result);
									// When isNewVersion is false, only message 1 is sent, which
									// reveals tv_newhini.
									if (isNewVersion) {
										// With the flag cleared, initView will not offer a
										// previously saved package on the next visit.
										cm.putShare("downapk", false);
										final String appDownUrl = JsonUtil
												.getJsonString("downloadUrl",
														result);
										dialog.showSuredlg("您是否需要更新？",
												new DialogImpl() {
													public boolean determine(
															Object obj) {
														// Accepting hands the download URL and the new
														// version to UpdataAppService, then closes this
														// screen.
														Intent intent = new Intent();
														intent.putExtra(
																"appurl",
																appDownUrl);
														intent.putExtra("appversion", newVersion);
														intent.setClass(UpdateActivity.this, UpdataAppService.class);
														startService(intent);
														finish();
														return true;
													}

													public boolean cancel(
															Object obj) {
														return false;
													}
												}, "确定", "取消");
									} else {
										// 通知mHandler
										mHandler.sendEmptyMessage(1);
									}
								} else {
									// Any response code other than "000000", including a missing
									// one, is only logged.
									LogUtil.Log(getString(
											R.string.log_checkapp_error,
											respCode));
								}
							}
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes any file already at the target path before downloading. On success it hides the
	 * download row via message 3 and then launches the installer on the same path.
	 */
	private void downNewApk(final String appDownUrl, final String version) {
		HttpUtils http = new HttpUtils();
		final String savePath = BaseConst.ROOT_PATH + "nmc_" + version + ".apk";
		File mFile = new File(savePath);
		if (mFile.exists()) {
			mFile.delete();
		}
		http.download(appDownUrl, savePath, true, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				myBar.setMax((int) total / 1000000);
				myBar.setProgress((int) current / 1000000);
			}

			@Override
			public void onSuccess(ResponseInfo<File> arg0) {
				// 通知mHandler
				mHandler.sendEmptyMessage(3);
				installApk(savePath);
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(UpdateActivity.this.getApplicationContext(),
						"下载失败！", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 安装
	 */
	private void installApk(String savePath) {
		File apkfile = new File(savePath);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
}
