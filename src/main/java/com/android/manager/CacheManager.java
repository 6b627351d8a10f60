/*
 * Wraps a SharedPreferences file named nmcShare and two xUtils SQLite databases, both called
 * test.db: one is opened by its bare name and the other under BaseConst.CachePATH. It also has
 * helpers that measure and delete cache folders. getInstance must run before any instance method,
 * because it opens the static handles those methods read; destroy closes both databases, and the
 * next getInstance reopens them. Methods that touch user-owned rows filter on the int stored under
 * the userId preference, which is 0 when none is stored. Database methods print any DbException
 * and carry on instead of throwing. Folder clean-ups run on new threads and report back through a
 * Handler message.
 */
package com.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.model.Car4sshop;
import com.android.model.CarYear;
import com.android.model.Catalogue;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.model.Province;
import com.android.model.UserAction;
import com.android.model.UserHistory;
import com.android.model.UserMSG;
import com.android.model.VideoDown;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheManager {
	private static final String SHARE_NAME = "nmcShare";
	private static final String DBNAME = "test.db";
	public static final String KEY_CARMODEL = "car_model";
	public static final String KEY_CARYEAR = "car_year";
	public static final String KEY_COLOR = "color";
	public static final String KEY_IVCHOOSE = "iv_choose";
	/**
	 * A saveType argument takes one of these values: DB_IN_SD selects db_sd, the file under
	 * BaseConst.CachePATH, and DB_IN_CACHE selects db_cache.
	 */
	public static final int DB_IN_SD = 1,DB_IN_CACHE = 2;
	/**
	 * These are static, so every caller of getInstance shares one preferences handle and two open
	 * database connections.
	 */
	private static SharedPreferences sp;
	private static CacheManager cm = null;
	private static DbUtils db_cache = null;
	private static DbUtils db_sd = null;

	/**
	 * 获取本类的实例，并获取DBUtils &SharedPreferences
	 * 
	 * @return 本类的实例
	 */
	public static CacheManager getInstance() {
		// Each field is checked on its own, so any call fills in whatever is still missing. The SD
		// database is opened again once its file is gone (a first start deletes <sd>/nmc).
		if (cm == null) {
			cm = new CacheManager();
		}
		if (db_cache == null) {

			db_cache = DbUtils.create(BaseApp.getAppContext(), DBNAME);
		}
		if (db_sd == null || !new File(BaseConst.CachePATH + DBNAME).exists()) {
			// The folder is created first because the database file cannot be opened inside a
			// directory that does not exist.
			File cachepath = new File(BaseConst.CachePATH);
			if (!cachepath.exists()) {
				cachepath.mkdirs();
			}
			db_sd = DbUtils.create(BaseApp.getAppContext(),
					BaseConst.CachePATH + DBNAME);
		}
		if (sp == null) {
			sp = BaseApp.getAppContext().getSharedPreferences(SHARE_NAME,
					Context.MODE_PRIVATE);
		}
		return cm;
	}

	/*****************************************************************************
	 * ================================== sp
	 * ===================================
	 ****************************************************************************/
	/**
	 * 存入
	 * 
	 * @param key
	 * @param value
	 */
	public void putShare(String key, Object value) {
		// Only Boolean, String and Integer values are written. For any other type, such as a Long,
		// or for null, the editor stays empty but commit still runs, so nothing changes. commit
		// writes synchronously, and its result is ignored.
		SharedPreferences.Editor editor = sp.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}
		editor.commit();
	}

	/**
	 * 获取shareference中的值
	 * 
	 * @param key
	 * @param defValue
	 * @return 默认值为defValue
	 */
	public String getShare(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	/**
	 * The overload is picked by the type of defValue. Reading a key that was stored with a
	 * different type makes SharedPreferences throw ClassCastException, so read each key the same
	 * way putShare wrote it.
	 */
	public int getShare(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public boolean getShare(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}


	/*************************************************
	 * ===============列表数据中收藏状态判断,业务单例数据不包含===========================
	 * 
	 * @param mlist
	 *            列表数据
	 * @param saveType
	 *            DB_IN_SD 或 DB_IN_CACHE
	 * @return 处理过的列表数据
	 *************************************************/

	public ArrayList<Page> collectState(ArrayList<Page> mlist, int saveType) {
		// 查找DB中的数据，取得状态，标记
		for (int i = 0; i < mlist.size(); i++) {
			// Each page is matched by its resource_id against the collectId column. A hit marks
			// the page collected and copies the collection row's id into it; a miss marks it not
			// collected. The list is changed in place, and the same object is returned.
			Page page = mlist.get(i);
			PersonalCollection mCollection = new PersonalCollection();
			try {
				switch (saveType) {
				case DB_IN_SD:
					mCollection = db_sd.findFirst(Selector
							.from(PersonalCollection.class).where(
									"collectId", "=", page.getResource_id()));
					break;
				case DB_IN_CACHE:
					mCollection = db_cache
							.findFirst(Selector.from(PersonalCollection.class)
									.where("collectId", "=",
											page.getResource_id()));
					break;
				default:
					break;
				}
				if (mCollection != null) {
					page.setCollect_state(true);
					page.setId(mCollection.getId());
				} else {
					page.setCollect_state(false);
				}
			} catch (DbException e) {
				// A failing lookup leaves that page's flags as they were, and the loop moves on to
				// the next page.
				e.printStackTrace();
			}
		}
		return mlist;
	}

	/*************************************************
	 * ===============业务数据中收藏状态判断===========================
	 * 
	 * @param page
	 *            业务数据
	 * @param saveType
	 *            DB_IN_SD 或 DB_IN_CACHE
	 * @return 处理过的业务数据
	 *************************************************/

	public Page pageCollectState(Page page, int saveType) {
		// 查找DB中的数据，取得状态，标记
		try {
			// This starts at null, so a saveType other than the two constants marks the page not
			// collected.
			PersonalCollection mCollection = null;
			switch (saveType) {
			case DB_IN_SD:
				mCollection = db_sd
						.findFirst(Selector.from(PersonalCollection.class)
								.where("collectId", "=", page.getResource_id()));
				break;
			case DB_IN_CACHE:
				mCollection = db_cache
						.findFirst(Selector.from(PersonalCollection.class)
								.where("collectId", "=",
										page.getResource_id()));
				break;
			default:
				break;
			}
			if (mCollection != null) {
				page.setCollect_state(true);
				page.setId(mCollection.getId());
			} else {
				page.setCollect_state(false);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return page;
	}

	/*************************************************
	 * ===============判断4s店是否已被收藏===========================
	 * 
	 * @param name
	 *            店铺名
	 * @return 当前用户是否已收藏
	 *************************************************/

	@SuppressWarnings("hiding")
	public <T> boolean isShopCollected(String name) {
		List<Car4sshop> list = null;
		// Shops are matched by name and by the current userId preference, so another user's saved
		// shop with the same name does not count. A failed query leaves list null, and the result
		// is false.
		try {
			list = db_cache.findAll(Selector.from(Car4sshop.class)
									 .where("name", "=", name)
									 .and("userId", "=", getShare("userId", 0)));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if(list != null && list.size() != 0)
			return true;
		return false;
	}

	/***************************************************
	 * =================对数据库的操作===============================
	 ***************************************************/
	/**
	 * 存入一个集合中的数据
	 * 
	 * @param list
	 */

	public void saveList(List<?> list) {
		try {
			// saveBindingIdAll writes the generated ids back onto the saved objects, so callers
			// can later update or delete them by id.
			db_cache.saveBindingIdAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void savelistInSd(List<?> list) {
		try {
			db_sd.saveBindingIdAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 存入一个实体类中的数据
	 * 
	 * @param entity
	 */

	public void saveEntity(Object entity) {
		try {
			db_cache.saveBindingId(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void saveEntityInSd(Object entity) {
		try {
			db_sd.saveBindingId(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * ====================update数据===========================
	 ***************************************************/

	public void updataList(List<?> list, String column) {
		try {
			// Only the named column is written for each entity, and the row is picked by the
			// entity's id.
			db_cache.updateAll(list, column);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void updataEntity(Object entity, String column) {
		try {
			db_cache.update(entity, column);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * ===============用户历史相关==========================
	 ***************************************************/
	public UserHistory queryHistory(UserHistory mHistory) {
		UserHistory mUserHistory = null;
		try {
			// Only the argument's package name is used. The result is the stored row, or null when
			// nothing matches or the query fails.
			mUserHistory = db_cache.findFirst(Selector
					.from(UserHistory.class).where("packageName", "=", mHistory.getPackageName()));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mUserHistory;
	}

	public void saveHistory(UserHistory mHistory) {
		try {
			// Deleting every row for the package before saving keeps at most one history row per
			// packageName. If the delete fails, the save is skipped, because both calls share the
			// same try.
			db_cache.delete(UserHistory.class,WhereBuilder.b("packageName", "=", mHistory.getPackageName()));
			db_cache.save(mHistory);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * ===============删除一定数量的数据== ===========================
	 ***************************************************/

	public void deleteList(List<?> entities) {
		try {
			// Rows are matched by each entity's id, unlike deleteColList, which matches by
			// collectId.
			db_cache.deleteAll(entities);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteColList(List<PersonalCollection> entities) {
		try {
			// Rows are deleted by collectId one entity at a time, so duplicates in the list do no
			// harm. A DbException stops the loop, and the remaining entities stay in the database.
			for (int i = 0; i < entities.size(); i++) {
				PersonalCollection mCol = entities.get(i);
				db_cache.delete(PersonalCollection.class, WhereBuilder.b(
						"collectId", "=", mCol.getCollectId()));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteColListSD(List<PersonalCollection> entities) {
		try {
			// This is the same per-collectId loop as deleteColList, run on db_sd; a failure
			// likewise leaves later entries in place.
			for (int i = 0; i < entities.size(); i++) {
				PersonalCollection mCol = entities.get(i);
				db_sd.delete(PersonalCollection.class, WhereBuilder.b(
						"collectId", "=", mCol.getCollectId()));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteListInSD(List<?> entities) {
		try {
			db_sd.deleteAll(entities);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * ------------删除一个表中的数据-------------------------------
	 ***************************************************/

	public void deleteAll(Class<?> entityType) {
		try {
			// Empties the whole entityType table in db_cache; deleteAllInSD does the same on
			// db_sd.
			db_cache.deleteAll(entityType);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteAllInSD(Class<?> entityType) {
		try {
			db_sd.deleteAll(entityType);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * xxxxxxxx删除一个实体类中的数据xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx======
	 ***************************************************/

	public void deleteEntity(Object entity) {
		try {
			db_cache.delete(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteEntityInSd(Object entity) {
		try {
			db_sd.delete(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * /xxxxxxxxxx根据包名删除已收藏的xxxxxxxxxx/
	 ***************************************************/

	public void deleteByPack(Class<?> entityType, String packgeName) {
		try {
			// Matches on the column spelled packgeName, so the entity class needs a column of
			// exactly that name; queryByPackname uses the same spelling.
			db_cache.delete(entityType,
					WhereBuilder.b("packgeName", "=", packgeName));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void delByPackInSD(Class<?> entityType, String packgeName) {
		try {
			db_sd.delete(entityType, WhereBuilder.b("packgeName", "=",
					packgeName));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * /4s店关注中-取消关注-根据省id字段删除店铺信息=====================
	 ***************************************************/

	public void delCarShopByprovID(String provId) {
		try {
			// Works on db_sd, the same database that queryCarShopByproID reads, whereas
			// isShopCollected and deleteByName use db_cache.
			db_sd.delete(Car4sshop.class, WhereBuilder.b("provId", "=", provId));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * ------已收藏中删除-根据店铺名 删除已经收藏的4s店信息--------------------------------
	 ***************************************************/

	public void deleteByName(String name) {
		try {
			// Uses the same filter as isShopCollected: a row is removed only when both the name
			// and the current userId preference match.
			db_cache.delete(Car4sshop.class, WhereBuilder.b("name", "=", name).and("userId", "=", getShare("userId", 0)));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/***************************************************
	 * 将uid对应的用户收藏数据删除
	 ***************************************************/

	public void deleteByUserID(Class<?> entityType, int userId) {
		try {
			// Takes the user id as an argument instead of reading the userId preference, so it can
			// clear rows for any user.
			db_cache.delete(entityType, WhereBuilder.b("userId", "=", userId));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/***************************************************
	 * ------根据车型名 获取该车型的所有车款年份--------------------------------
	 ***************************************************/

	public List<CarYear> queryByCarModel(String carmodel) {
		List<CarYear> mList = null;
		try {
			// On a DbException the result is null rather than an empty list, so callers have to
			// check for null.
			mList = db_cache.findAll(Selector.from(CarYear.class).where(
					"carModel", "=", carmodel));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mList;
	}

	/***************************************************
	 * ----根据视频id(videoID)获取该视频的目录------------------------------
	 ***************************************************/

	public List<Catalogue> queryByCata(String videoId) {
		List<Catalogue> mList = null;
		try {
			mList = db_cache.findAll(Selector.from(Catalogue.class).where(
					"videoId", "=", videoId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mList;
	}

	/***************************************************
	 * ------根据packname 查找收藏的文件---------------------------------
	 ***************************************************/

	public List<PersonalCollection> queryByPackname(String packageName) {
		List<PersonalCollection> mList = null;
		try {
			mList = db_cache.findAll(Selector
					.from(PersonalCollection.class).where("packgeName", "=",
							packageName));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mList;
	}

	/***************************************************
	 * ----根据kind id 查找收藏的列表---------------------------------
	 ***************************************************/

	public List<PersonalCollection> queryByParent(String parent, int saveType) {
		List<PersonalCollection> mList = null;
		try {
			switch (saveType) {
			case DB_IN_SD:
				mList = db_sd.findAll(Selector.from(PersonalCollection.class)
						.where("ground", "=", parent));
				break;
			case DB_IN_CACHE:
				mList = db_cache.findAll(Selector.from(PersonalCollection.class)
						.where("ground", "=", parent));
				break;
			default:
				break;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Never returns null: a failed query, or a saveType other than the two constants, yields
		// an empty list.
		if (mList == null)
			mList = new ArrayList<PersonalCollection>();
		return mList;
	}

	/***************************************************
	 * 根据appColumnId查找用户行为记录
	 ***************************************************/
	public UserAction queryUserAction(String appColumnId) {
		UserAction entity = null;
		try {
			Selector selector = Selector.from(UserAction.class).where(
					"appColumnId", "=", appColumnId);
			entity = db_cache.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/*******************************************************************
	 * 根据省份名关键词和数据库中存在的省名相比较，获取该省对应的id
	 ********************************************************************/

	public Province queryByProvince(String pName) {
		Province mp = null;
		try {
			// LIKE with a trailing % is a prefix match, so pName Hebei finds a row named Hebei
			// Province. Only the first match is returned, and any % or _ inside pName acts as a
			// wildcard.
			mp = db_cache.findFirst(Selector.from(Province.class).where(
					"provName", "LIKE", pName + "%"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mp;
	}

	/*******************************************************************
	 * 根据省id 获取该省份名
	 ********************************************************************/

	public Province queryProvByprovId(String pId) {
		Province mp = null;
		try {
			mp = db_cache.findFirst(Selector.from(Province.class).where(
					"provId", "=", pId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mp;
	}

	/*******************************************************************
	 * 根据省id 获取该省已经关注的4s店列表
	 ********************************************************************/

	public List<Car4sshop> queryCarShopByproID(String provId) {
		List<Car4sshop> mShops = null;
		try {
			mShops = db_sd.findAll(Selector.from(Car4sshop.class).where(
					"provId", "=", provId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mShops;

	}

	/*****************************************************************************************
	 * 根据资源id，判读该资源是否已经在视频的缓存数据db中，若不在，返回null，否则返回对应的实体
	 ******************************************************************************************/
	public VideoDown querydownVideo(String resId) {
		VideoDown mVideoDown = null;
		try {
			// Null means either that no VideoDown row has this rId or that the query failed;
			// callers cannot tell the two apart.
			mVideoDown = db_cache.findFirst(Selector.from(VideoDown.class)
					.where("rId", "=", resId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mVideoDown;
	}

	// 根据资源id查找收藏记录，未收藏时返回null
	public PersonalCollection queryByresId(String resId, int saveType) {
		PersonalCollection entity = null;
		try {
			// There is no default branch, so any saveType other than the two constants returns
			// null, the same result as not collected.
			switch (saveType) {
			case DB_IN_SD:
				entity = db_sd
						.findFirst(Selector.from(PersonalCollection.class)
								.where("collectId", "=", resId));
				break;
			case DB_IN_CACHE:
				entity = db_cache
						.findFirst(Selector.from(PersonalCollection.class)
								.where("collectId", "=", resId));
				break;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return entity;
	}

	public UserMSG queryMsg(int msgId) {
		UserMSG entity = null;
		try {
			// A message is returned only if it belongs to the current userId preference, so the
			// same msgId stored for another user is not found.
			entity = db_cache.findFirst(Selector.from(UserMSG.class)
					.where("msgId", "=", msgId)
					.and(WhereBuilder.b("userId", "=", getShare("userId", 0))));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return entity;
	}

	// 获取新消息
	public int queryNewMsg() {
		List<UserMSG> list = null;
		try {
			// Counts the current user's rows whose msgState is false; a failed query or an empty
			// table gives 0.
			list = db_cache.findAll(Selector.from(UserMSG.class)
					.where("msgState", "=", false)
					.and(WhereBuilder.b("userId", "=", getShare("userId", 0))));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return (list != null && list.size() > 0 ? list.size() : 0);
	}

	/***************************************************
	 * ---------------------entityType中根据userid 查询所有---------------------------------
	 * ---------------------
	 ***************************************************/
	@SuppressWarnings("hiding")
	public <T> List<T> queryByuserID(Class<?> entityType) {
		List<T> list = null;
		try {
			// T is not tied to entityType, so the caller's assignment sets the element type
			// unchecked, and a mismatch only shows up later as a ClassCastException.
			list = db_cache.findAll(Selector.from(entityType).where("userId",
					"=", getShare("userId", 0)));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// An empty list replaces null, so callers can iterate without a null check.
		return list == null ? new ArrayList<T>() : list;
	}

	/***************************************************
	 * ----查询单个表中所有数据---------------------------------
	 ***************************************************/

	@SuppressWarnings("hiding")
	public <T> List<T> queryList(Class<T> entityType) {
		List<T> list = null;
		try {
			list = db_cache.findAll(entityType);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 构建空list对象
		if (list == null) {
			list = new ArrayList<T>();
		}
		return list;
	}

	/***************************************************
	 * ----查询SDCARD中单个表中所有数据-------
	 ***************************************************/

	@SuppressWarnings("hiding")
	public <T> List<T> queryInSdList(Class<T> entityType) {
		List<T> list = null;
		try {
			list = db_sd.findAll(entityType);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 构建空list对象
		if (list == null) {
			list = new ArrayList<T>();
		}
		return list;
	}

	/***************************************************
	 * =====================其他业务================================
	 ***************************************************/

	/***************************************************
	 * 清理视频缓存
	 * 
	 */
	public void clearCacheVideo(final Handler handler) {
		final File file_video = new File(BaseConst.VIDEO_CACHEPATH);
		// Deletion runs on a new thread so the caller is not blocked. Message 0 is sent when the
		// work ends, whether or not every file was removed, and it arrives on the Handler's own
		// thread.
		new Thread() {
			@Override
			public void run() {
				deleteFilesByDirectory(file_video);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/***************************************************
	 * 清理图片缓存
	 * 
	 */
	public void clearCacheImg(final Handler handler) {
		final File file_img = new File(BaseConst.IMG_CACHEPATH);
		new Thread() {
			@Override
			public void run() {
				deleteFilesByDirectory(file_img);
				// Sends what=1, which lets the Handler tell this job apart from the video
				// clean-up, which sends 0.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	/***************************************************
	 * 清除安装包/file/file_zip
	 * 
	 */
	public void clearPackage(final Handler handler,String packageName) {
		// For packageName demo, the targets are ROOT_PATH + demo.zip and the folder ROOT_PATH +
		// demo. Both paths are built before the thread starts, and completion is reported with
		// what=1.
		final File file_zip = new File(BaseConst.ROOT_PATH + packageName + ".zip");
		final File file_unzip = new File(BaseConst.ROOT_PATH + packageName);
		new Thread() {
			@Override
			public void run() {
				if(file_zip.exists())
					file_zip.delete();
				if(file_unzip.exists())
					deleteFile(file_unzip);
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	public void deleteFile(File file) {
		// Children are removed before their folder because File.delete fails on a directory that
		// is not empty. When listFiles returns null, the folder is treated as empty and deleted
		// directly.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
				return;
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
				}else {
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
					file.delete();
				}
			}
		}
	}

	/**
	 * deleteFilesByDirectory(删除文件夹下的所有文件)
	 */
	private void deleteFilesByDirectory(File directory) {
		// Only direct entries are deleted. File.delete fails on a subfolder that still has
		// contents, so such a subfolder and its files stay, and the folder itself is kept.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/***************************************************
	 * 获取文件大小
	 * 
	 */
	public static long getFolderSize(File file) {

		long size = 0;
		try {
			// Sums file lengths and recurses into subfolders, so a folder with a 3-byte file and a
			// subfolder holding a 5-byte file gives 8. When file is not a readable directory,
			// listFiles returns null, the loop throws, and the catch returns whatever was summed
			// so far, which here is 0.
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				// 如果下面还有文件
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i]);
				} else {
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Closes both databases, which are shared by every caller of getInstance; the next
	 * getInstance opens them again.
	 */
	public void destroy() {
		// 释放资源的方法
		db_cache.close();
		db_sd.close();
		// Nulling the handles is what lets the next getInstance reopen them; sp is kept. Any
		// instance method called before that reopen hits a null handle.
		db_cache = null;
		db_sd = null;
	}

}
