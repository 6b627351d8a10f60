/*
 * Covers the settings screen and what it leads to: cache size and clearing, the click-sound
 * toggle, the app update check and download, text size, theme colour and wallpaper. Cache files
 * are created with fill and preferences stored in CacheManager before each activity is built. The
 * tests then tap the controls and read back stored values, started intents and what other screens
 * show. field and sounds use reflection to reach private state, such as the SoundPool the click
 * sounds go through.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.manager.CacheManager;
import com.android.model.Page;
import com.android.model.VideoDown;
import com.android.model.Wallpaper;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;
import com.android.nmc.view.ShowView;
import com.android.service.UpdataAppService;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/**
	 * Reads a field declared by the object's own class, private or not; a field inherited from a
	 * superclass is not found and throws NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The click sounds the activity's BtnMusicUtils has played. */
	private static ShadowSoundPool sounds(Activity a) throws Exception {
		// Follows the activity's btnMusic field to its BtnMusicUtils and then to that object's
		// sPool, wrapping the SoundPool in Robolectric's shadow so played resources can be
		// checked.
		return shadowOf((SoundPool) field((BtnMusicUtils) field(a, "btnMusic"), "sPool"));
	}

	/**
	 * Creates the file and any missing folders and sets its length to size bytes without writing,
	 * so the cache size reads as if that much were stored.
	 */
	private static void fill(String path, int size) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			f.setLength(size);
		}
	}

	/**
	 * Clicks a view and names the started screen by its simple class name, adding ":type" when the
	 * intent carries a type extra, e.g. "DeclarationActivity:disclaimer"; it throws if nothing was
	 * started.
	 */
	private static String started(Activity a, int clicked) {
		a.findViewById(clicked).performClick();
		Intent i = nextStarted(a);
		String name = i.getComponent().getClassName();
		return name.substring(name.lastIndexOf('.') + 1) + (i.hasExtra("type") ? ":" + i.getStringExtra("type") : "");
	}

	/**
	 * The clear button opens a popup of options; picking one must close the popup, and the latest
	 * dialog's confirm button then runs the clear.
	 */
	private static void clearConfirmed(SettingCarActivity settings, int option) throws Exception {
		settings.findViewById(R.id.clear_cache).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(option).performClick();
		assertFalse(pop.isShowing());
		((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dlg_regist_know).performClick();
	}

	@Test
	public void settingsShowAndClearCachesToggleSoundAndLink() throws Exception {
		CacheManager cm = CacheManager.getInstance();
		// The two files total 5,000,000 bytes, shown as 5MB; clearing videos leaves the
		// 2,000,000-byte picture, shown as 2MB, and clearing the rest gives 0MB.
		fill(BaseConst.VIDEO_CACHEPATH + "intro12.mp4", 3000000);
		fill(BaseConst.IMG_CACHEPATH + "carclass.jpg", 2000000);
		// A stored VideoDown record is expected to go with the video files.
		cm.saveEntity(new VideoDown());
		final SettingCarActivity settings = Robolectric.buildActivity(SettingCarActivity.class).setup().get();
		final TextView size = (TextView) settings.findViewById(R.id.tv_filesize);
		assertEquals("5MB", size.getText().toString());

		clearConfirmed(settings, R.id.pop_clearvideo);
		// The label changes after the click returns, so it is waited for.
		waitFor(() -> "2MB".equals(size.getText().toString()));
		assertTrue(cm.queryList(VideoDown.class).isEmpty());
		clearConfirmed(settings, R.id.pop_clearmessage);
		waitFor(() -> "0MB".equals(size.getText().toString()));
		assertFalse(new File(BaseConst.IMG_CACHEPATH + "carclass.jpg").exists());

		// The toggle starts checked, and unchecking it stores music as false.
		ToggleButton sound = (ToggleButton) settings.findViewById(R.id.mTogBtn);
		assertTrue(sound.isChecked());
		sound.performClick();
		assertFalse(cm.getShare("music", true));
		// Sounds played so far are cleared, so the assertion after the five clicks covers only
		// clicks made while the sound was off.
		sounds(settings).clearPlayed();
		assertEquals("UpdateActivity", started(settings, R.id.update));
		assertEquals("BackgroundSelectActivity", started(settings, R.id.background_select));
		assertEquals("TextSizeActivity", started(settings, R.id.size));
		assertEquals("DeclarationActivity", started(settings, R.id.legal_notice));
		assertEquals("DeclarationActivity:disclaimer", started(settings, R.id.rl_disclaimer));
		assertFalse(sounds(settings).wasResourcePlayed(R.raw.button_music));
		// Turning the sound back on stores music as true, and the next click plays button_music.
		sound.performClick();
		assertTrue(cm.getShare("music", false));
		settings.findViewById(R.id.update).performClick();
		assertTrue(sounds(settings).wasResourcePlayed(R.raw.button_music));
	}

	/**
	 * Takes notification 2 from the service's NotificationManager and applies its custom
	 * RemoteViews to a real view to read the progress text.
	 */
	private static String notificationText(Service service) {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(2);
		return ((TextView) n.contentView.apply(service, null).findViewById(R.id.updataapp_progress)).getText().toString();
	}

	@Test
	public void updateChecksVersionDownloadsWithProgressAndRefusesForeignApk() throws Exception {
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		final TextView latest = (TextView) update.findViewById(R.id.tv_newhini);
		waitFor(() -> latest.getVisibility() == View.VISIBLE);
		// Against version 1.0 the screen shows the current version and an up-to-date line; with
		// the title line removed, the visible text must be exactly these two lines.
		assertEquals("1.0\n已是最新版本\n", visibleText(update.getWindow().getDecorView()).replace("版本更新\n", ""));

		// The server now offers 9.9, so the screen asks to update; the finally block restores 1.0
		// so later tests see no update.
		server.setAppVersion("9.9", false);
		try {
			update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog sure = ShadowDialog.getLatestDialog();
			assertTrue(visibleText(sure.getWindow().getDecorView()).startsWith("您是否需要更新？"));
			sure.findViewById(R.id.dlg_regist_know).performClick();
			assertTrue(update.isFinishing());
			// Robolectric only records a service start, so the test creates UpdataAppService from
			// that intent and calls onStartCommand itself.
			Intent start = shadowOf(update).getNextStartedService();
			assertEquals("9.9", start.getStringExtra("appversion"));
			final Service service = Robolectric.buildService(UpdataAppService.class, start).create().get();
			service.onStartCommand(start, 0, 1);
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			String progress = null;
			// The download is driven by hand: queued main-looper tasks run one at a time, with a
			// short sleep when idle so worker threads can post more, until the failure text shows
			// or 15 seconds pass.
			long end = System.currentTimeMillis() + 15000;
			while (!"下载失败".equals(notificationText(service)) && System.currentTimeMillis() < end) {
				if (looper.isIdle()) {
					Thread.sleep(20);
				} else {
					looper.runOneTask();
				}
				// Any text ending in % is remembered, so progress ends as the last percentage
				// shown, and 100.00% means the whole file arrived before it was refused.
				if (notificationText(service).endsWith("%")) {
					progress = notificationText(service);
				}
			}
			assertEquals("100.00%", progress);
			assertEquals("下载失败", notificationText(service));
			// The refused file is not kept at nmc_9.9.apk, downapk stays false and the service
			// stops itself.
			assertFalse(new File(BaseConst.ROOT_PATH + "nmc_9.9.apk").exists());
			assertFalse(CacheManager.getInstance().getShare("downapk", false));
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			server.setAppVersion("1.0", false);
		}
	}

	@Test
	public void savedApkIsOfferedOnTheNextVisit() throws Exception {
		CacheManager cm = CacheManager.getInstance();
		// downapk true, stored version 9.9 and a ten-byte file at the matching path make the
		// screen offer the saved file at once; confirming starts ACTION_VIEW on its file URI.
		cm.putShare("downapk", true);
		cm.putShare("MYNEWVERSION", "9.9");
		fill(BaseConst.ROOT_PATH + "nmc_9.9.apk", 10);
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertTrue(visibleText(sure.getWindow().getDecorView()).startsWith("是否立即更新？"));
		sure.findViewById(R.id.dlg_regist_know).performClick();
		Intent install = nextStarted(update);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + BaseConst.ROOT_PATH + "nmc_9.9.apk", install.getDataString());
	}

	private static int drawableRes(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void textSizeIsStoredAndUsedByPages() throws Exception {
		TextSizeActivity size = Robolectric.buildActivity(TextSizeActivity.class).setup().get();
		// Normal is checked by default; choosing big stores 2, and a new screen reads the 2 back
		// and checks big.
		assertTrue(((RadioButton) size.findViewById(R.id.textsize_normal)).isChecked());
		((RadioButton) size.findViewById(R.id.textsize_big)).performClick();
		assertEquals(2, CacheManager.getInstance().getShare("text_size", 1));
		size = Robolectric.buildActivity(TextSizeActivity.class).setup().get();
		assertTrue(((RadioButton) size.findViewById(R.id.textsize_big)).isChecked());
		((RadioButton) size.findViewById(R.id.textsize_small)).performClick();
		// Small stores 0; the default of 1 passed to getShare is only returned when nothing is
		// stored.
		assertEquals(0, CacheManager.getInstance().getShare("text_size", 1));

		applyPackage("星驰_2015");
		Page page = com.android.manager.PackageManager.getInstance().getList_quick().get(1);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("page", page)).setup().get();
		// With size 0 stored, a package page opens with text zoom 75.
		assertEquals(75, ((WebView) web.findViewById(R.id.webView)).getSettings().getTextZoom());
	}

	@Test
	public void themeColourIsStoredAndFollowedByScreens() throws Exception {
		BackgroundSelectActivity theme = Robolectric.buildActivity(BackgroundSelectActivity.class).setup().get();
		// With no colour stored the red icon shows; choosing blue stores 1, toasts, and repaints
		// this screen's icon at once.
		assertEquals(R.drawable.icon_right_red, drawableRes(theme, R.id.iv_icon_right));
		theme.findViewById(R.id.color_blue).performClick();
		assertEquals(1, CacheManager.getInstance().getShare("color", 0));
		assertEquals("换肤成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_right_blue, drawableRes(theme, R.id.iv_icon_right));
		// A settings screen built afterwards reads the stored colour 1 and shows blue.
		SettingCarActivity settings = Robolectric.buildActivity(SettingCarActivity.class).setup().get();
		assertEquals(R.drawable.icon_right_blue, drawableRes(settings, R.id.iv_icon_rightone));
		Field lsn = BackgroundSelectActivity.class.getDeclaredField("updateLsn"); // the bar's colour callback
		lsn.setAccessible(true);
		((BackgroundSelectActivity.UpdateBackground) lsn.get(null)).updateInfo(2);
		assertEquals(R.drawable.icon_left_gold, drawableRes(settings, 1234));
		// Choosing gold stores 2, which a new account screen then follows.
		theme.findViewById(R.id.color_gold).performClick();
		assertEquals(2, CacheManager.getInstance().getShare("color", 0));
		UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		assertEquals(R.drawable.icon_right_gold, drawableRes(account, R.id.account_iv_changpd));
		theme.findViewById(R.id.wallpaper_select).performClick();
		// Without a package, wallpaper choice only toasts and starts nothing.
		assertEquals("请先选择车型包！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(theme));
	}

	@Test
	public void wallpaperIsListedMarkedStoredAndShownOnHome() throws Exception {
		applyPackage("星驰_2015");
		BackgroundSelectActivity theme = Robolectric.buildActivity(BackgroundSelectActivity.class).setup().get();
		theme.findViewById(R.id.wallpaper_select).performClick();
		Intent toWallpapers = nextStarted(theme);
		new File(BaseConst.getWallPaperPath() + ".nomedia").createNewFile(); // a marker file is passed over
		WallpaperSelectActivity select = Robolectric.buildActivity(WallpaperSelectActivity.class, toWallpapers).setup().get();
		GridView grid = (GridView) select.findViewById(R.id.gridview);
		// Two wallpapers are listed; the marker file is not counted.
		assertEquals(2, grid.getAdapter().getCount());
		Wallpaper second = (Wallpaper) grid.getAdapter().getItem(1);
		// Tapping the second stores its image path, under the wallpaper folder, as iv_choose and
		// moves the check mark to it alone.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		final String chosen = CacheManager.getInstance().getShare("iv_choose", "");
		assertEquals(second.getImageuri(), chosen);
		assertTrue(chosen.startsWith(BaseConst.getWallPaperPath()));
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_check).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.iv_check).getVisibility());

		// A fresh screen marks the stored choice; tapping another and then the first choice again
		// ends with the same stored path.
		select = Robolectric.buildActivity(WallpaperSelectActivity.class, toWallpapers).setup().get();
		grid = (GridView) select.findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_check).getVisibility());
		grid.performItemClick(grid.getChildAt(0), 0, 0); // another, then the stored one again
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(chosen, CacheManager.getInstance().getShare("iv_choose", ""));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShowView show = (ShowView) main.findViewById(R.id.showview);
		final ImageView first = ((ShowView.MyAdapter) show.getViewPager().getAdapter()).getImageViewList().get(0);
		final byte[] chosenBytes = java.nio.file.Files.readAllBytes(new java.io.File(chosen).toPath());
		// The home carousel's first page must show a bitmap decoded from exactly the chosen file's
		// bytes, waited for because it appears later.
		waitFor(() -> first.getDrawable() instanceof BitmapDrawable && java.util.Arrays.equals(chosenBytes,
				shadowOf(((BitmapDrawable) first.getDrawable()).getBitmap()).getCreatedFromBytes()));

		deleteTree(new File(BaseConst.getWallPaperPath())); // no wallpaper folder: an empty grid
		select = Robolectric.buildActivity(WallpaperSelectActivity.class, toWallpapers).setup().get();
		// With the folder deleted, the grid is empty rather than failing.
		assertEquals(0, ((GridView) select.findViewById(R.id.gridview)).getCount());
	}
}
