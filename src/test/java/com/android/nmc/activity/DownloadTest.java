/*
 * Runs a package download from end to end across Robolectric activities. Picking a car and a year
 * builds the package name, a mobile network brings up the size dialog, and the agreement and login
 * lead to the download manager. The first test steps the main looper one task at a time while
 * holding the shared `server` lock, so it can press stop before the zip is served. It then checks
 * the year dialog's labels, resumes, waits for SUCCESS and the unpacked folder, and deletes
 * everything. The second test checks the per-row status lines and the slide states opened by edit
 * and by a swipe.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.model.UserHistory;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.view.SlideView;
import com.android.view.wheel.WheelView;
import com.lidroid.xutils.http.HttpHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

/** Job 4: downloading a package, and the package states 1/2/3 of its two variants. */
public class DownloadTest extends UserSteps {

	@Test
	public void downloadThroughAgreeAndLoginWithStopResumeAndDelete() throws Exception {
		ChooseCarActivity cars = openCarList();
		Dialog years = tapMiddleCar(cars);
		final String model = ((TextView) years.findViewById(R.id.tv_carmodle)).getText().toString();
		final String year = visibleText(ChooseCarTest.middle((WheelView) years.findViewById(R.id.wheel))).trim();
		// The name is the dialog's model label, the visible wheel year and "_v". For example,
		// model 云途 with year 2016 gives "云途_2016_v", which must match the recorded download
		// package at the end of this block.
		final String pkg = model + "_" + year + "_v";
		// This first click comes before any network is set. The size dialog is awaited only after
		// the second click, once the active network is a connected mobile link.
		years.findViewById(R.id.btn_choose).performClick();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected TYPE_MOBILE network, so the awaited dialog shows the non-WiFi text
		// with the package size.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		years.findViewById(R.id.btn_choose).performClick();
		Dialog size = StartTest.waitForDialog("目前在非WiFi条件下！\n离线包大小为：0MB");
		size.findViewById(R.id.dlg_regist_know).performClick();
		Intent agreeIntent = nextStarted(cars);
		assertEquals(pkg, BaseConst.getDownPackage());

		UserAgreeActivity agree = Robolectric.buildActivity(UserAgreeActivity.class, agreeIntent).setup().get();
		View agreeButton = agree.findViewById(R.id.agree_btn);
		// The agree button stays disabled until the checkbox below is ticked.
		assertFalse(agreeButton.isEnabled());
		agree.findViewById(R.id.agree_tv_disclaimer).performClick();
		// Each link starts a DeclarationActivity; title() builds it and reads its bar text.
		assertTrue(title(nextStarted(agree)).contains("免责声明"));
		agree.findViewById(R.id.agree_tv_declaration).performClick();
		assertTrue(title(nextStarted(agree)).contains("法律声明"));
		agree.findViewById(R.id.agree_cb).performClick();
		assertTrue(agreeButton.isEnabled());
		agreeButton.performClick();
		Intent login = nextStarted(agree);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("down", login.getStringExtra("type"));
		// nanoTime makes the address unique, so every run registers a fresh account.
		Intent manager = registerAndLogin(login, "d" + System.nanoTime() + "@example.cn");
		assertEquals(DownLoadManagerActivity.class.getName(), manager.getComponent().getClassName());

		// the download starts and the user stops it before the zip arrives (the server builds and
		// serves zips under its lock, held here meanwhile)
		org.robolectric.android.controller.ActivityController<DownLoadManagerActivity> controller =
				Robolectric.buildActivity(DownLoadManagerActivity.class, manager).create();
		DownLoadManagerActivity dl = controller.get();
		ListView list = (ListView) dl.findViewById(R.id.download_list);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		View stop = null;
		// This polls for at most 15 seconds. An idle looper means waiting 10 ms; otherwise it runs
		// one task under the server lock. It stops as soon as the stop button is found and
		// clicked.
		for (long end = System.currentTimeMillis() + 15000; stop == null && System.currentTimeMillis() < end;) {
			if (main.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			synchronized (server) {
				main.runOneTask();
				if (record(pkg) != null) {
					// The activity is not yet visible and the list has no children. Measuring and
					// laying it out at 720x1000 creates row 0, so its stop button can be found.
					list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
					list.layout(0, 0, 720, 1000);
					stop = list.getChildAt(0).findViewById(R.id.download_stop_btn);
					stop.performClick();
				}
			}
		}
		controller.start().resume().visible();
		settle(300);
		// Stopping turns the record for the package into CANCELLED rather than removing it.
		assertEquals(HttpHandler.State.CANCELLED, record(pkg).getState());

		// states: the stopped "_v" variant is 2 (下载中), its variant without video 1 (下载)
		years = openYears(cars, model);
		WheelView wheel = (WheelView) years.findViewById(R.id.wheel);
		years.findViewById(R.id.btn_choose).performClick();
		assertEquals("下载中", chooseText(years));
		// Wheel item 1 is the variant without video. Item 0 is selected again before closing, so
		// later lookups use the middle item.
		wheel.setCurrentItem(1, true);
		assertEquals("下载", chooseText(years));
		wheel.setCurrentItem(0, true);
		years.findViewById(R.id.btn_back).performClick();

		// resumed with the year wheel open: the year's flag and the button follow the broadcast
		years = openYears(cars, model);
		// The same stop button now resumes the download. Idling 100 ms while holding the lock lets
		// the row be redrawn before the server can answer.
		synchronized (server) { // the row is drawn again (a frame) before the server answers
			stop.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Success alone is not enough; this also waits until category.xml is unpacked under
		// ROOT_PATH plus the package name.
		waitFor(() -> record(pkg).getState() == HttpHandler.State.SUCCESS && new File(BaseConst.ROOT_PATH + pkg + "/category.xml").exists());
		settle(300);
		ImageView flag = (ImageView) ChooseCarTest.middle(wheel).findViewById(R.id.choose_year_flags);
		assertEquals(R.drawable.choosecar_s, shadowOf(flag.getDrawable()).getCreatedFromResId());
		assertEquals("应用", chooseText(years));
		String item = visibleText(list);
		// The row label drops the "_v" suffix but shows the full-version size text and the
		// applying status.
		assertTrue(item, item.contains(model + "_" + year) && item.contains("完整版 0.0") && item.contains("正在应用"));
		// The zip is kept next to the unpacked folder after unpacking.
		assertTrue(new File(BaseConst.ROOT_PATH + pkg + ".zip").exists());
		UserHistory bound = new UserHistory();
		bound.setPackageName(pkg);
		assertNotNull(CacheManager.getInstance().queryHistory(bound)); // kept once the server bound it

		// edit, delete, confirm: zip, folder and record are gone
		dl.findViewById(R.id.download_edit).performClick();
		assertEquals("完成", ((TextView) dl.findViewById(R.id.download_edit)).getText().toString());
		// Searches the row's view tree for the delete text and clicks it.
		clickText(list.getChildAt(0), "删除");
		StartTest.waitForDialog("是否确定删除？").findViewById(R.id.dlg_regist_know).performClick();
		// Deleting does not finish at once, so this waits until both the zip and the folder are
		// gone.
		waitFor(() -> !new File(BaseConst.ROOT_PATH + pkg + ".zip").exists() && !new File(BaseConst.ROOT_PATH + pkg).exists());
		assertNull(record(pkg));
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The newest download is row 0; each finished row keeps its own status line. */
	@Test
	public void finishedRowsKeepTheirOwnStatus() throws Exception {
		// Two downloads make two rows; the later one is row 0.
		download("星驰_2016");
		ListView list = (ListView) download("云途_2016_v").findViewById(R.id.download_list);
		assertEquals("正在应用", status(list, 0)); // unpacked just now
		assertEquals("下载完成，点击应用", status(list, 1));
		// Marking the "_v" package as current makes a freshly built manager show row 0 as applied.
		// Its label is "云途_2016", without the suffix.
		CacheManager.getInstance().putShare("current_package", "云途_2016_v");
		list = (ListView) Robolectric.buildActivity(DownLoadManagerActivity.class).setup().get().findViewById(R.id.download_list);
		assertEquals("云途_2016", ((TextView) list.getChildAt(0).findViewById(R.id.download_label)).getText().toString());
		assertEquals("已应用", status(list, 0));
		assertEquals("下载完成，点击应用", status(list, 1));

		// one row on screen: edit opens the shown row; scrolled down, a swipe opens the row under it
		int rowHeight = list.getChildAt(0).getHeight();
		layout(list, rowHeight);
		TextView edit = (TextView) list.getRootView().findViewById(R.id.download_edit);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		// After edit, the one laid-out row is in slide state 3.
		assertEquals(3, ((SlideView) list.getChildAt(0)).getState());
		// A second click leaves edit mode before scrolling.
		edit.performClick();
		// After the selection and the new layout, child 0 is list position 1, the second row.
		list.setSelection(1);
		layout(list, rowHeight);
		assertEquals(1, list.getFirstVisiblePosition());
		// A swipe from x 600 to x 100 at y 10 moves 500 px to the left, and this opens the row
		// under it.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
		assertEquals(3, ((SlideView) list.getChildAt(0)).getState());
	}

	/**
	 * Width is fixed at 720 and the height is exact. Only children that fit in that height get
	 * laid out.
	 */
	private static void layout(ListView list, int height) {
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, height);
	}

	/**
	 * `row` is a child index, so it counts from the first visible position, not from the adapter
	 * start.
	 */
	private static String status(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.download_state)).getText().toString();
	}

	/**
	 * Builds the declaration screen from the started intent and returns the text shown in its bar.
	 */
	private static String title(Intent declaration) throws Exception {
		DeclarationActivity d = Robolectric.buildActivity(DeclarationActivity.class, declaration).setup().get();
		return visibleText(d.findViewById(R.id.declar_bar));
	}

	/**
	 * A depth-first walk that clicks every TextView whose whole text equals `text`. It keeps
	 * searching after a match, so duplicates are all clicked.
	 */
	private static void clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				clickText(((android.view.ViewGroup) v).getChildAt(i), text);
			}
		}
	}
}
