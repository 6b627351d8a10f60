/*
 * Drives the home screen, built through Robolectric with or without an applied car package, and
 * checks where its tiles, carousel pages, search icon, back key and side-menu rows lead by reading
 * the next started intent after each click. The static helpers started, click and resId are shared
 * by every test here. Each test stores its preconditions in CacheManager (package, colour,
 * wallpaper, user id, messages, favourites) before setup() creates the activity. Results are then
 * read back from the views, from the cache and from what the test server received.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.UserMSG;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.view.ActionbarDir;
import com.android.nmc.view.ShowView;
import com.qualcomm.vuforia.samples230.VuforiaSamples.app.ImageTargets.ImageTargets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeTest extends AppTestBase {

	/**
	 * Returns the class name of the next intent the test base reports as started by the activity,
	 * or null when there is none, so a test can assert "nothing opened".
	 */
	static String started(Activity a) {
		Intent i = nextStarted(a);
		return i == null ? null : i.getComponent().getClassName();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Reads the drawable resource the image view was set from through Robolectric's shadow, which
	 * is how the tests check which themed icon a screen picked.
	 */
	static int resId(ImageView iv) {
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeOpensTilesCarouselAndSendsTapCounts() throws Exception {
		// Package, wallpaper path and colour are all stored before setup(), because the assertions
		// below expect them to be applied while the screen is being created; colour 1 is what
		// leads to the blue icons checked next.
		applyPackage("星驰_2015");
		String wallpaper = BaseConst.ROOT_PATH + "星驰_2015/wallpaper/w1.png";
		CacheManager.getInstance().putShare("iv_choose", wallpaper);
		CacheManager.getInstance().putShare("color", 1);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = c.get();
		assertEquals(R.drawable.icon_quick_blue_choose, resId(home.iv_quick));
		assertEquals(R.drawable.icon_right_blue, resId(home.iv_right_icon));

		// Tiles and screens are paired by index. The quick tile is repeated at the end so it is
		// tapped twice, and the NMC001 count of 2 checked at the end of this test depends on that
		// repeat.
		int[] tiles = { R.id.quick_layout, R.id.mainten_layout, R.id.user_layout, R.id.video_layout,
				R.id.class_layout, R.id.emergency_layout, R.id.iv_ar, R.id.quick_layout };
		Class<?>[] screens = { QuickActivity.class, MaintenanceActivity.class, UserManualActivity.class,
				VideoActivity.class, CarClassActivity.class, EmergencyServiceActivity.class, ImageTargets.class,
				QuickActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			click(home, tiles[i]);
			assertEquals(screens[i].getName(), started(home));
		}

		// the carousel: the chosen wallpaper first, then the hot picture and the car-class picture
		ShowView.MyAdapter pages = (ShowView.MyAdapter) ((ShowView) home.findViewById(R.id.showview))
				.getViewPager().getAdapter();
		// The first page's bitmap is not checked at once but waited for, until the drawable is a
		// bitmap with the wallpaper file's width and height.
		final ImageView first = pages.getImageViewList().get(0);
		final Bitmap w = BitmapFactory.decodeFile(wallpaper);
		waitFor(() -> first.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == w.getWidth()
				&& ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight() == w.getHeight());
		pages.getImageViewList().get(1).performClick();
		assertEquals(HotImgActivity.class.getName(), started(home));
		// Two taps on the right arrow, then settle so the looper can run, before the third page is
		// tapped.
		click(home, R.id.iv_right);
		click(home, R.id.iv_right);
		settle(50);
		pages.getImageViewList().get(2).performClick();
		assertEquals(CarClassActivity.class.getName(), started(home));

		View bar = home.findViewById(R.id.searchbar);
		// The search icon toggles the bar: the first tap shows it and the second hides it with
		// GONE, not INVISIBLE.
		click(home, R.id.iv_search);
		assertEquals(View.VISIBLE, bar.getVisibility());
		click(home, R.id.iv_search);
		assertEquals(View.GONE, bar.getVisibility());

		// Back needs two presses: the first only shows the exit toast and the activity keeps
		// running, the second finishes it.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序！", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());

		// a second start of the carousel keeps one turn every four seconds; closing the screen ends it
		ShowView show = (ShowView) home.findViewById(R.id.showview);
		show.startShow();
		// Idling first runs whatever startShow posted, so the position read next is the starting
		// point for counting turns.
		shadowOf(Looper.getMainLooper()).idle();
		int at = show.getViewPager().getCurrentItem();
		// Six seconds holds exactly one four-second turn, so a single timer gives at + 1; a timer
		// left running from the first start would add more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(at + 1, show.getViewPager().getCurrentItem());

		// After destroy, nine seconds would hold two four-second turns, so an unchanged page shows
		// the timer was stopped with the screen.
		c.pause().stop().destroy();
		at = show.getViewPager().getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(at, show.getViewPager().getCurrentItem());
		assertEquals(2, CacheManager.getInstance().queryUserAction("NMC001").getCount());
		// Reports reach the test server later, so the test waits for at least one action;
		// findFirst().get() then throws if none carries the NMC001 id.
		waitFor(() -> server.actions().size() > 0);
		JSONObject quick = server.actions().stream().filter(a -> "NMC001".equals(a.optString("appColumnId")))
				.findFirst().get();
		assertEquals(2, quick.getInt("count"));
		assertEquals("quick", quick.getString("appColumnName"));
	}

	@Test
	public void tilesAndArRefusedWithoutPackage() throws Exception {
		// With no package applied, the five content tiles start nothing, the right icon falls back
		// to icon09, and AR only toasts; emergency is the one tile that still opens.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.quick_layout, R.id.mainten_layout, R.id.user_layout, R.id.video_layout,
				R.id.class_layout }) {
			click(home, id);
			assertNull(started(home));
		}
		assertEquals(R.drawable.icon09, resId(home.iv_right_icon));
		click(home, R.id.iv_ar);
		assertNull(started(home));
		assertEquals("请先下载车型包！", ShadowToast.getTextOfLatestToast());
		click(home, R.id.emergency_layout);
		assertEquals(EmergencyServiceActivity.class.getName(), started(home));

		// AR in the action bars is refused the same way
		EmergencyServiceActivity emergency = Robolectric.buildActivity(EmergencyServiceActivity.class).setup().get();
		// The toast record is reset so the assertion below sees the toast from this action-bar
		// click, not the one left over from the home screen.
		ShadowToast.reset();
		arIcon((ActionbarDir) emergency.findViewById(R.id.actionbar)).performClick();
		assertNull(started(emergency));
		assertEquals("请先下载车型包！", ShadowToast.getTextOfLatestToast());
		// The package is applied after the screen was built, and the same icon now starts the AR
		// screen, so the package check happens at each click.
		applyPackage("星驰_2015");
		arIcon((ActionbarDir) emergency.findViewById(R.id.actionbar)).performClick();
		assertEquals(ImageTargets.class.getName(), started(emergency));
	}

	/** The AR icon of an action bar: the one left of the search icon. */
	static View arIcon(ActionbarDir bar) {
		// Depends on the action bar's layout order: its first child is a row, and index 3 of that
		// row is taken as the AR icon, so reordering that layout changes what this returns.
		android.view.ViewGroup row = (android.view.ViewGroup) bar.getChildAt(0);
		return row.getChildAt(3);
	}

	@Test
	public void sideMenuOpensItsScreensAndAbout() throws Exception {
		// User 7 is both the stored user and the owner of one unread message, which is what makes
		// the menu badge show 1.
		applyPackage("星驰_2015");
		CacheManager cm = CacheManager.getInstance();
		cm.putShare("userId", 7);
		UserMSG msg = new UserMSG();
		msg.setUserId(7);
		msg.setMsgId(1);
		msg.setMsgState(false);
		cm.saveEntity(msg);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Side-menu views are searched from the window's decor view, which holds everything
		// attached to the window and not only the content view.
		View menu = home.getWindow().getDecorView();
		assertTrue(((TextView) menu.findViewById(R.id.tv_title)).getText().toString().contains("星驰"));
		TextView badge = (TextView) menu.findViewById(R.id.tv_update);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		int[] rows = { R.id.layout_user, R.id.layout_choose, R.id.layout_favorite, R.id.layout_function,
				R.id.layout_feedback, R.id.layout_message, R.id.layout_download };
		Class<?>[] screens = { UserAccountActivity.class, ChooseCarActivity.class, CollectionActivity.class,
				SettingCarActivity.class, FeedBackActivity.class, UserMessageActivity.class,
				DownLoadManagerActivity.class };
		for (int i = 0; i < rows.length; i++) {
			menu.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), started(home));
		}

		// a read message clears the badge when the screen is told
		msg.setMsgState(true);
		// The read state is written to the cache first; the usermsg broadcast then makes the
		// screen recount, and settle gives the receiver time to run.
		cm.updataEntity(msg, "msgState");
		home.sendBroadcast(new Intent("com.mainActivity").putExtra("type", "usermsg"));
		settle(50);
		assertEquals(View.GONE, badge.getVisibility());

		menu.findViewById(R.id.layout_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(visibleText(about.getWindow().getDecorView()).contains("车主手册"));
		// The about dialog's confirm button dismisses it.
		about.findViewById(R.id.dlg_regist_know).performClick();
		assertFalse(about.isShowing());

		cm.putShare("userId", 0); // logged out, the account leads to Login
		// With user id 0 the same account row now starts Login, so the login state is checked on
		// each click.
		menu.findViewById(R.id.layout_user).performClick();
		assertEquals(LoginActivity.class.getName(), started(home));
	}

	@Test
	public void expiredTokenOnFavouriteSyncLeadsToLogin() throws Exception {
		applyPackage("星驰_2015");
		CacheManager cm = CacheManager.getInstance();
		// A time-based username gives each run its own user.
		cm.putShare("username", "u" + System.nanoTime());
		cm.putShare("userId", 9);
		// A stored favourite gives the collection sync something to send.
		cm.saveEntity(new com.android.model.PersonalCollection("quick", "钥匙与门锁", "102"));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Nothing is started on the first setup, so the Login intent checked later can only come
		// from the failed sync.
		assertNull(started(c.get()));
		// The next collection sync is made to fail with code 020003; pause then resume runs the
		// sync, and the test waits until the stored user id has been reset to 0 before checking
		// for Login and the expiry toast.
		server.failNext("/api/caruser/resource/collection/sync", "020003");
		c.pause().resume();
		waitFor(() -> cm.getShare("userId", -1) == 0);
		settle(50);
		assertEquals(LoginActivity.class.getName(), started(c.get()));
		assertEquals(c.get().getString(R.string.userAccout_failure), ShadowToast.getTextOfLatestToast());
	}
}
