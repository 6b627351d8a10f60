/*
 * Drives LoadingActivity and the screens it starts through Robolectric, against the `server` stub,
 * and checks where each start leads. A first run goes through the guide to the car list. A later
 * run checks versions and opens MainActivity once, offers the app and package updates when the
 * server reports newer versions, and still reaches MainActivity when the checks fail. Each test
 * sets the "fistlogin" share and calls applyPackage before it builds the activity, because both
 * are read when the activity starts. The last test reads PackageManager's parsed lists and
 * flattens them with the pages, cats, pics and catalogues helpers, so one assertEquals covers a
 * whole tree.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.CarVideo;
import com.android.model.Catalogue;
import com.android.model.Category;
import com.android.model.HotDot;
import com.android.model.HotdotDetail;
import com.android.model.InterPic;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 1 and 2: the first run and the later runs of LoadingActivity; the parsing of category.xml. */
public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsSplashThenGuideThenCarList() throws Exception {
		// Unlike the later-run tests, this one puts no "fistlogin" share first, so the loading
		// screen's next intent is GuideActivity rather than MainActivity or ChooseCarActivity.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent guideIntent = nextStarted(loading);
		assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		// The guide has four pages, and the try button stays invisible until the last one (index
		// 3) is current.
		assertEquals(4, pager.getAdapter().getCount());
		View tryButton = guide.findViewById(R.id.guide_btn_try);
		assertEquals(View.INVISIBLE, tryButton.getVisibility());
		pager.setCurrentItem(3);
		// The page change and the button's visibility are given time to settle before the button
		// is checked again.
		settle(100);
		assertEquals(View.VISIBLE, tryButton.getVisibility());
		tryButton.performClick();
		assertEquals(ChooseCarActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
		// Leaving the guide stores "fistlogin" as true, the same value the later-run tests put
		// themselves to skip the guide.
		assertTrue(CacheManager.getInstance().getShare("fistlogin", false));
	}

	/** What the first session keeps in the SD database is there at the next start. */
	@Test
	public void firstRunKeepsTheSessionsSdDatabase() throws Exception {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		CacheManager.getInstance().saveEntityInSd(new PersonalCollection("quick", "钥匙与门锁", "102"));
		// The record is queried only after newProcess(), so it has to outlive that restart and not
		// just this CacheManager instance.
		newProcess();
		assertNotNull(CacheManager.getInstance().queryByresId("102", CacheManager.DB_IN_SD));
		CacheManager.getInstance().destroy(); // closed, then opened again by getInstance
		assertNotNull(CacheManager.getInstance().queryByresId("102", CacheManager.DB_IN_SD));
	}

	/** A later run with a package: class picture, app check, package check, then MainActivity once. */
	@Test
	public void laterRunOnlineChecksAppAndPackageThenOpensMainOnce() throws Exception {
		// A package is applied and "fistlogin" is true, which makes this the later-run case that
		// asks the server for both the app version and the package version.
		applyPackage("星驰_2015");
		CacheManager.getInstance().putShare("fistlogin", true);
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The next intent comes asynchronously, so it is polled for; the one-element array lets
		// the lambda store it, since a lambda can only assign through an effectively final
		// reference.
		waitFor(() -> (next[0] = nextStarted(loading)) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// The app check stores the served version, "1.0", under "MYNEWVERSION".
		assertEquals("1.0", CacheManager.getInstance().getShare("MYNEWVERSION", null));
		assertTrue(BaseConst.getClassImage().endsWith("xingchi-2015-class.png"));
		settle(500);
		// Five more seconds of main-looper time run every delayed task due by then, and still no
		// second intent is started: MainActivity is opened once, and the loading screen is
		// finishing.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertNull(nextStarted(loading));
		assertTrue(loading.isFinishing());
	}

	/** Offline with a package, or online without one, it goes straight on. */
	@Test
	public void laterRunOfflineOrWithoutPackageGoesStraightOn() throws Exception {
		applyPackage("星驰_2015");
		CacheManager.getInstance().putShare("fistlogin", true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// Clearing the active network makes the device read as offline; the original info is kept
		// in `network` and restored before the online half of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
		final LoadingActivity offline = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(offline)) != null); // the package is read off the main thread
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

		shadowOf(cm).setActiveNetworkInfo(network);
		// The share holds the text "null" instead of a package name, and with it the online start
		// goes to ChooseCarActivity instead of MainActivity.
		CacheManager.getInstance().putShare("current_package", "null");
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor(() -> (next[0] = nextStarted(loading)) != null);
		assertEquals(ChooseCarActivity.class.getName(), next[0].getComponent().getClassName());
	}

	/** A newer app offers the update (installed only with the same signer); a newer package offers its download. */
	@Test
	public void newerAppAndPackageAreOffered() throws Exception {
		applyPackage("星驰_2015");
		CacheManager.getInstance().putShare("fistlogin", true);
		// App 2.0 and package 1.1 are both newer than the installed 1.0, so both offers appear;
		// the finally block puts the server back to 1.0 for the tests that follow.
		server.setAppVersion("2.0", false);
		server.setPackageVersion("星驰", "2015", "1.1");
		try {
			LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			Dialog update = waitForDialog("有新版本，是否更新？");
			// In the update dialog dlg_regist_call turns the update down, so the package dialog
			// follows; there dlg_regist_know accepts and starts DownLoadManagerActivity with the
			// package name as the "packageName" extra.
			update.findViewById(R.id.dlg_regist_call).performClick();
			Dialog pkg = waitForDialog("车型包有新版本！");
			pkg.findViewById(R.id.dlg_regist_know).performClick();
			Intent down = nextStarted(loading);
			assertEquals(DownLoadManagerActivity.class.getName(), down.getComponent().getClassName());
			assertEquals("星驰_2015", down.getStringExtra("packageName"));

			// accepting the update downloads the apk; the served file isn't signed as this app
			loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			// On the second run dlg_regist_know accepts the app update. The test then waits for
			// the failure toast, checks that the apk was saved under ROOT_PATH as nmc_2.0.apk, and
			// checks that no next screen was started.
			waitForDialog("有新版本，是否更新？").findViewById(R.id.dlg_regist_know).performClick();
			waitFor(() -> "版本更新失败！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			assertTrue(new java.io.File(BaseConst.ROOT_PATH + "nmc_2.0.apk").exists());
			assertNull(nextStarted(loading));
		} finally {
			server.setAppVersion("1.0", false);
			server.setPackageVersion("星驰", "2015", "1.0");
		}
	}

	/** Failed answers of the version checks (error code, network failure) go on to MainActivity. */
	@Test
	public void failedVersionChecksGoOn() throws Exception {
		applyPackage("星驰_2015");
		CacheManager.getInstance().putShare("fistlogin", true);
		// Both version-check paths get "999999" as their next answer, a code other than the
		// "000000" success code that UserSteps asserts.
		server.failNext("/api/app/version/check", "999999");
		server.failNext("/api/car/resource/offline/version/check", "999999");
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The test waits until the activity is finishing, because only then is its next intent
		// certain to have been sent.
		waitFor(() -> loading.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(loading).getComponent().getClassName());

		cms.CmsServer.setHttpProxy(1); // nothing listens there: the requests fail
		final LoadingActivity offline = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor(() -> offline.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStarted(offline).getComponent().getClassName());
	}

	/** The served package's category.xml as PackageManager.decodeXml reads it (the "_v" one has the videos). */
	@Test
	public void categoryXmlOfServedPackageIsParsed() throws Exception {
		// The "_v" package is the one with videos; the other package is applied again at the end
		// to show that the lists are replaced.
		applyPackage("星驰_2015_v");
		PackageManager pm = PackageManager.getInstance();
		// In cats' format a category prints its id and name, then its page ids in brackets or its
		// subcategories in braces; "21定期保养[201 202]" is category 21 with pages 201 and 202, and
		// the last maintenance category prints no id before its name.
		assertEquals("101 102 103 104", pages(pm.getList_quick()));
		assertEquals("21定期保养[201 202] 22部件更换[203 204] 保养须知[205]", cats(pm.getList_maintence()));
		assertEquals("31驾驶前准备{311座椅与安全带[301 302] 312仪表与指示灯[303 304]} "
				+ "32驾驶操作{321启动与熄火[305 306] 322灯光与雨刮[307 308]}", cats(pm.getList_user()));
		assertEquals("41外观[401 402] 42内饰[403 404] 车型亮点[405]", cats(pm.getList_CarClass()));
		assertEquals("灯光信号[501 502 503] 52常见问题[504 505]", cats(pm.getList_Emergency()));
		// In pics' format each picture prints its hot dots as id:resource ids, followed by
		// ">target" when a detail links to another picture; "c1-2:403>c2" is hot dot c1-2 on
		// resource 403, leading to picture c2.
		assertEquals("c1(c1-1:102 c1-2:403>c2 c1-3:601,602) c2(c2-1:303 c2-2:104 c2-3:101>c1)",
				pics(pm.getList_interpic_car()));
		assertEquals("h1(h1-1:303 h1-2:304>h2 h1-3:303,303) h2(h2-1:304 h2-2:303>h1)",
				pics(pm.getList_interpic_html()));
		StringBuilder v = new StringBuilder();
		for (CarVideo video : pm.getList_video()) {
			v.append(video.getrId()).append(video.getVideoName()).append(' ').append(video.getVideoUrl())
					.append(' ').append(video.getPicUrl()).append(' ').append(video.getPlayTime())
					.append(catalogues(video.getRefResList())).append(' ');
		}
		// Each video prints its rId and name, URL, picture, play time, then its referenced
		// resources as id, name and index; "103座椅调节1103" is resource 103 at index 1103.
		assertEquals("71座椅调节演示 v71.mp4 v71.png 95[103座椅调节1103] "
				+ "72一键启动演示 v72.mp4 v72.png 120[305一键启动1305 306自动启停1306] ", v.toString());
		Page p = pm.getList_maintence().get(0).getPage().get(0);
		// The first maintenance page carries res_index 1201, and its ref_resource_id is 21, the id
		// of the category that holds it.
		assertEquals("保养周期 按里程和时间进行定期保养 1201 21 [201保养周期1201 202机油更换1202]",
				p.getResource_name() + " " + p.getResource_desc() + " " + p.getRes_index() + " "
						+ p.getRef_resource_id() + " " + catalogues(p.getCatalogues()));
		assertEquals("71 q103.png", pm.getList_quick().get(2).getVideo_id() + " " + pm.getList_quick().get(2).getPic_file());
		assertEquals("h1", pm.getList_user().get(0).getSubcategory().get(1).getPage().get(0).getInter_pic_id());
		HotdotDetail d = pm.getList_interpic_html().get(0).getList_hotdot().get(0).getDetails().get(0);
		assertEquals("转速表 detail.png 显示发动机每分钟的转速", d.getDetailTitle() + " " + d.getDetailPicUrl() + " " + d.getDetailDesc());
		// Page 601 is not among the category pages asserted above; it appears only as a hot dot
		// resource in picture c1, and findPageById still finds it.
		assertEquals("发动机舱", pm.findPageById("601").getResource_name());
		// After the package without "_v" is applied, the video list is empty and the quick list
		// still has four pages, so the parsed lists are replaced rather than added to.
		applyPackage("星驰_2015");
		assertEquals(0, pm.getList_video().size());
		assertEquals("101 102 103 104", pages(pm.getList_quick()));
	}

	/**
	 * Joins resource ids with single spaces: the length check puts a space before every id except
	 * the first, and an empty list gives "".
	 */
	private static String pages(List<Page> list) {
		StringBuilder sb = new StringBuilder();
		for (Page p : list) {
			sb.append(sb.length() > 0 ? " " : "").append(p.getResource_id());
		}
		return sb.toString();
	}

	/**
	 * Recurses through subcategories. A category with a non-empty subcategory list prints only the
	 * braces, so its own pages never show; one with a null or empty list prints its pages, so
	 * getPage() must not be null there.
	 */
	private static String cats(List<Category> list) {
		StringBuilder sb = new StringBuilder();
		for (Category c : list) {
			sb.append(sb.length() > 0 ? " " : "").append(c.getId()).append(c.getName());
			if (c.getSubcategory() != null && !c.getSubcategory().isEmpty()) {
				sb.append('{').append(cats(c.getSubcategory())).append('}');
			} else {
				sb.append('[').append(pages(c.getPage())).append(']');
			}
		}
		return sb.toString();
	}

	/**
	 * For each hot dot, `to` keeps only the last non-null target among its details and is printed
	 * once after all resource ids; details 601 and 602 with no target give "c1-3:601,602".
	 */
	private static String pics(List<InterPic> list) {
		StringBuilder sb = new StringBuilder();
		for (InterPic pic : list) {
			sb.append(sb.length() > 0 ? " " : "").append(pic.getId()).append('(');
			String sep = "";
			for (HotDot h : pic.getList_hotdot()) {
				sb.append(sep).append(h.getId()).append(':');
				sep = " ";
				String to = "";
				for (int i = 0; i < h.getDetails().size(); i++) {
					HotdotDetail d = h.getDetails().get(i);
					sb.append(i > 0 ? "," : "").append(d.getResId());
					to = d.getToInterPicId() == null ? to : ">" + d.getToInterPicId();
				}
				sb.append(to);
			}
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * The builder starts with "[", so a length over 1 means an entry has already been written; an
	 * empty list gives "[]".
	 */
	private static String catalogues(List<Catalogue> list) {
		StringBuilder sb = new StringBuilder("[");
		for (Catalogue c : list) {
			sb.append(sb.length() > 1 ? " " : "").append(c.getRes_id()).append(c.getName()).append(c.getResIndex());
		}
		return sb.append(']').toString();
	}

	/** The dialog showing the text, once the HTTP answers have brought it up. */
	static Dialog waitForDialog(final String text) throws Exception {
		// Only the latest dialog is tested, so a dialog shown on top of the wanted one hides it
		// until the text matches.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
		return ShadowDialog.getLatestDialog();
	}
}
