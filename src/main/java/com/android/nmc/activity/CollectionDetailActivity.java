/*
 * Lists the saved items of one category, given by the "parent" extra, grouped by package name in
 * an expandable list; the emergency category also gets the 4S shop list. A child tap picks the
 * cheapest way to open the item. If the current_package setting already matches, the item opens at
 * once, in WebActivity through mhandler or in the video player. If a downloaded package is found,
 * it is unzipped first and then opened. Otherwise, for videos, an online video list is requested,
 * or a car-list lookup offers the package download. mPosition and shopPosition record the tapped
 * group and child so that onActivityResult can patch the tree or the shop list in place with what
 * WebActivity (code 1) or MaintenanceShopActivity (code 2) returns.
 */
package com.android.nmc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.android.manager.CacheManager;
import com.android.manager.DownloadManager;
import com.android.manager.InteractionManager;
import com.android.manager.PackageManager;
import com.android.model.Car;
import com.android.model.Car4sshop;
import com.android.model.CarVideo;
import com.android.model.CarYear;
import com.android.model.Catalogue;
import com.android.model.DownloadInfo;
import com.android.model.PersonalCollection;
import com.android.nmc.R;
import com.android.nmc.adapter.CollectDetailAdapter;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.view.ActionbarDetail;
import com.android.nmc.view.MyDialog;
import com.android.service.DownloadService;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDetailActivity extends Activity {
	private CollectDetailAdapter adapter;
	private String mParent;
	private static final String CARYEAR = "carYear";
	private static final String CARMODEL = "carModel";
	private CacheManager mCache;
	private Context mAppContext;
	/**
	 * Taken from DownloadService and only used to read the unzip state; dm below is a separate
	 * instance used for package lookups.
	 */
	private DownloadManager downloadManager;
	private DownloadManager dm;
	private MyDialog dialog;
	private List<PersonalCollection> mCollections;
	private List<PersonalCollection> allCollections;
	private List<Car4sshop> m4sShop_list;
	private List<CollectDetailAdapter.TreeNode> treeNode;
	/**
	 * Stays -1 until the first child tap, and onActivityResult ignores every result while it is
	 * negative.
	 */
	private int mPosition = -1;
	private int shopPosition = -1;
	private BtnMusicUtils btnMusic;
	/**
	 * 1 when no user id is stored, 2 otherwise; passed to queryByParent to pick the storage to
	 * read.
	 */
	private int save_type;
	private int userId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_detail);
		mAppContext = getApplicationContext();
		downloadManager = DownloadService.getDownloadManager(mAppContext);
		mCache = CacheManager.getInstance();
		dialog = new MyDialog(this);
		dm = new DownloadManager(getApplicationContext());
		btnMusic = new BtnMusicUtils(this);
		userId = mCache.getShare("userId", 0);
		if (userId <= 0) {
			save_type = 1;
		} else {
			save_type = 2;
		}
		initData();
		setUpView();
	}

	private void initData() {
		mParent = getIntent().getStringExtra("parent");
		mCollections = CacheManager.getInstance().queryByParent(mParent,
				save_type);
		// A full copy is needed because setUpView removes entries from mCollections while
		// grouping; allCollections stays complete as the source of children.
		allCollections = new ArrayList<PersonalCollection>();
		allCollections.addAll(mCollections);
		m4sShop_list = CacheManager.getInstance().queryByuserID(Car4sshop.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPosition >= 0 && data != null) {
			switch (requestCode) {
			case 1:
				ArrayList<PersonalCollection> mdel = data
						.getParcelableArrayListExtra("delCol");
				ArrayList<PersonalCollection> madd = data
						.getParcelableArrayListExtra("addCol");
				// Patches the children of the group that was tapped last, matching entries by
				// PersonalCollection.equals.
				CollectDetailAdapter.TreeNode mNode = treeNode.get(mPosition);
				List<Object> mOrg = mNode.getChilds();
				mOrg.removeAll(mdel);
				mOrg.addAll(madd);
				treeNode.set(mPosition, mNode);
				adapter.UpdateTreeNode(treeNode);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// When delshop is true, the shop at the tapped child index is removed from the
				// list and the adapter is refreshed.
				boolean mshopCollect = data.getBooleanExtra("delshop", false);
				if (mshopCollect) {
					m4sShop_list.remove(shopPosition);
					adapter.updateCarShop(m4sShop_list);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	public void setUpView() {
		ActionbarDetail actionbar = (ActionbarDetail) findViewById(R.id.collect_detail);
		actionbar.setTitleText("个人收藏");

		ExpandableListView lv_collect_detail = (ExpandableListView) findViewById(R.id.lv_collect_detail);
		// Only the emergency category hands the shop list to the adapter.
		if ("emergency".equals(mParent)) {
			adapter = new CollectDetailAdapter(this, m4sShop_list);
		} else {
			adapter = new CollectDetailAdapter(this);
		}
		treeNode = adapter.GetTreeNode();
		// Each pass takes the first remaining entry and scans allCollections for every entry with
		// the same package name. Each match is added as a child and removed from mCollections. The
		// first entry always matches itself, so the list shrinks on every pass and the loop ends.
		// For example, package names A, B, A give groups A:[1st, 3rd] and B:[2nd].
		while (mCollections != null && mCollections.size() != 0) {
			CollectDetailAdapter.TreeNode node = new CollectDetailAdapter.TreeNode();
			// The group's parent is its first entry, which also appears again among its children.
			node.setParent(mCollections.get(0));
			PersonalCollection nowCollection = mCollections.get(0);
			for (PersonalCollection mChildCollection : allCollections) {
				if (nowCollection.getPackgeName().equals(
						mChildCollection.getPackgeName())) {
					node.getChilds().add(mChildCollection);
					mCollections.remove(mChildCollection);
				}
			}
			treeNode.add(node);
		}
		adapter.UpdateTreeNode(treeNode);
		lv_collect_detail.setAdapter(adapter);

		lv_collect_detail
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						/**
						 * 首先进行判断它的所在当前ZIP 里面是否存在 若存在则直接播放不存在则先判断选择的是不是车型包 --<br>
						 * 当前DOWNLOADMANAGER 里面是否存在有下载中的车型包 ---若是则表示需要进行替换 ---若否则不需要进行替换
						 * 准备解压
						 */
						mPosition = groupPosition;
						shopPosition = childPosition;
						btnMusic.playMusic();
						// 子条目点击事件 --
						if (groupPosition == adapter.GetTreeNode().size()) {
							// 进入4s店详情界面
							Intent mIntent = new Intent(BaseApp.getAppContext(),
									MaintenanceShopActivity.class);
							Car4sshop mCarShop = m4sShop_list.get(childPosition);
							mIntent.putExtra("4sshop", mCarShop);
							startActivityForResult(mIntent, 2);
						} else {// 一般的针对其他地区的一些操作
							PersonalCollection mCollection = (PersonalCollection) adapter
									.getChild(groupPosition, childPosition);
							// Holds the file name of the last package unzipped here (written in
							// unzip's success branch), or null if none.
							String cPackageName = mCache.getShare(
									"current_package",
									null);
							DownloadInfo mInfo = dm
									.getLikePackage(mCollection
											.getPackgeName());
							if ("video"
									.equals(mParent)) {
								// The video package counts as applied when the current package
								// starts with this item's package name and ends with "_v".
								if (!TextUtils.isEmpty(cPackageName)
										&& cPackageName.startsWith(mCollection
												.getPackgeName())
										&& cPackageName.endsWith("_v")) {
									// 直接播放
									playVideo(mCollection, null);
								} else {
									// Looks for the video package by its exact name, the item's
									// package name plus "_v".
									DownloadInfo mVideoInfo = dm
											.getSurePackage(mCollection
													.getPackgeName() + "_v");
									if (mVideoInfo != null) {// 调用直接解压
										// Type 2 makes the post-unzip message play the video.
										unzip(mVideoInfo, mCollection, 2);
									} else {
										DownloadInfo mMVideoInfo = dm
												.getLikePackage(mCollection
														.getPackgeName());
										if (mMVideoInfo != null) {// 调用在线视频
											requestVideo(mCollection);
										} else {// 重新下载视频包
											downZIP(mCollection.getPackgeName());
										}
									}

								}
							} else {

								// For non-video items, a matching current package opens the page
								// at once through mhandler with what = 1.
								if (!TextUtils.isEmpty(cPackageName)
										&& cPackageName.startsWith(mCollection
												.getPackgeName())) {
									// 直接播放
									Message mMsg = new Message();
									mMsg.obj = mCollection;
									mMsg.what = 1;
									mhandler.sendMessage(mMsg);
								} else {
									if (mInfo != null) {
										unzip(mInfo, mCollection, 1);
									} else {
										downZIP(mCollection.getPackgeName());
									}
								}

							}

						}

						// Returning false leaves the list's own click handling in place.
						return false;
					}
				});

	}

	/**
	 * what 1 opens the item in WebActivity with request code 1, whose result is handled by case 1
	 * of onActivityResult; what 2 plays the video. unzip sends its type argument as what.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			PersonalCollection mCollection = (PersonalCollection) msg.obj;
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(CollectionDetailActivity.this,
						WebActivity.class);
				intent.putExtra("ground", mCollection.getGround());
				intent.putExtra("resId", mCollection.getCollectId());
				startActivityForResult(intent, 1);
				break;
			case 2:
				playVideo(mCollection, null);
				break;
			}

		};
	};

	private void downZIP(String zipPackage) {
		/**
		 * 开始下载车型包---这里面需要做提示 --当前不存车型包需要下载
		 */
		requestData(zipPackage);
	}

	/**
	 * Uses PackageManager's loaded video list when no list is given. It starts the player for the
	 * first video whose rId equals the collection id, and does nothing if there is no match.
	 */
	private void playVideo(PersonalCollection mCollection,
			List<CarVideo> list) {
		if (list == null) {
			list = PackageManager.getInstance().getList_video();
		}
		for (int i = 0; i < list.size(); i++) {
			if (mCollection.getCollectId().equals(list.get(i).getrId())) {
				Intent intent = new Intent();
				intent.putExtra("video", list.get(i));
				intent.setClass(this, VideoPlayer.class);
				startActivity(intent);
				break;
			}
		}
	}

	private void requestVideo(final PersonalCollection mCollection) {
		final JSONObject json = new JSONObject();
		// The package name is read as model and year, the first two underscore-separated parts.
		String[] carmodel = mCollection.getPackgeName().split("_");
		try {
			json.put(CARMODEL, carmodel[0]);
			json.put(CARYEAR, carmodel[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.Log(R.string.log_get_videolist);
		InteractionManager.getInstance().request("http://203.0.113.5:8201/cms-web/api/car/video/list", json,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						dialog.showLoadingdlg(getResources().getString(
								R.string.loading));
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						dialog.dismissLoadingdlg();
						String result = response.result;
						String respCode = JsonUtil.getRespCode(result);
						// Only the response code "000000" is treated as success; any other code is
						// logged with its memo.
						if (respCode.equals("000000")) {
							List<CarVideo> list = JsonUtil.getJsonList(result,
									"carVideoList",
									CarVideo.class);
							for (int i = 0; i < list.size(); i++) {
								CarVideo mCarVideo = list.get(i);
								// rId is set from the numeric id so that playVideo can match it
								// against the collection id; each catalogue entry is also tagged
								// with its own id and the video id.
								mCarVideo.setrId(mCarVideo.getId() + "");
								list.set(i, mCarVideo);
								ArrayList<Catalogue> catalogues = mCarVideo
										.getRefResList();
								if (catalogues != null) {
									for (int j = 0; j < catalogues.size(); j++) {
										Catalogue mCatalogue = catalogues
												.get(j);
										mCatalogue.setRes_id(mCatalogue
												.getId() + "");
										mCatalogue.setVideoId(mCarVideo
												.getId() + "");
										catalogues.set(j, mCatalogue);
									}
									mCarVideo.setRefResList(catalogues);
								}
							}
							playVideo(mCollection, list);
						} else {
							String memo = JsonUtil.getMemo(result);
							LogUtil.Log(getString(R.string.log_failure_videolist,respCode+" memo:"+memo));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismissLoadingdlg();
						LogUtil.Log(getString(R.string.log_failure_videolist,
								msg));
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.loading_fail),
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	// 查询车型列表，找到对应车型包后弹出下载对话框
	private void requestData(final String zipPackage) {
		// Split the same way as in requestVideo: strs[0] is the model and strs[1] is the year.
		final String[] strs = zipPackage.split("_");
		InteractionManager im = InteractionManager.getInstance();
		// Without a network connection, nothing is requested and no message is shown.
		if (im.checkNetworkState(getApplicationContext())) {
			String url = "http://203.0.113.5:8201/cms-web/api/car/list";
			im.request(url, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					if (!TextUtils.isEmpty(result)) {
						String respCode = JsonUtil.getRespCode(result);
						if (!TextUtils.isEmpty(respCode)
								&& respCode.equals("000000")) {
							List<Car> list_tmp = JsonUtil.getJsonList(result,
									"carList", Car.class);
							boolean flag = false;
							for (int i = 0; i < list_tmp.size(); i++) {
								List<CarYear> mlist = list_tmp.get(i)
										.getCarYearList();
								for (int j = 0; j < mlist.size(); j++) {
									CarYear mCarYear = mlist.get(j);
									mCarYear.setCarModel(list_tmp.get(i)
											.getCarModel());
									// The break only leaves the year loop, so later models are
									// still scanned and can show a dialog again.
									if (strs[0].equals(mCarYear.getCarModel())
											&& strs[1].equals(mCarYear
													.getCarYear())) {
										String picURl = mlist.get(j)
												.getDownHistoryIconUrl();
										flag = true;
										// Always offers the video package: a name that already
										// ends with "_v" is kept, and any other gets "_v"
										// appended.
										if (zipPackage.endsWith("_v")) {
											// 下载视频包
											dialog.showDownDlg(zipPackage,
													picURl);
										} else {
											// 下载对应的视频包
											dialog.showDownDlg((zipPackage + "_v"),
													picURl);
										}
										break;
									}
								}
								list_tmp.get(i).setCarYearList(mlist);
							}
							// If no model and year matched, a toast tells the user that no package
							// info was found.
							if (!flag) {
								Toast.makeText(
										CollectionDetailActivity.this,
										getResources().getString(
												R.string.no_zip_info), Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							LogUtil.Log(getString(R.string.log_carlist_error,
									result));
							Toast.makeText(CollectionDetailActivity.this,
									JsonUtil.getMemo(result), Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtil.Log(getString(R.string.log_carlist_error, msg));
					Toast.makeText(
							CollectionDetailActivity.this,
							getResources().getString(
									R.string.request_ziplist_fail), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void unzip(final DownloadInfo mInfo,
			final PersonalCollection mCollection, final int type) {
		// An unzip state of 3 blocks a new unzip and shows a toast instead.
		if (downloadManager.getUnzipState() == 3) {// 正在应用中
			Toast.makeText(getApplicationContext(), "正在应用中...", Toast.LENGTH_SHORT).show();
		} else {
			// Only a download in the SUCCESS state is unzipped; any other state shows a toast.
			if (mInfo.getState() == HttpHandler.State.SUCCESS) {
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						// On success, the XML is decoded and the package is stored as
						// current_package with its version, so later taps open the item directly.
						// The collection is then forwarded to mhandler with type as what.
						if (msg.what == PackageManager.ZIP_SUCCESS) {
							LogUtil.Log(R.string.log_zip_success);
							PackageManager pm = PackageManager.getInstance();
							pm.decodeXml(false, mInfo.getFileName());
							CollectionDetailActivity.this.dialog
									.dismissLoadingdlg();
							mCache.putShare(
									"current_package",
									mInfo.getFileName());
							mCache.putShare(
									"current_package_verison",
									mInfo.getFileVersion());
							Message mMsg = new Message();
							mMsg.obj = mCollection;
							mMsg.what = type;
							mhandler.sendMessage(mMsg);

						} else {
							LogUtil.Log(R.string.log_zip_failure);
							Toast.makeText(CollectionDetailActivity.this.getApplicationContext(), "zip failure", Toast.LENGTH_LONG).show();
							CollectionDetailActivity.this.dialog.dismissLoadingdlg();
						}
					}
				};
				PackageManager pm = PackageManager.getInstance();
				LogUtil.Log(R.string.log_zip_start);
				// The archive is expected at ROOT_PATH plus the file name plus ".zip", and it is
				// extracted into a folder with the same name.
				File mZip = new File(BaseConst.ROOT_PATH + mInfo.getFileName() + ".zip");
				if (mZip.exists()) {
					dialog.showLoadingdlg(getResources()
							.getString(R.string.zip_loading));
					pm.unzipFile(BaseConst.ROOT_PATH + mInfo.getFileName()
							+ ".zip", BaseConst.ROOT_PATH + mInfo.getFileName()
							+ "/", handler);
				}else {
					Toast.makeText(getApplicationContext(), "文件不存在！", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "车型包正在下载中", Toast.LENGTH_LONG).show();
			}
		}
	}
}
