/*
 * Lists the user's package history and acts on a tapped row according to that package's download
 * state. setupView loads the rows from CacheManager and falls back to UpdataManager's server fetch
 * when there are none. The click listener checks DownloadManager's record for the row's package
 * and then offers a download dialog, reports a busy or in-progress state, or unzips the downloaded
 * archive through PackageManager. A successful unzip stores the package as current and hands over
 * to MainActivity.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.DownloadManager;
import com.android.manager.PackageManager;
import com.android.manager.UpdataManager;
import com.android.model.DownloadInfo;
import com.android.model.UserHistory;
import com.android.nmc.R;
import com.android.nmc.adapter.HistoryAdpater;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.MyDialog;
import com.android.service.DownloadService;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.util.List;

//用户历史记录
public class UserHistoryActivity extends Activity{
	CacheManager cm;
	HistoryAdpater mAdpater;
	MyDialog mDialog;
	UpdataManager um;
	/**
	 * dm looks up a package's download record, while downloadManager, obtained from
	 * DownloadService, is only asked for the unzip state.
	 */
	DownloadManager dm;
	private BtnMusicUtils btnMusic;
	private ListView myListView;
	private List<UserHistory> listHistories;
	private DownloadManager downloadManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_history);
		cm = CacheManager.getInstance();
		um = new UpdataManager(getApplicationContext());
		dm = new DownloadManager(getApplicationContext());
		mDialog = new MyDialog(this);
		btnMusic = new BtnMusicUtils(this);
		downloadManager = DownloadService.getDownloadManager(getApplicationContext());
		setupView();
	
	}
	/**
	 * Shows the user's download history from the local cache. An empty or missing cache triggers a
	 * server fetch whose rows are added to the shown list when they arrive; clicks read that same
	 * list by position.
	 */
	private void setupView() {
	     myListView = (ListView) findViewById(R.id.history_list);

		listHistories = cm.queryList(UserHistory.class);//数据库中查询存放下载信息的记录
		if (listHistories==null || listHistories.size()==0) {
			// The Handler is built on the UI thread, so handleMessage runs on that looper after
			// setupView has returned, and by then mAdpater has been assigned below. The rows are
			// then re-read from the cache and appended to the same list the adapter shows.
			um.downHistory(new Handler() {

				@Override
				public void handleMessage(Message msg) {
					listHistories.addAll(cm.queryList(UserHistory.class));
					mAdpater.notifyDataSetChanged();
				}
			});//同服务器端交互，获取下载信息
		}
		mAdpater = new HistoryAdpater(getApplicationContext(), listHistories);

		myListView.setAdapter(mAdpater);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				btnMusic.playMusic();//播放音效
				// position indexes listHistories directly because the adapter was built on that
				// same list object.
				UserHistory mHistory = listHistories.get(position);
				//根据数据库查看存放下载信息的记录，查看当前历史记录中的车型包是否已经下载安装
				final DownloadInfo mInfo = dm.getSurePackage(mHistory.getPackageName());
				final String packageName = mHistory.getPackageName();
				// A package counts as not downloaded when there is no record or the record's file
				// name differs from the package name, and only then is the download dialog shown.
				if (mInfo==null || !packageName.equals(mInfo.getFileName())) {
					//未下载，那么弹出dialog显示车型简介和下载信息，点击确定下载车型包
					mDialog.showDownDlg(mHistory.getPackageName(),mHistory.getPicUrl());
				}else if (downloadManager.getUnzipState()==3) {
					// An unzip state of 3 is tested before the download state, so in that case a
					// tap only shows this notice and starts no unzip.
					Toast.makeText(getApplicationContext(), "正在应用中...", Toast.LENGTH_SHORT).show();
				}else if (mInfo.getState()==HttpHandler.State.SUCCESS){
					//已下载，未安装，点击安装
			
					Handler handler = new Handler()
					{

						@Override
						public void handleMessage(Message msg)
						{
							// 1 表示解压成功，其余均视为失败
							if (msg.what == 1)
							{
								LogUtil.Log(R.string.log_zip_success);
								// The current package and version are stored and its category.xml
								// parsed before MainActivity starts so it opens the newly unzipped
								// package. finish() drops this screen from the back stack.
								cm.putShare("current_package", packageName);
								cm.putShare("current_package_verison", mInfo.getFileVersion());
								PackageManager.getInstance().decodeXml(false, packageName);
								BaseConst.setNmcMenueState(true);
								Intent mintent = new Intent(UserHistoryActivity.this,
										MainActivity.class);
								startActivity(mintent);
								finish();
							} else
							{
								// On failure the loading dialog is closed here and the screen
								// stays open.
								LogUtil.Log(R.string.log_zip_failure);
								Toast.makeText(getApplicationContext(), "zip failure", Toast.LENGTH_LONG).show();
								mDialog.dismissLoadingdlg();
							}
						}
					};

					PackageManager pm = PackageManager.getInstance();
					// The archive is expected at BaseConst.ROOT_PATH followed directly by the
					// package name and ".zip", and it is extracted into a folder of the same name:
					// a package named pkg means ROOT_PATH + "pkg.zip" into ROOT_PATH + "pkg/".
					File filedir = new File(BaseConst.ROOT_PATH+packageName+".zip");
					if (filedir.exists()) {
						mDialog.showLoadingdlg(getResources().getString(R.string.zip_loading));//弹出dialog等待
						pm.unzipFile(BaseConst.ROOT_PATH+packageName+".zip",BaseConst.ROOT_PATH+packageName+"/", handler);
					}else {
						// When the archive is missing no loading dialog has been shown, so there
						// is nothing to dismiss.
						Toast.makeText(getApplicationContext(), "文件不存在！", Toast.LENGTH_LONG).show();
					}
				}	else {
					// Any other download state, such as a download still running, ends here.
					Toast.makeText(getApplicationContext(), "车型包正在下载中", Toast.LENGTH_LONG).show();
				}

			}
		});
	}

}
