/*
 * Exercises the screen that lists the favourites of one section, grouped by the package each was
 * saved under. Each test stores favourites through CacheManager and opens the screen with the
 * section in the "parent" extra. It reads the groups back as text with shown(), taps children with
 * tap(), and then checks the started Intent, the stored current package or the dialog shown. A
 * package set up with download() must be fully unpacked before a test relies on it being on the
 * phone.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.android.manager.CacheManager;
import com.android.manager.DownloadManager;
import com.android.model.Car4sshop;
import com.android.model.CarVideo;
import com.android.model.PersonalCollection;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.service.DownloadService;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Favourites of one group (CollectionDetailActivity): grouping and what a tap leads to. */
public class CollectionDetailTest extends AppTestBase {

	/** Downloads a served package through the app's download manager, as DownLoadManagerActivity does. */
	static void download(final String pkg) throws Exception {
		// Uses the app's own DownloadManager from DownloadService, so the zip goes through the
		// same queue and unpacking as a real download.
		final DownloadManager dm = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
		// The package name is URL-encoded into the request path because it holds non-ASCII
		// characters; the zip is written under BaseConst.ROOT_PATH with the same name.
		dm.addNewDownload(BaseConst.URL_DOWNLOADZIP + "/" + URLEncoder.encode(pkg, "UTF-8") + ".zip", pkg, "1.0", null,
				BaseConst.ROOT_PATH + pkg + ".zip", true, false, null);
		// Downloading and unpacking run off the test thread, so the test polls until the package
		// is unpacked before anything applies or opens it.
		waitFor(() -> unpacked(pkg));
	}

	/**
	 * Builds a favourite tagged with its package, which is the key the detail screen groups by.
	 */
	static PersonalCollection fav(String ground, String child, String id, String pkg) {
		PersonalCollection c = new PersonalCollection(ground, child, id);
		c.setPackgeName(pkg);
		return c;
	}

	static CollectionDetailActivity open(String parent) {
		return Robolectric.buildActivity(CollectionDetailActivity.class, new Intent().putExtra("parent", parent)).setup().get();
	}

	static ExpandableListView list(CollectionDetailActivity a) {
		return (ExpandableListView) a.findViewById(R.id.lv_collect_detail);
	}

	/** Group titles with their children's titles, e.g. "星驰_2015: 座椅调节, 空调使用". */
	static String shown(CollectionDetailActivity a) {
		// Reads each group and child view through the adapter, so collapsed groups are included;
		// the result has one line per group, such as "A: x, y\n", and is empty when there are no
		// groups.
		ExpandableListView lv = list(a);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			sb.append(visibleText(ad.getGroupView(g, false, null, lv)).trim()).append(':');
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				sb.append(c == 0 ? " " : ", ").append(visibleText(ad.getChildView(g, c, false, null, lv)).trim());
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	static void tap(CollectionDetailActivity a, int group, int child) {
		ExpandableListView lv = list(a);
		// Expands first: a child of a collapsed group has no flat list position, so the click
		// would land on another row.
		lv.expandGroup(group);
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/**
	 * Only favourites of the requested section are listed, so the quick favourite is left out;
	 * here the current package's group comes first.
	 */
	@Test
	public void groupsByPackageAndOpensAPageOfTheCurrentPackage() throws Exception {
		applyPackage("星驰_2015");
		CacheManager.getInstance().savelistInSd(Arrays.asList(fav("manual", "安全带使用", "311", "星驰_2015"),
				fav("manual", "安全带使用", "26311", "云途_2016"), fav("manual", "儿童座椅", "312", "星驰_2015"),
				fav("quick", "座椅调节", "103", "星驰_2015")));
		CollectionDetailActivity a = open("manual");
		// Two packages hold a favourite with the same title, and each stays in its own group.
		assertEquals("星驰_2015: 安全带使用, 儿童座椅\n云途_2016: 安全带使用\n", shown(a));
		// Group 0, child 1 is the current package's second favourite, id 312.
		tap(a, 0, 1);
		settle(50);
		Intent web = nextStarted(a);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("manual", web.getStringExtra("ground"));
		assertEquals("312", web.getStringExtra("resId"));
	}

	/**
	 * Covers four cases across two screens: a video of the current package, a page of a downloaded
	 * package, a video the newly applied package lacks, and a package not on the phone. The order
	 * matters, because opening the page applies its package and changes the current package for
	 * the steps after it.
	 */
	@Test
	public void aTapPlaysAppliesFetchesTheVideoOrOffersTheDownload() throws Exception {
		// Puts a second package on the phone so that its favourites can be applied without a
		// download.
		download("星驰_2016");
		applyPackage("星驰_2015_v");
		CacheManager.getInstance().savelistInSd(Arrays.asList(fav("video", "座椅调节演示", "71", "星驰_2015"),
				fav("video", "一键启动演示", "1672", "星驰_2016"), fav("manual", "儿童座椅", "16312", "星驰_2016"),
				fav("manual", "安全带使用", "26311", "云途_2016")));

		// a video of the current package plays from the package
		CollectionDetailActivity videos = open("video");
		// Group 0 is the current package, so the video plays from the package's own file and not
		// from the server.
		tap(videos, 0, 0);
		CarVideo v = (CarVideo) nextStarted(videos).getSerializableExtra("video");
		assertEquals("71", v.getrId());
		assertEquals("v71.mp4", v.getVideoUrl());

		// a page of another downloaded package applies that package, then opens
		CollectionDetailActivity pages = open("manual");
		assertEquals("星驰_2016: 儿童座椅\n云途_2016: 安全带使用\n", shown(pages));
		tap(pages, 0, 0);
		// The tap on group 0 applies the downloaded package before opening the page, and that runs
		// in the background, so the start is awaited rather than read at once.
		waitFor(() -> shadowOf(pages).peekNextStartedActivity() != null);
		assertEquals("16312", nextStarted(pages).getStringExtra("resId"));
		assertEquals("星驰_2016", CacheManager.getInstance().getShare("current_package", null));

		// a video the applied package lacks is fetched from the server's video list
		videos = open("video");
		// The screen is reopened so its groups reflect the package just applied; group 1, child 0
		// is the favourite with id 1672, and its URL comes from the server's list.
		tap(videos, 1, 0);
		// This final copy exists for the lambda below, because videos was reassigned.
		final CollectionDetailActivity vs = videos;
		waitFor(() -> shadowOf(vs).peekNextStartedActivity() != null);
		v = (CarVideo) nextStarted(videos).getSerializableExtra("video");
		assertEquals("1672", v.getrId());
		assertTrue(v.getVideoUrl(), v.getVideoUrl().startsWith("http://203.0.113.5:8201/cms-web/file/packages/"));

		// a package not on the phone is looked up in the car list and offered for download
		tap(pages, 1, 0);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// This step reuses the manual screen opened earlier. Its group 1 is the package that was
		// never downloaded, so the lookup ends in a download dialog instead of a start.
		d.findViewById(R.id.dlg_down_btn_down).performClick();
		assertEquals(UserAgreeActivity.class.getName(), nextStarted(pages).getComponent().getClassName());
		// Confirming the download leads to the user agreement first, and the package queued for
		// download is the video variant.
		assertEquals("云途_2016_v", BaseConst.getDownPackage());
	}

	/**
	 * The emergency section adds a group for followed dealers after the package groups.
	 * Unfollowing on the dealer screen must remove that group once its result comes back.
	 */
	@Test
	public void emergencyAddsFollowedDealersAndUnfollowingOneRemovesIt() throws Exception {
		applyPackage("星驰_2015");
		// Follows a dealer through CollectionTest, which stores it for the current user along with
		// the provinces the screen needs.
		String name = CollectionTest.followDealer().getName();
		CacheManager.getInstance().savelistInSd(Arrays.asList(fav("emergency", "安全带使用", "311", "星驰_2015")));
		CollectionDetailActivity a = open("emergency");
		assertEquals("星驰_2015: 安全带使用\n大众汽车经销商: " + name + "\n", shown(a));
		tap(a, 1, 0);
		Intent toShop = nextStarted(a);
		assertEquals(MaintenanceShopActivity.class.getName(), toShop.getComponent().getClassName());

		// The dealer screen is driven with the very Intent the favourites screen started, so it
		// shows the same dealer.
		ActivityController<MaintenanceShopActivity> shop = Robolectric.buildActivity(MaintenanceShopActivity.class, toShop).setup();
		assertEquals(name, visibleText(shop.get().findViewById(R.id.tv_shop_name)).trim());
		shop.get().findViewById(1235).performClick(); // the star: unfollow
		shop.get().findViewById(1234).performClick(); // back
		// The dealer screen is taken through its closing steps before its result is passed back,
		// as the system would do on leaving it.
		shop.pause().stop().destroy();
		// Hands the dealer screen's result to the favourites screen, which then rebuilds its list
		// without the dealer.
		shadowOf(a).receiveResult(toShop, shadowOf(shop.get()).getResultCode(), shadowOf(shop.get()).getResultIntent());
		assertEquals("星驰_2015: 安全带使用\n", shown(a));
		// No dealer is left stored for the current user.
		assertEquals(0, CacheManager.getInstance().queryByuserID(Car4sshop.class).size());
	}
}
