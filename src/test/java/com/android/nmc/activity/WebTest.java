package com.android.nmc.activity;

import static com.android.nmc.activity.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.VideoView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;

public class WebTest extends AppTestBase {

	static String html(String index) {
		return "file://" + BaseConst.ROOT_PATH + "星驰_2015/html/" + index + ".html";
	}

	static String title(WebActivity web) {
		return visibleText(web.findViewById(R.id.myactionbar));
	}

	static CheckBox star(WebActivity web) {
		// The star is found under the action bar by the numeric id 1235.
		return (CheckBox) web.findViewById(R.id.myactionbar).findViewById(1235);
	}

	static void back(WebActivity web) {
		// Back arrives through onKeyDown, the hardware-key path, unlike the action bar's own back
		// button.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageLoadsWithLinksDirectoryAndOwnBack() throws Exception {
		applyPackage("星驰_2015");
		// A "text_size" of 2 gives the page a text zoom of 125.
		CacheManager.getInstance().putShare("text_size", 2);
		Page page = PackageManager.getInstance().findPageById("201");
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("page", page).putExtra("ground", "maintain")).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		ShadowWebView sv = shadowOf(view);
		assertEquals(html("1201"), sv.getLastLoadedUrl());
		assertEquals(125, view.getSettings().getTextZoom());
		assertEquals(View.GONE, web.findViewById(R.id.web_btn_call).getVisibility());

		// an in-page link opens its page
		sv.getWebViewClient().shouldOverrideUrlLoading(view, html("1305") + "?ground=manual&index=1305");
		assertTrue(title(web).contains("一键启动"));
		assertEquals(View.VISIBLE, web.findViewById(R.id.web_rl_video).getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.web_btn_dir).getVisibility());
		// the screen's own back returns to the first page
		((android.view.ViewGroup) web.findViewById(R.id.myactionbar)).getChildAt(0).performClick();
		assertEquals(html("1201"), sv.getLastLoadedUrl());
		assertTrue(title(web).contains("保养周期"));
		assertFalse(web.isFinishing());

		// the side directory
		web.findViewById(R.id.web_btn_dir).performClick();
		assertEquals(View.VISIBLE, web.findViewById(R.id.mydir).getVisibility());
		ListView dir = (ListView) web.findViewById(R.id.weblist);
		// The directory holds the first page's two catalogue entries, 201 and 202; tapping index 1
		// loads 1202 and closes the directory.
		assertEquals(2, dir.getAdapter().getCount());
		assertEquals("机油更换\n", visibleText(dir.getAdapter().getView(1, null, dir)));
		shadowOf(dir).performItemClick(1);
		assertEquals(html("1202"), sv.getLastLoadedUrl());
		assertTrue(title(web).contains("机油更换"));
		assertEquals(View.GONE, web.findViewById(R.id.mydir).getVisibility());

		web.findViewById(R.id.web_btn_main).performClick();
		assertEquals(MainActivity.class.getName(), started(web));
		assertTrue(web.isFinishing());
	}

	/** The result as the caller gets it: parcelled when the screen finishes. */
	static Intent sent(Intent i) {
		Parcel p = Parcel.obtain();
		// Writing to a Parcel and reading back gives the intent in the form the caller receives
		// it, so the PersonalCollection list must survive parcelling.
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(p);
	}

	/** Taps play; on a phone a VideoView without a source can't pause (Robolectric's shadow says it can). */
	static VideoView play(WebActivity web) {
		VideoView v = (VideoView) web.findViewById(R.id.web_videoview);
		// stopPlayback comes first so the view has no source, as on a phone, before play is
		// tapped.
		v.stopPlayback();
		web.findViewById(R.id.web_video_iv_player).performClick();
		return v;
	}

	/** Opens the page, taps its star and closes it; tells whether the star was on. */
	static boolean toggleStar(Intent i) {
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, i).setup();
		boolean was = star(c.get()).isChecked();
		star(c.get()).performClick();
		// The full pause, stop and destroy lifecycle runs so that the star change is stored on
		// close.
		c.pause().stop().destroy();
		return was;
	}

	@Test
	public void favouriteIsStoredForGuestOrUserAndReturnedToCaller() throws Exception {
		applyPackage("星驰_2015");
		QuickActivity quick = Robolectric.buildActivity(QuickActivity.class).setup().get();
		// Row 1 of the quick list opens page 102.
		shadowOf((ListView) quick.findViewById(R.id.listview)).performItemClick(1);
		Intent open = nextStarted(quick);
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, open).setup();
		WebActivity web = c.get();
		assertFalse(star(web).isChecked());
		star(web).performClick();
		back(web);
		// Back with a changed star sets result code 1, and the result carries the added favourite
		// under "addCol".
		assertEquals(1, shadowOf(web).getResultCode());
		Intent result = sent(shadowOf(web).getResultIntent());
		c.pause().stop().destroy();
		ArrayList<PersonalCollection> added = result.getParcelableArrayListExtra("addCol");
		assertEquals("102", added.get(0).getCollectId());
		// the guest's favourite is in the SD database only
		CacheManager cm = new CacheManager();
		assertNotNull(cm.queryByresId("102", CacheManager.DB_IN_SD));
		assertNull(cm.queryByresId("102", CacheManager.DB_IN_CACHE));
		// Returning that result to QuickActivity marks row 1 as collected, without reloading from
		// the database.
		shadowOf(quick).receiveResult(open, 1, result);
		ListView list = (ListView) quick.findViewById(R.id.listview);
		assertTrue(((Page) list.getAdapter().getItem(1)).getCollect_state());

		// a logged-in user does not see the guest's favourite; theirs goes to the app database
		cm.putShare("userId", 5);
		Intent user = new Intent().putExtra("page", PackageManager.getInstance().findPageById("102"))
				.putExtra("ground", "maintain");
		assertFalse(toggleStar(user));
		PersonalCollection mine = cm.queryByresId("102", CacheManager.DB_IN_CACHE);
		assertEquals("maintain", mine.getGround());
		assertEquals("星驰_2015", mine.getPackgeName());
		assertTrue(toggleStar(user));
		assertNull(cm.queryByresId("102", CacheManager.DB_IN_CACHE));
		assertNotNull(cm.queryByresId("102", CacheManager.DB_IN_SD));
	}

	@Test
	public void videoPlaysFromPackageOrIsDownloadedIntoCache() throws Exception {
		applyPackage("星驰_2015_v");
		Page page = PackageManager.getInstance().findPageById("103");
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("page", page).putExtra("ground", "manual")).setup().get();
		VideoView video = play(web);
		// In the "_v" package, page 103's video plays straight from the package's video directory.
		assertEquals(BaseConst.ROOT_PATH + "星驰_2015_v/video/v71.mp4", shadowOf(video).getVideoURIString());
		// a linked page whose video is not in the local list fetches its own, not the last one
		PackageManager.getInstance().getList_video().remove(1);
		WebView view = (WebView) web.findViewById(R.id.webView);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, html("1305") + "?ground=manual&index=1305");
		final VideoView v72 = play(web);
		waitFor(() -> String.valueOf(shadowOf(v72).getVideoURIString()).endsWith("一键启动演示72.mp4"));

		// Without "_v" the package holds no videos, so page 103's video is downloaded into
		// VIDEO_CACHEPATH, the file is not empty, and a VideoDown record for 71 is kept.
		applyPackage("星驰_2015");
		page = PackageManager.getInstance().findPageById("103");
		web = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra("page", page).putExtra("ground", "manual")).setup().get();
		final VideoView v2 = play(web);
		waitFor(() -> shadowOf(v2).getVideoURIString() != null);
		String cached = shadowOf(v2).getVideoURIString();
		assertTrue(cached, cached.startsWith(BaseConst.VIDEO_CACHEPATH));
		assertTrue(new File(cached).length() > 0);
		assertNotNull(CacheManager.getInstance().querydownVideo("71"));

	}
}
