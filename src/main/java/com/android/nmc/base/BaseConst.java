/*
 * Holds app-wide constants and a small amount of mutable static state: shared-preference keys,
 * intent and display codes, server endpoint URLs and paths on external storage. The per-package
 * resource paths are built from CONFIG_PATH, which setCategoryPath sets under ROOT_PATH. Every
 * getter that appends to CONFIG_PATH needs that call to have happened first, because until then
 * the field is null and string concatenation yields the text null. setDownPackage and
 * setClassImage store values that their getters return unchanged, and the menu flag starts false.
 */
package com.android.nmc.base;

import android.os.Environment;

public class BaseConst {
	/**
	 * Compile-time constant, so any code that branches on it is fixed at build time.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Folder fragments that the getters below append to CONFIG_PATH; each starts with a slash,
	 * which supplies the separator after the package name.
	 */
	private static final String WALLPAPER = "/wallpaper/";
	private static final String HTML_PATH = "/html/";
	private static final String HTML_NAME = "/index.html";
	private static final String VIDEO_PATH = "/video/";
	private static final String IMG_PATH = "/picture/";
	/**
	 * getCategoryPath appends this to CONFIG_PATH, giving ROOT_PATH + package + /category.xml.
	 */
	public static final String CONFIG_NAME = "/category.xml";
	public static final String RESOURCE_ID = "resId";

	/**
	 * 调到不同界面的数据
	 */
	public static final String WEB_TYPE = "webType";
	public static final String WEB_LINKED = "linked";
	public static final String WEB_LIGHT = "light";
	public static final String LIGHT = "61";
	/**
	 * 字体信息
	 */
	public static final int TEXT_SMALL = 0;
	public static final int TEXT_NORMAL = 1;
	public static final int TEXT_BIG = 2;

	/**
	 * 颜色信息
	 */
	public static final int COLOR_RED = 0;
	public static final int COLOR_BLUE = 1;
	public static final int COLOR_GOLD = 2;

	/**
	 * 法律声明 免责条款
	 */
	public static final int LAGEL_NOTIC = 1;
	public static final int DISCLAIMER = 2;

	/**
	 * 本地存储的key
	 */
	public static final String SP_TOKEN = "token";
	public static final String SP_USERNAME = "username";
	/**
	 * VideoAdapter reads this key with a default of 0 to decide login state; a value of 0 or less
	 * means no user.
	 */
	public static final String SP_USERID = "userId";
	public static final String SP_USER = "user";
	/**
	 * Stored values are found only under this exact key text, so changing its spelling would
	 * orphan existing entries.
	 */
	public static final String SP_PASSWORD = "pasword";
	public static final String SP_FIRST_INSTALL = "first_install";
	public static final String NEWVERSION = "MYNEWVERSION";
	public static final String VERSION = "MYVERSION";
	public static final String TEXT_SIZE = "text_size";
	public static final String CURRENT_PACKAGE = "current_package";
	public static final String CURRENT_PACKAGE_VERISON = "current_package_verison";
	public static final String DOWNAPK = "downapk";
	/**
	 * url的值
	 */
	public static final String URL_HEAD = "http://203.0.113.5:8201/cms-web";

	/**
	 * Each endpoint repeats URL_HEAD in full instead of concatenating it, so a change of host or
	 * context path has to be made on every line.
	 */
	public static final String URL_LOGIN = "http://203.0.113.5:8201/cms-web/api/cms/user/login";
	public static final String URL_LOGOUT = "http://203.0.113.5:8201/cms-web/api/cms/user/logout";
	public static final String URL_LOSTPWD = "http://203.0.113.5:8201/cms-web/api/cms/user/pwd/forget";
	public static final String URL_CHANGEPWD= "http://203.0.113.5:8201/cms-web/api/cms/user/pwd/upd";
	public static final String URL_PROVLIST = "http://203.0.113.5:8201/cms-web/api/base/prov/list";
	public static final String URL_REGISTER = "http://203.0.113.5:8201/cms-web/api/cms/user/register";
	public static final String URL_VIDEO = "http://203.0.113.5:8201/cms-web/api/car/video/list";
	public static final String URL_FEEDBACK = "http://203.0.113.5:8201/cms-web/api/caruser/feedback/add";
	public static final String URL_PACKAGE_VERSION = "http://203.0.113.5:8201/cms-web/api/car/resource/offline/version/check";
	public static final String URL_CARLIST = "http://203.0.113.5:8201/cms-web/api/car/list";
	public static final String URL_CARLIST_IMAGE = "http://203.0.113.5:8201/cms-web/api/carclass/rootpic/download";
	public static final String URL_4SSHOP = "http://203.0.113.5:8201/cms-web/api/car/4sshop/list";
	public static final String URL_COLLECT_4SHOP = "http://203.0.113.5:8201/cms-web/api/caruser/4sshop/collection/addOrDel";
	public static final String URL_4SHOPLIST = "http://203.0.113.5:8201/cms-web/api/caruser/4sshop/collection/list";
	public static final String URL_BIND_DOWNLOAD = "http://203.0.113.5:8201/cms-web/api/caruser/download/bind";
	public static final String URL_BIND_DOWNLIST = "http://203.0.113.5:8201/cms-web/api/caruser/download/bind/list";
	public static final String URL_USERACTION = "http://203.0.113.5:8201/cms-web/api/caruser/action/add";
	public static final String URL_DOWNLOADAPP = "http://203.0.113.5:8201/cms-web/api/app/download";
	public static final String URL_APP_VERISON = "http://203.0.113.5:8201/cms-web/api/app/version/check";
	public static final String URL_DOWNLOADZIP = "http://203.0.113.5:8201/cms-web/api/car/resource/offline/download";
	public static final String URL_CHECKOUT_COLLECTION = "http://203.0.113.5:8201/cms-web/api/caruser/resource/collection/list";
	public static final String URL_SYNCHRONIZE_COLLECTION = "http://203.0.113.5:8201/cms-web/api/caruser/resource/collection/sync";
	public static final String URL_MESSAGE = "http://203.0.113.5:8201/cms-web/api/caruser/message/list";
	public static final String URL_DELMSG = "http://203.0.113.5:8201/cms-web/api/caruser/message/del";

	/**
	 * Resolved once, when the class is first loaded; every cache and package path below inherits
	 * that value.
	 */
	public static final String SD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Ends with a slash, so the package name from setCategoryPath follows directly without one.
	 */
	public static final String ROOT_PATH = BaseConst.SD_PATH + "/nmc/";
	/**
	 * Cache folders nest under ROOT_PATH; e.g. with an external root of /sdcard this gives
	 * /sdcard/nmc/cache/video/ and /sdcard/nmc/cache/img/.
	 */
	public static final String CachePATH = ROOT_PATH + "cache/";
	public static final String VIDEO_CACHEPATH = CachePATH + "video/";
	public static final String IMG_CACHEPATH = CachePATH + "img/";
	// 服务器返回码
	public static final String TOKEN_FAILURE = "020003"; // token失效

	/**
	 * Set only by setCategoryPath and null until then.
	 */
	private static String CONFIG_PATH;
	private static String SP_DOWNPACKAGE;

	/**
	 * e.g. package pkg gives ROOT_PATH + pkg, and getPacturePath then returns
	 * .../nmc/pkg/picture/, the folder VideoAdapter puts in front of relative picture names.
	 */
	public static void setCategoryPath(String packageName) {
		CONFIG_PATH = ROOT_PATH + packageName;
	}

	public static String getCategoryPath() {
		return CONFIG_PATH + CONFIG_NAME;
	}

	public static String getHtmlPath(String resIndex) {
		// HTML pages are named by resource index; e.g. index 12 resolves to CONFIG_PATH +
		// /html/12.html.
		return CONFIG_PATH + HTML_PATH + resIndex + ".html";
	}

	public static String getPacturePath() {
		return CONFIG_PATH + IMG_PATH;
	}

	public static String getWallPaperPath() {
		return CONFIG_PATH + WALLPAPER;
	}
	
	public static String getVideo() {
		return CONFIG_PATH + VIDEO_PATH;
	}

	public static String getClassImage() {
		return classImage;
	}

	public static void setClassImage(String classImage) {
		BaseConst.classImage = classImage;
	}

	private static String CAR_PICURL;
	private static String classImage;

	/**
	 * Stores the package name and picture URL together; getDownPackage and getDownPic return them
	 * until the next call, and both are null before any call.
	 */
	public static void setDownPackage(String packageName, String picUrl) {
		SP_DOWNPACKAGE = packageName;
		CAR_PICURL = picUrl;
	}

	public static String getDownPackage() {
		return SP_DOWNPACKAGE;
	}

	public static String getDownPic() {
		return CAR_PICURL;
	}

	// 无车返回菜单状态
	private static boolean NmcMenueState = false;

	/**
	 * The flag is static, so its value is shared across the process and lasts until the process
	 * ends or this setter runs again.
	 */
	public static void setNmcMenueState(boolean NmcMenueState) {
		BaseConst.NmcMenueState = NmcMenueState;
	}

	public static boolean getNmcMenueState() {
		return NmcMenueState;
	}
}
