/*
 * Lists the offline resource-package downloads held by a DownloadManager. It starts new downloads
 * after a server version check and unzips a finished package to make it the current one. onCreate
 * either fetches the package named in BaseConst, reloads one passed in the intent, or only shows
 * the list. Every package cleanup reports to clearHandler, which starts the actual download only
 * when reload has set updataZip. DownloadListAdapter builds SlideView rows bound through
 * DownloadItemViewHolder, and DownloadRequestCallBack refreshes a row's holder on each download
 * event. After every list change the edit button must be re-enabled or disabled from the row
 * count.
 */
package com.android.nmc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.DownloadManager;
import com.android.manager.InteractionManager;
import com.android.manager.PackageManager;
import com.android.manager.UpdataManager;
import com.android.model.DownloadInfo;
import com.android.model.UserHistory;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.DialogImpl;
import com.android.nmc.view.MyDialog;
import com.android.nmc.view.RegistDialog;
import com.android.nmc.view.SlideView;
import com.android.service.DownloadService;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DownLoadManagerActivity extends Activity {

	@ViewInject(R.id.download_list)
	private ListView downloadList;
	private DownloadListAdapter downloadListAdapter;

	private Context mAppContext;
	private DownloadManager downloadManager;
	private MyZipReceiver myReceiver;
	private Button edit;
	/**
	 * When true, every row is kept slid open to show its delete control; the edit button flips it,
	 * and getView reads it for each row it builds.
	 */
	private boolean isEdit = false;
	private Handler handler;
	/**
	 * Screen density, used by the adapter to turn a 10 dp margin into pixels.
	 */
	private float density;
	/**
	 * Natural height of one item_download row, measured once in onCreate and used as the height of
	 * every row's layout params.
	 */
	private int height;
	MyDialog dialog;
	BitmapUtils mBitmapUtils;
	CacheManager mCache;
	/**
	 * Package that download() fetches; reload overwrites it and picUrl from the stored
	 * DownloadInfo.
	 */
	private String packageName;
	private String picUrl;
	/**
	 * Set only by reload and consumed once by clearHandler, so that finishing the cleanup chains
	 * into download(packageName).
	 */
	private boolean updataZip = false;
	private PackageManager pm;
	private UpdataManager um;
	private RegistDialog suredialog;
	private UserHistory mHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_load_manager);
		ViewUtils.inject(this);
		myReceiver = new MyZipReceiver(); // 广播注册
		IntentFilter intentfilter = new IntentFilter("com.downloadActivity");
		registerReceiver(myReceiver, intentfilter);
		// Inflates a throwaway row and measures it with UNSPECIFIED specs, so its preferred height
		// is known before the adapter exists.
		View view = getLayoutInflater().inflate(R.layout.item_download, null);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);	
		density = getResources().getDisplayMetrics().density;
		height = view.getMeasuredHeight();
		dialog = new MyDialog(this);
		suredialog = new RegistDialog(this);
		mAppContext = getApplicationContext();
		downloadManager = DownloadService.getDownloadManager(mAppContext);
		mBitmapUtils = new BitmapUtils(mAppContext);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.carmodle);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.carmodle);
		mCache = new CacheManager();
		pm = PackageManager.getInstance();
		packageName = BaseConst.getDownPackage();
		picUrl = BaseConst.getDownPic();
		um = new UpdataManager(this);
		// 翻页带上downpackage参数初始化
		Intent intent = this.getIntent();
		// The package stored in BaseConst takes priority; the intent extra is read only when that
		// value is empty.
		if (!TextUtils.isEmpty(packageName)) {
			download(packageName);
		} else {
			packageName = intent.getStringExtra("packageName");
			if (!TextUtils.isEmpty(packageName)) {	
				// When a stored entry exists it is deleted and fetched again through reload;
				// either way current_package is reset, so no package counts as applied.
				DownloadInfo mdownloadInfo = downloadManager.getSurePackage(packageName);
				if (mdownloadInfo != null) {
					reload(mdownloadInfo);
				}
				// 清除上次下载的记录
				mCache.putShare("current_package", "null");
			}
		}
		// Must run after the branches above: during reload the adapter is still null, so reload
		// skips the list refresh and init builds the list from the already updated manager.
		init();
	}

	// 重新下载
	private void reload(DownloadInfo mdownloadInfo) {
		try {
			picUrl = mdownloadInfo.getPicUrl();
			packageName = mdownloadInfo.getFileName();
			// Removes the entry before clearing files, so the list no longer shows the stale
			// package while cleanup runs.
			downloadManager.removeDownload(mdownloadInfo);
			// Null on the call from onCreate, because init has not built the adapter yet.
			if(downloadListAdapter != null){
				downloadListAdapter.notifyDataSetChanged();
				if (downloadListAdapter.getCount() > 0) {
					edit.setEnabled(true);					
				}else{
					edit.setText("编辑");
					edit.setEnabled(false);
				}
			}
			// clearHandler receives the cleanup result; because updataZip is set, that result then
			// triggers download(packageName).
			CacheManager.getInstance().clearPackage(clearHandler,mdownloadInfo.getFileName());	
			dialog.showLoadingdlg("清除资源包...");
			updataZip = true;
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void init() {
		downloadListAdapter = new DownloadListAdapter(mAppContext);
		downloadList.setAdapter(downloadListAdapter);
		edit = (Button) findViewById(R.id.download_edit);
		if (downloadListAdapter.getCount() > 0) {
			edit.setEnabled(true);
		}else{
			edit.setText("编辑");
			edit.setEnabled(false);
		}
		// Turns a horizontal swipe on a row into opening or closing its slide. The swipe must
		// start and end on the same row and move more than 10 px. For example, down at x=200 and
		// up at x=150 gives 50, so a closed row slides in. Returning false otherwise lets ordinary
		// taps reach the item click listener.
		downloadList.setOnTouchListener(new View.OnTouchListener() {
			float x, y, upx, upy;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					x = event.getX();
					y = event.getY();

				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					upx = event.getX();
					upy = event.getY();
					int position1 = ((ListView) v).pointToPosition((int) x,
							(int) y);
					int position2 = ((ListView) v).pointToPosition((int) upx,
							(int) upy);
					if (position1 == position2) {
						if (Math.abs(x - upx) > 10) {
							View view = ((ListView) v)
									.getChildAt(position1 - ((ListView) v).getFirstVisiblePosition());
							// A touch outside any row gives an invalid position and no child, so
							// the event is passed on.
							if (view == null) {
								return false;
							}
							if ((((SlideView) view).getState() == SlideView.STATE_CLOSE)
									&& (x - upx) > 10) {
								((SlideView) view).slideIn(true);
								return true;
							}
							if ((((SlideView) view).getState() == SlideView.STATE_OPEN)
									&& (x - upx) < -10) {
								((SlideView) view).slideOut(true);
								return true;
							}
							// A horizontal move that matches neither case is still consumed, so it
							// does not also count as a click.
							return true;
						}
					}
				}
				return false;
			}
		});
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is used directly as the manager's index, the same mapping the
				// adapter uses.
				DownloadInfo myDownloadInfo = downloadManager
						.getDownloadInfo(position);
				// Only finished downloads can be applied. An unzip state of 3, which zipState
				// shows as in progress, blocks a second unzip.
				if (myDownloadInfo.getState() == HttpHandler.State.SUCCESS) {
					if (downloadManager.getUnzipState() == 3) {
						Toast.makeText(getApplicationContext(), "正在应用中...",
								Toast.LENGTH_SHORT).show();
					} else {
						unzip(myDownloadInfo);
					}
				}
			}
		});
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the rows on screen have views; getView slides the others as they come in.
				for (int i = 0; i < downloadList.getChildCount(); i++) {
					View view = downloadList.getChildAt(i);
					if (!isEdit) {
						if (((SlideView) view).getState() == SlideView.STATE_CLOSE) {
							((SlideView) view).slideIn(true);
						}
						edit.setText("完成");
					} else {
						if (((SlideView) view).getState() == SlideView.STATE_OPEN) {
							((SlideView) view).slideOut(true);
						}
						edit.setText("编辑");
					}
				}
				// Flipped after the loop so every row is compared against the same previous mode.
				isEdit = !isEdit;
			}
		});
		Button law = (Button)findViewById(R.id.download_law);
		law.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DownLoadManagerActivity.this,DeclarationActivity.class));
			}
		});
	} 

	// 测试用下载
	public void test_download(String packageName,String downloadVersion) {
		try {
			// Clears the stored package so a later onCreate does not start this download again.
			BaseConst.setDownPackage(null, null);
			CacheManager.getInstance().clearPackage(clearHandler,packageName);
			// Saves to ROOT_PATH plus the name plus ".zip", the same path unzip later opens.
			downloadManager.addNewDownload("http://203.0.113.98:80/lamando.zip",
					packageName, downloadVersion, picUrl,
					BaseConst.ROOT_PATH + packageName +".zip", true, false, null);

		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Built with the activity's thread looper, so its messages are handled on that thread. Every
	 * clearPackage call in this class reports here, which closes the loading dialog.
	 */
	private Handler clearHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			dialog.dismissLoadingdlg();
			if(updataZip){
				updataZip = false;
				//清除临时文件，下载资源包
				download(packageName);
			}
		}	
	};

	// 下载新的资源包
	private void download(String packageName) {
		InteractionManager im = InteractionManager.getInstance();
		final JSONObject jsonObj = new JSONObject();
		// The name is split on underscores: the first part is the car model, the second the car
		// year, and exactly three parts request the video version. For example "A_2015_v" sends
		// isIncludeVideo true and "A_2015" sends false.
		String[] packageN = packageName.split("_");
		dialog.showLoadingdlg("正在获取信息...");
	    // Clears old files first; updataZip is false on this path, so clearHandler only closes the
	    // dialog.
	    CacheManager.getInstance().clearPackage(clearHandler,packageName);
		try {
			jsonObj.put("carModel", packageN[0]);
			jsonObj.put("carYear", packageN[1]);
		    // Kept in the field because the size is only known when the response arrives.
		    mHistory = new UserHistory();
			mHistory.setPackageName(packageName);
			if (packageN.length == 3) {
				jsonObj.put("isIncludeVideo", true);
			} else {
				jsonObj.put("isIncludeVideo", false);
			}
			im.request("http://203.0.113.5:8201/cms-web/api/car/resource/offline/version/check", jsonObj,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(DownLoadManagerActivity.this, "获取下载信息失败", Toast.LENGTH_SHORT)
							.show();
							dialog.dismissLoadingdlg();
							Log.e("downZip", "fail: " + msg);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							dialog.dismissLoadingdlg();
							String result = responseInfo.result;
							String downloadURL;
							String downloadVersion;
							try {
								String respCode = JsonUtil.getRespCode(result);
								// A missing response code, or any code other than the expected
								// one, shows the server memo and closes the activity without
								// downloading.
								if (TextUtils.isEmpty(respCode)|| !respCode.equals("000000")) {
									LogUtil.Log(getString(R.string.log_download_error,respCode));
									Toast.makeText(mAppContext,JsonUtil.getMemo(result),Toast.LENGTH_LONG).show();
									finish();
									return;
								}
								downloadURL = JsonUtil.getJsonString("downloadUrl", result);
								downloadVersion = JsonUtil.getJsonString("newVersion", result);
								// A successful response with no download URL also closes the
								// activity.
								if (!TextUtils.isEmpty(downloadURL)) {
									int fileSize = JsonUtil.getJsonInt("fileSize", result);
									// Integer division rounds down to whole megabytes; for example
									// 5,500,000 bytes gives 5371 and then 5.
									mHistory.setSize(fileSize / 1024 / 1024);
									um.uploadHistory(mHistory);
									// Clears the stored package once the download is queued, so
									// reopening the activity does not queue it again.
									BaseConst.setDownPackage(null, null);
									// Uses the picUrl field from BaseConst or reload, not anything
									// from the response.
									downloadManager.addNewDownload(downloadURL, packageName,downloadVersion,picUrl,BaseConst.ROOT_PATH+packageName+".zip", true,false,null);
									downloadListAdapter.notifyDataSetChanged();
									if (downloadListAdapter.getCount() > 0) {
										edit.setEnabled(true);
									}else{
										edit.setText("编辑");
										edit.setEnabled(false);
									}
								} else {
									finish();
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 解压操作
	private void unzip(final DownloadInfo mdownloadInfo) {
		// Captured for the handler, which runs after unzip returns.
		final String mPackageName = mdownloadInfo.getFileName();
		final String packageVersion = mdownloadInfo.getFileVersion();
		// A new handler is built for each unzip and replaces the field; pm.unzipFile reports to it
		// with ZIP_SUCCESS or another code.
		handler = new Handler() {

			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PackageManager.ZIP_SUCCESS) {
					LogUtil.Log(R.string.log_zip_success);
					ChooseCarActivity.instance.finish();
					// current_package marks the applied package; refresh and the delete dialog
					// compare row names against it.
					mCache.putShare("current_package", mPackageName);
					mCache.putShare("current_package_verison", packageVersion);
					BaseConst.setNmcMenueState(true);
					PackageManager pm = PackageManager.getInstance(); 
					pm.decodeXml(false,mPackageName);
					dialog.dismissLoadingdlg();
					startActivity(new Intent(DownLoadManagerActivity.this,MainActivity.class));
					// Finishes this activity 500 ms after starting MainActivity, from a separate
					// thread.
					Thread mtThread = new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(500);
								finish();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					mtThread.start();
				} else {			
					dialog.dismissLoadingdlg();
					// The retry button runs reload, which removes the entry, clears its files and
					// downloads it again.
					suredialog.showSuredlg("解压失败,请重新下载文件或取消重新尝试！",new DialogImpl() {
						@Override
						public boolean determine(Object obj) {
							reload(mdownloadInfo);
							return true;
						}

						@Override
						public boolean cancel(Object obj) {
							return false;
						}
					},"重新下载","取消");
				}
			}
		};	
		// A local record that shadows the field; its whole-megabyte size is uploaded only when no
		// history for the package exists yet.
		UserHistory mHistory = new UserHistory();
		mHistory.setPackageName(mdownloadInfo.getFileName());
		mHistory.setSize((int) (mdownloadInfo.getFileLength() /1024 / 1024));
		if(CacheManager.getInstance().queryHistory(mHistory) == null){
			UpdataManager um = new UpdataManager(getApplicationContext());
			um.uploadHistory(mHistory);
		}
		LogUtil.Log(R.string.log_zip_start);
		File file = new File(BaseConst.ROOT_PATH + mPackageName +".zip");
		// A missing zip still goes through the handler's failure branch, so the user is offered
		// the retry dialog.
		if(file.exists()){
			dialog.showLoadingdlg(getResources()
					.getString(R.string.zip_loading));
			pm.unzipFile(BaseConst.ROOT_PATH +mPackageName +".zip",
					BaseConst.ROOT_PATH + mPackageName + "/", handler);
		}else{
			Toast.makeText(this, "文件不存在！", Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(PackageManager.ZIP_FAILURE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Download states can change while the activity is hidden, so the list and edit button are
		// refreshed from the manager's current count.
		downloadListAdapter.notifyDataSetChanged();
		if (downloadListAdapter.getCount() > 0) {
			edit.setEnabled(true);
		}else{
			edit.setText("编辑");
			edit.setEnabled(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; the receiver must be unregistered exactly once.
		unregisterReceiver(myReceiver);
	}

	/**
	 * Keeps no data of its own: every count and item is read live from downloadManager by index.
	 */
	class DownloadListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private final Context mContext;
		private AbsListView.LayoutParams p;

		private DownloadListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// Rows are the exact width SlideView reports minus 10 dp; at density 2 that is 20 px
			// narrower. The height is the one measured in onCreate.
			p = new AbsListView.LayoutParams(SlideView.getExactlyWidth(mContext)-(int)(10 * density),height);
		}

		@Override
		public int getCount() {
			return downloadManager == null ? 0 : downloadManager
					.getDownloadInfoListCount();
		}

		@Override
		public Object getItem(int i) {
			return downloadManager.getDownloadInfo(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("ResourceAsColor") @Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			final DownloadInfo downloadInfo = downloadManager
					.getDownloadInfo(i);
			final DownloadItemViewHolder holder;
			
				// A new row wraps the inflated item in a SlideView and blocks focus for
				// descendants, so focusable children do not keep row clicks from reaching the
				// list. A recycled row keeps its holder and is rebound to this position's
				// DownloadInfo.
				if (view == null){
					SlideView slideView = new SlideView(mAppContext);
					View mview = mInflater.inflate(R.layout.item_download, null);				
					slideView.addMainView(mview);
					slideView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					view = slideView;				
					holder = new DownloadItemViewHolder(downloadInfo);
					ViewUtils.inject(holder, view);
					view.setTag(holder);
					holder.refresh();
				} else {
					holder = (DownloadItemViewHolder) view.getTag();
					holder.update(downloadInfo);
				}
				// Every row gets the manager's current unzip status text.
				zipState(downloadManager.getUnzipState(), view);
				mBitmapUtils.display(holder.download_img,
						downloadInfo.getPicUrl());
				// Only managed downloads have a handler. The DownloadRequestCallBack is attached
				// once as the base callback. The user tag is then re-pointed at this holder
				// through a weak reference, so progress events update whichever row now shows the
				// download without keeping the holder alive.
				HttpHandler<File> handler = downloadInfo.getHandler();
				if (handler != null) {
					RequestCallBack<File> callBack = handler
							.getRequestCallBack();
					if (callBack instanceof DownloadManager.ManagerCallBack) {
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
						if (managerCallBack.getBaseCallBack() == null) {
							managerCallBack
									.setBaseCallBack(new DownloadRequestCallBack());
						}
					}
					callBack.setUserTag(new WeakReference<DownloadItemViewHolder>(
							holder));
				}

				((SlideView) view)
						.setonSlideListener(new SlideView.onSlideListener() {
							@Override
							public void onslide(int state) {
								downloadInfo.setSlideState(state);
							}
						});

				((SlideView) view).setonDelListener(new SlideView.onDelListener() {
					@Override
					public void ondel() {
						suredialog.showSuredlg("是否确定删除？", new DialogImpl() {

							@Override
							public boolean determine(Object obj) {
								try {
									if(downloadInfo.getFileName().equals(mCache.getShare("current_package", null))){
										mCache.putShare("current_package", "null");
										mCache.putShare("current_package_verison", "null");
										pm.destroy();
									}
									downloadManager
											.removeDownload(downloadInfo);
									CacheManager.getInstance().clearPackage(clearHandler,downloadInfo.getFileName());	
									notifyDataSetChanged();
								} catch (DbException e) {
									e.printStackTrace();
								}
								return true;
							}
							@Override
							public boolean cancel(Object obj) {
								return false;
							}
						},"确定","取消");
					}
				});
				// Restores the saved slide state first; the edit mode then overrides it, keeping
				// all rows open while editing.
				int state = downloadInfo.getSlideState();
				((SlideView) view).slide(state);
				view.setLayoutParams(p); // 重新设置
				if (isEdit) {
					if (((SlideView) view).getState() == SlideView.STATE_CLOSE) {
						((SlideView) view).slideIn(true);
					}
				} else {
					if (((SlideView) view).getState() == SlideView.STATE_OPEN) {
						((SlideView) view).slideOut(true);
					}
				}				
			return view;
		}
	}

	/**
	 * Every download event only refreshes the row holder stored in the user tag, which getView
	 * sets.
	 */
	private class DownloadRequestCallBack extends RequestCallBack<File> {

		@SuppressWarnings("unchecked")
		private void refreshListItem() {
			// No tag is set until getView has bound a row to this download.
			if (userTag == null) {
				return;
			}
			WeakReference<DownloadItemViewHolder> tag = (WeakReference<DownloadItemViewHolder>) userTag;
			DownloadItemViewHolder holder = tag.get();
			// The holder may already be collected, and then the event is ignored.
			if (holder != null) {
				holder.refresh();
			}
		}

		@Override
		public void onStart() {
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			refreshListItem();
		}

		@Override
		public void onCancelled() {
			refreshListItem();
		}
	}

	public class DownloadItemViewHolder {
		@ViewInject(R.id.download_image)
		ImageView download_img;
		@ViewInject(R.id.download_filesize)
		TextView txt_fileSize;
		@ViewInject(R.id.download_stop_btn)
		ImageView stopBtn;
		@ViewInject(R.id.download_pb)
		ProgressBar progressBar;
		@ViewInject(R.id.download_state)
		TextView state;
		@ViewInject(R.id.download_label)
		TextView label;
		@ViewInject(R.id.download_tv_tip)
		TextView download_tv_tip;
		@ViewInject(R.id.download_relayout)
		RelativeLayout download_rel_label;
		private DownloadInfo downloadInfo;

		public DownloadItemViewHolder(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		/**
		 * Toggles the download: waiting, started or loading downloads are stopped; failed or
		 * cancelled ones resume with a fresh callback. Finished downloads are ignored.
		 */
		@OnClick(R.id.download_stop_btn)
		public void stop(View view) {
			HttpHandler.State state = downloadInfo.getState();
			switch (state) {
			case WAITING:
			case STARTED:
			case LOADING:
				try {
					downloadManager.stopDownload(downloadInfo);
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				break;
			case FAILURE:
			case CANCELLED:
				try {
					downloadManager.resumeDownload(
							downloadInfo, new DownloadRequestCallBack());
				} catch (DbException e) {
					LogUtils.e(e.getMessage(), e);
				}
				downloadListAdapter.notifyDataSetChanged();
				if (downloadListAdapter.getCount() > 0) {
					edit.setEnabled(true);
				} else {
					edit.setText("编辑");
					edit.setEnabled(false);
				}
				break;
			default:
				break;
			}

		}

		public void update(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			refresh();
		}

		public void refresh() {
			// File length in megabytes with two decimals; for example 3,670,016 bytes shows as
			// 3.50.
			Double mSize = downloadInfo.getFileLength() / 1024.00 / 1024.00;
			DecimalFormat df = new DecimalFormat("0.00");
			String packName = downloadInfo.getFileName();
			// The label shows the first two underscore parts. More than two parts is labelled as
			// the video version, the same rule download uses for isIncludeVideo.
			if(!TextUtils.isEmpty(packName)){
				String[] str = packName.split("_");
				label.setText((str[0])+"_"+(str[1]));
				download_rel_label.setVisibility(View.VISIBLE);
				this.state.setVisibility(View.GONE);
				if(str.length>2){
					txt_fileSize.setText("完整版 "+df.format(mSize)+"MB");
				}else{
					txt_fileSize.setText("无视频版 "+df.format(mSize)+"MB");
				}
			}
			if (downloadInfo.getFileLength() > 0) {
				// Multiplying by 100 before dividing keeps integer division from giving 0 until
				// the end; for example 512 of 2048 bytes gives 25.
				int mProgress = (int)(100*downloadInfo.getProgress() / downloadInfo.getFileLength());
				progressBar.setProgress(mProgress);
				download_tv_tip.setText("正在下载文字和图片："+mProgress+"%");
			} else {
				progressBar.setProgress(0);
			}
			stopBtn.setVisibility(View.VISIBLE);
            HttpHandler.State state = downloadInfo.getState();
			HttpHandler<File> handler = downloadInfo.getHandler();
			switch (state) {
			case WAITING:
				stopBtn.setImageResource(R.drawable.down_play);
				break;
			case STARTED:
				stopBtn.setImageResource(R.drawable.down_play);
				break;
			case LOADING:
				stopBtn.setImageResource(R.drawable.down_stop);
				break;
			case FAILURE:
				stopBtn.setImageResource(R.drawable.down_play);
				break;
			case CANCELLED:
				stopBtn.setImageResource(R.drawable.down_play);
				break;
			// A finished row hides the progress area and the button, and shows either the applied
			// text or the downloaded text, depending on current_package.
			case SUCCESS:
				this.state.setVisibility(View.VISIBLE);
				if (downloadInfo.getFileName().equals(mCache.getShare("current_package", null))) {
					this.state.setText(getResources().getString(R.string.zip_apply));
				} else {
					this.state.setText(getResources().getString(R.string.download_sucess));
				}			
				download_rel_label.setVisibility(View.GONE);
				stopBtn.setVisibility(View.INVISIBLE);
			default:
				break;
			}
			// Without a handler nothing is driving the download, so an unfinished row always
			// offers the play icon.
			if (handler == null && state != HttpHandler.State.SUCCESS) {
				stopBtn.setImageResource(R.drawable.down_play);
			}
		}
	}

	// 广播接收事件(更新解压状态)
	class MyZipReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing extra gives 0, which zipState ignores.
				int type = intent.getIntExtra("unzip", 0);
				// The status goes to row 0, the newest download, which has a view only while shown.
				View row = downloadList.getChildAt(0 - downloadList.getFirstVisiblePosition());
				if (row != null) {
					zipState(type, row);
				}
			}
		}
	}
	/**
	 * Codes 3, 4 and 5 each set their own status text on the row's state view; any other code
	 * leaves the text unchanged.
	 */
	private void zipState(int type, View view) {
		TextView state = (TextView) view.findViewById(R.id.download_state);
		switch (type) {
		case 3:
			state.setText("正在应用中...");
			break;
		case 4:
			state.setText("正在应用");
			break;
		case 5:
			state.setText("应用失败,请重试！");
			break;
		default:
			break;
		}
	}

}
