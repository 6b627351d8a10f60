/*
 * Keeps a car-owner app's local cache in step with a remote CMS server over HTTP. It pulls
 * favourites, shop collections, messages and download history into CacheManager tables, pushes
 * favourites, user actions and history records, and downloads a class image and videos to files.
 * Most methods build a JSON body from values in CacheManager's shared preferences (mainly "userId"
 * and "current_package") and send it through InteractionManager.request with a callback. On
 * response code "000000" the callback parses and stores the data; on BaseConst.TOKEN_FAILURE
 * several of them call relogin. Package names follow carModel_carYear, with an optional "_v"
 * suffix for video downloads. Outcomes reach callers only through optional Handler messages 1, 2
 * and 3, or through the handle of the latest video download.
 */
package com.android.manager;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.model.Car4sshop;
import com.android.model.CarVideo;
import com.android.model.PersonalCollection;
import com.android.model.UserAction;
import com.android.model.UserHistory;
import com.android.model.UserMSG;
import com.android.model.VideoDown;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.utils.LogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdataManager {

	/**
	 * Used for string resources in log lines, the network check and the telephony service.
	 */
	private Context context;
	private CacheManager cm;
	private static final String CARMODEL = "carModel";// 车系
	private static final String CARYEAR = "carYear";// 车型
	/**
	 * Handle of the most recent downVideo call; each call overwrites it, and getHandler returns
	 * it.
	 */
	private HttpHandler<File> handler;

	public UpdataManager(Context context) {
		this.context = context;
		cm = CacheManager.getInstance();
	}

	/**
	 * Ends the session by storing userId 0 and the literal string "null" as token; requestMsg,
	 * uploadHistory and downHistory treat userId 0 as logged out and send nothing.
	 */
	public void relogin() {
		cm.putShare("userId", 0);
		cm.putShare("token", "null");
	}

	/**
	 * 获取收藏夹数据
	 */
	public void requestCollectData() {
		InteractionManager im = InteractionManager.getInstance();
		// Without a network the method returns silently and no callback runs.
		if (im.checkNetworkState(context)) {
			JSONObject json = new JSONObject();
			// Falls back to 0 when no user is stored, and unlike requestMsg it still sends the
			// request with that value.
			int userid = cm.getShare("userId", 0);
			try {
				json.put("userId", userid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			im.request("http://203.0.113.5:8201/cms-web/api/caruser/resource/collection/list", json,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							Log.e("requestCollectData", "fail: " + msg);
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String result = response.result;
							if (!TextUtils.isEmpty(result)) {
								String respCode = JsonUtil.getRespCode(result);
								// Logs the code and the server memo on every non-empty response,
								// not only on errors.
								LogUtil.Log(context.getString(
										R.string.log_collection_error,
										respCode
												+ ":"
												+ JsonUtil.getMemo(response.result)));
								// "000000" is the server's success code throughout this class.
								if (respCode.equals("000000")) {
									try {
										JSONObject json = new JSONObject(
												response.result);
										JSONArray jsArr = json
												.getJSONArray("collectionList");
										saveRequestData(jsArr);
									} catch (JSONException e) {
										Log.e("JSONException", e.toString());
										e.printStackTrace();
									}
								} else if (respCode.equals(BaseConst.TOKEN_FAILURE)) {
									relogin();
								}
							}
						}
					});
		}
	}

	/**
	 * Flattens a three-level response: each collectionList entry has a resourceType and a
	 * carResList; each carResList entry has carModel, carYear and a resList; each resList item
	 * becomes one PersonalCollection.
	 */
	private void saveRequestData(JSONArray jsArr) {
		// The table is cleared and the list saved only after every entry parses, so a
		// JSONException anywhere leaves the stored collections as they were.
		try {
			List<PersonalCollection> list_collect = new ArrayList<PersonalCollection>();
			for (int i = 0; i < jsArr.length(); i++) {
				JSONObject mResource = (JSONObject) jsArr.get(i);
				String mResourceType = mResource.getString("resourceType");
				String carResList = mResource.getString("carResList");
				// getString followed by new JSONArray accepts carResList whether the server sends
				// a nested array or a string holding JSON, since an array's string form parses
				// back to the same array.
				JSONArray carResArray = new JSONArray(carResList);
				for (int j = 0; j < carResArray.length(); j++) {
					JSONObject mCarResList = (JSONObject) carResArray.get(j);
					String carModel = mCarResList.getString(CARMODEL);
					String carYear = mCarResList.getString(CARYEAR);
					String resList = mCarResList.getString("resList");
					JSONArray resArray = new JSONArray(resList);
					for (int k = 0; k < resArray.length(); k++) {
						JSONObject mResArray = (JSONObject) resArray.get(k);
						String carResourceId = mResArray
								.getString("carResourceId");
						String carResourceName = mResArray
								.getString("carResourceName");
						PersonalCollection mCollection = new PersonalCollection();
						mCollection.setChild(carResourceName);
						mCollection.setCollectId(carResourceId);
						mCollection.setGround(mResourceType);
						// Example: carModel "X" and carYear "Y1" give "X_Y1", the same form
						// syncCollection looks up via current_package.
						mCollection
								.setPackgeName(carModel + "_" + carYear);
						list_collect.add(mCollection);
					}
				}
			}
			cm.deleteAll(PersonalCollection.class);
			cm.saveList(list_collect);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 同步当前的收藏夹数据(res_list不允许为空)
	 */
	public void syncCollection(final Handler handler) {
		InteractionManager im = InteractionManager.getInstance();
		JSONObject json = new JSONObject();
		int userid = cm.getShare("userId", 0);
		// The key is missing, or holds the literal "null", when no car package is selected; the
		// method then sends nothing.
		String packageName = cm.getShare("current_package", null);
		// 判断一下包名是否为空
		if (TextUtils.isEmpty(packageName) || packageName.equals("null")) {
			return;
		}
		// A video package such as "X_Y1_v" becomes "X_Y1", because favourites are stored under the
		// name without the suffix.
		if (packageName.endsWith("_v")) {
			packageName = packageName.substring(0, packageName.length() - 2);
		}
		// Part 0 is the model and part 1 the year; they are sent as carModel and carYear.
		String[] carParts = packageName.split("_");
		JSONArray mjs = new JSONArray();
		// 查询到该车的所有收藏
		List<PersonalCollection> mlist = cm.queryByPackname(packageName);

		// With no stored favourites for this package no request is made and the handler gets no
		// message at all, since the server rejects an empty list.
		if (mlist != null && mlist.size() > 0) {
			try {
				// 装载到json数组中
				for (int i = 0; i < mlist.size(); i++) {
					JSONObject mjson = new JSONObject();
					PersonalCollection mCollection = mlist.get(i);
					mjson.put("carResourceId", mCollection.getCollectId());
					mjson.put("carResourceName", mCollection.getChild());
					mjson.put("resourceType", mCollection.getGround());
					mjs.put(mjson);
				}
				json.put(CARMODEL, carParts[0]);
				json.put(CARYEAR, carParts[1]);
				json.put("userId", userid);
				// The body carries carModel, carYear, userId and resourceIdList, an array of
				// {carResourceId, carResourceName, resourceType} for each stored favourite.
				json.put("resourceIdList", mjs);

				im.request("http://203.0.113.5:8201/cms-web/api/caruser/resource/collection/sync", json,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException error, String msg) {
								Log.e("syncCollection", "fail: " + msg);
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								String respCode = JsonUtil.getRespCode(result);
								if (!TextUtils.isEmpty(respCode)
										&& respCode.equals("000000")) {

								} else {
									LogUtil.Log(context.getString(
											R.string.log_syncollect_error, respCode
													+ JsonUtil.getMemo(response.result)));
									// On token failure the session is reset and message 3 tells
									// the caller to log in again.
									if (respCode.equals(BaseConst.TOKEN_FAILURE)) {
										relogin();
										if (handler != null)
											handler.sendEmptyMessage(3);
									}
								}
							}

						});

			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Message 2 is sent whatever the server answers, and also when building the JSON
				// fails, so it does not signal a successful sync.
				if (handler != null)
					handler.sendEmptyMessage(2);
			}
		}

	}

	/**
	 * 请求4s店数据
	 */
	public void requestShop() {
		InteractionManager im = InteractionManager.getInstance();
		if (im.checkNetworkState(context)) {
			int userid = cm.getShare("userId", 0);
			JSONObject json = new JSONObject();
			try {
				json.put("userId", userid);
				im.request("http://203.0.113.5:8201/cms-web/api/caruser/4sshop/collection/list", json,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								String respCode = JsonUtil.getRespCode(result);
								LogUtil.Log(context.getString(
										R.string.log_delmsg_error, respCode
												+ ":"
												+ JsonUtil.getMemo(response.result)));
								if (!TextUtils.isEmpty(respCode)
										&& respCode.equals("000000")) {
									List<Car4sshop> mlist = JsonUtil
											.getJsonList(
													result,
													"collections",
													Car4sshop.class);
									if (mlist != null && mlist.size() > 0) {
										for (int i = 0; i < mlist.size(); i++) {
											Car4sshop mShop = mlist.get(i);
											// Each shop takes the current user id through
											// setUserId(), and its server id is copied into shopId
											// for local storage.
											mShop.setUserId();
											mShop.setShopId(mShop.getId());
											mlist.set(i, mShop);
										}
										// Before saving, only the rows with the first shop's user
										// id are deleted, so an empty or missing list leaves the
										// stored shops unchanged.
										if (mlist != null && mlist.size() > 0) {
											cm.deleteByUserID(
													Car4sshop.class, mlist
															.get(0).getUserId());
											cm.saveList(mlist);
										}

									}
								} else if (respCode.equals(BaseConst.TOKEN_FAILURE)) {
									relogin();
								}
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向服务端请求数据
	 */
	public void requestMsg() {
		InteractionManager im = InteractionManager.getInstance();
		int userId = cm.getShare("userId", 0);
		// Runs only for a logged-in user (userId above 0); no network check is made here.
		if (userId > 0) {
			JSONObject json = new JSONObject();
			try {
				json.put("userId", userId);
				im.request("http://203.0.113.5:8201/cms-web/api/caruser/message/list", json,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								if (!TextUtils.isEmpty(result)) {
									String respCode = JsonUtil
											.getRespCode(result);
									LogUtil.Log(context.getString(
											R.string.log_getmsg_error,
											respCode
													+ ":"
													+ JsonUtil
															.getMemo(response.result)));
									if (!TextUtils.isEmpty(respCode)
											&& respCode.equals("000000")) {
										List<UserMSG> mlist = JsonUtil
												.getJsonList(
														result,
														"messages",
														UserMSG.class);
										// The server id is copied into msgId, the field compareMsg
										// also sets before saving.
										for (int i = 0; i < mlist.size(); i++) {
											mlist.get(i).setMsgId(
													mlist.get(i).getId());
										}
										compareMsg(mlist);
									} else {
										LogUtil.Log(context.getString(
												R.string.log_getmsg_error,
												respCode));
										if (respCode.equals(BaseConst.TOKEN_FAILURE))
											relogin();
									}
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Log.e("requestMsg", "fail: " + msg);
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 对比消息，将最新的值并入本地
	 * 
	 * @param newlist
	 */
	private void compareMsg(List<UserMSG> newlist) {
		// Merges by id only: a message is kept when queryMsg finds no local row with its id. Local
		// messages are never updated or removed. Two messages with the same id in one response are
		// both kept, because nothing is saved until the loop ends.
		List<UserMSG> savelist = new ArrayList<UserMSG>();
		for (int i = 0; i < newlist.size(); i++) {
			UserMSG mMsg = newlist.get(i);
			if (cm.queryMsg(mMsg.getId()) == null) {
				mMsg.setMsgId(mMsg.getId());
				savelist.add(mMsg);
			}
		}
		if (savelist.size() > 0) {
			cm.saveList(savelist);
		}
	}

	/**
	 * 上传用户行为
	 */
	public void uploadAction() {
		InteractionManager im = InteractionManager.getInstance();
		// The device id from TelephonyManager is repeated in every action entry.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String devicesId = tm.getDeviceId();
			JSONArray jAr = new JSONArray();
			// Every stored UserAction row goes into one "actions" array in a single request;
			// nothing is sent when the table is empty.
			List<UserAction> list_action = cm.queryList(UserAction.class);
			if (list_action != null && list_action.size() > 0) {
				for (int i = 0; i < list_action.size(); i++) {
					JSONObject json = new JSONObject();
					UserAction mAction = list_action.get(i);
					json.put("deviceId", devicesId);
					json.put("appColumnId", mAction.getAppColumnId());
					json.put("appColumnName", mAction.getAppColumnName());
					json.put("count", mAction.getCount());
					jAr.put(json);
				}
				JSONObject mjson = new JSONObject();
				mjson.put("actions", jAr);
				im.request("http://203.0.113.5:8201/cms-web/api/caruser/action/add", mjson,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								String respCode = JsonUtil.getRespCode(result);
								// On success nothing more is done; other codes are only logged.
								if (!TextUtils.isEmpty(respCode)
										&& respCode.equals("000000")) {

								} else {
									LogUtil.Log(context.getString(
											R.string.log_uploadaction_error,
											respCode));
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Log.e("uploadAction", "fail: " + msg);
							}
						});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向服务器请求该车型的图片
	 */
	public void requestImage() {
		// Only a missing key stops the method here; the literal "null" is split like any other
		// value and then fails the two-part check.
		String currentPackage = cm.getShare("current_package", null);
		if (currentPackage == null)
			return;
		String[] mstr = currentPackage.split("_");
		JSONObject json = new JSONObject();
		try {
			// The request needs at least a model and a year. Parts after the second, such as a
			// "_v" suffix, are ignored.
			if (mstr.length >= 2) {
				json.put(CARMODEL, mstr[0]);
				json.put(CARYEAR, mstr[1]);
				InteractionManager im = InteractionManager.getInstance();
				im.request("http://203.0.113.5:8201/cms-web/api/carclass/rootpic/download", json,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								String respCode = JsonUtil.getRespCode(result);
								if (!TextUtils.isEmpty(respCode)
										&& respCode.equals("000000")) {
									// The returned downloadUrl is both downloaded and stored in
									// BaseConst for later use.
									String downUrl = JsonUtil.getJsonString(
											"downloadUrl", result);
									downClassImage(downUrl);
									BaseConst.setClassImage(downUrl);
								} else {
									LogUtil.Log(context.getString(
											R.string.log_carclsimage_error,
											respCode));
								}
							}
						});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载车系的图片到本地
	 */
	private void downClassImage(String url) {
		HttpUtils http = new HttpUtils();
		// A fixed file name under IMG_CACHEPATH, so each class image replaces the previous one;
		// both callbacks are empty, so the outcome is not reported.
		String savePath = BaseConst.IMG_CACHEPATH + "carclass.jpg";
		File file_img = new File(savePath);
		file_img.deleteOnExit();
		http.download(url, savePath, new RequestCallBack<File>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<File> arg0) {

			}
		});
	}

	/**
	 * 上传下载历史
	 * 
	 * @param mHistory
	 */
	public void uploadHistory(final UserHistory mHistory) {
		InteractionManager im = InteractionManager.getInstance();
		int userId = cm.getShare("userId", 0);
		// History is uploaded only for a logged-in user.
		if (userId > 0) {
			try {
				JSONObject mjson = new JSONObject();
				mjson.put("userId", userId);
				mjson.put("carModel", mHistory.getCarModel());
				mjson.put("carYear", mHistory.getCarYear());
				mjson.put("type", mHistory.getType());
				mjson.put("size", mHistory.getSize());
				im.request("http://203.0.113.5:8201/cms-web/api/caruser/download/bind", mjson,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								if (!TextUtils.isEmpty(result)) {
									String respCode = JsonUtil
											.getRespCode(result);
									if (!TextUtils.isEmpty(respCode)
											&& respCode.equals("000000")) {
										// The record is saved locally only after the server
										// accepts it, so a failed or rejected upload leaves
										// nothing stored.
										cm.saveHistory(mHistory);
									} else {
										LogUtil.Log(context.getString(
												R.string.log_uploadaction_error,
												respCode));
									}
								}

							}

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取下载记录
	 */
	public void downHistory(final Handler handler) {
		InteractionManager im = InteractionManager.getInstance();
		int userId = cm.getShare("userId", 0);
		if (userId > 0) {
			try {
				JSONObject mjson = new JSONObject();
				mjson.put("userId", userId);
				im.request("http://203.0.113.5:8201/cms-web/api/caruser/download/bind/list", mjson,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								String result = response.result;
								if (!TextUtils.isEmpty(result)) {
									String respCode = JsonUtil
											.getRespCode(result);
									LogUtil.Log(context.getString(
											R.string.log_downhistory, respCode
													+ ":"
													+ JsonUtil
															.getMemo(response.result)));
									if (!TextUtils.isEmpty(respCode)
											&& respCode.equals("000000")) {
										List<UserHistory> mlist = JsonUtil
												.getJsonList(
														result,
														"bindList",
														UserHistory.class);
										String carModel, carYear, packageName;
										int type;
										// Rebuilds each package name from the server fields: type
										// 0 with model "X" and year "Y1" gives "X_Y1", and any
										// other type gives the video form "X_Y1_v".
										for (int i = 0; i < mlist.size(); i++) {
											carModel = mlist.get(i)
													.getCarModel();
											carYear = mlist.get(i)
													.getCarYear();
											type = mlist.get(i).getType();
											if (type == 0) {
												packageName = carModel + "_"
														+ carYear;
											} else {
												packageName = carModel + "_"
														+ carYear + "_v";
											}
											mlist.get(i).setPackageName(
													packageName);
										}
										// Replaces the whole UserHistory table with the server
										// list, then sends message 1; on an error code or failure
										// no message is sent.
										cm.deleteAll(UserHistory.class);
										cm.saveList(mlist);
										if (handler != null)
											handler.sendEmptyMessage(1);
									}
								}

							}

							@Override
							public void onFailure(HttpException arg0,
									String arg1) {
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载录像
	 * 
	 */
	public void downVideo(final CarVideo mVideo) {
		// Target path: the video name, then its rId, then ".mp4" under VIDEO_CACHEPATH; name
		// "intro" with rId 7 gives "intro7.mp4".
		String downPath = BaseConst.VIDEO_CACHEPATH + mVideo.getVideoName()
				+ mVideo.getrId() + ".mp4";
		HttpUtils http = new HttpUtils();
		CacheManager.getInstance().querydownVideo(mVideo.getrId());
		// The true argument is xUtils' auto-resume option, so a partial file already at downPath
		// can be continued instead of restarted.
		handler = http.download(mVideo.getVideoUrl(), downPath, true,
				new RequestCallBack<File>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// Whole megabytes, truncated by integer division: 5,767,168 bytes is 5.5
						// MB and logs as 5.
						int mCurrent = (int) (current / (1024 * 1024));
						int mTotal = (int) (total / (1024 * 1024));
						Log.e("downVideo", "total: " + mTotal + " :current: "
								+ mCurrent);
					}

					@Override
					public void onSuccess(ResponseInfo<File> arg0) {
						// 下载成功后将此条成为一条下载记录
						VideoDown mDown = new VideoDown();
						// A VideoDown record marked successful is written only when the download
						// completes; failures leave no record.
						mDown.setrId(mVideo.getrId());
						mDown.setName(mVideo.getVideoName());
						mDown.setDownSuccess(true);
						CacheManager.getInstance().saveEntity(mDown);
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {

					}
				});
	}

	/**
	 * Returns null before any downVideo call; afterwards a caller can use it to act on the latest
	 * download, for example to cancel it.
	 */
	public HttpHandler<File> getHandler() {
		return handler;
	}
}
