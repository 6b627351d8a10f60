/*
 * Checks the emergency screens with the "星驰_2015" package applied. The emergency list has four
 * rows, for lights, common problems, service stations and the rescue call, and there is a grid of
 * warning lights. Their web pages, the call dialog and the stars for favourites a guest has stored
 * are tested too. Screens are opened with ContentTest.open, and the next started intent is read
 * with nextStarted or HomeTest.started. confirmCall is shared by both tests and reused wherever a
 * call button appears.
 */
package com.android.nmc.activity;

import static com.android.nmc.activity.ContentTest.open;
import static com.android.nmc.activity.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class EmergencyTest extends AppTestBase {

	/**
	 * Runs before each test, so every screen reads this package's content.
	 */
	@Before
	public void withPackage() throws Exception {
		applyPackage("星驰_2015");
	}

	/** Confirms the shown call dialog and checks that it dials the service number. */
	static void confirmCall(Activity a) {
		// Takes the most recently shown dialog, which must be the call dialog just opened.
		Dialog call = ShadowDialog.getLatestDialog();
		assertTrue(call.isShowing());
		assertTrue(visibleText(call.getWindow().getDecorView()).contains("4001234567"));
		call.findViewById(R.id.iv_call).performClick();
		// With the call permission granted, the dial intent is ACTION_CALL. The last test case
		// changes this to ACTION_DIAL.
		Intent dial = nextStarted(a);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:4001234567", dial.getDataString());
	}

	@Test
	public void emergencyRowsOpenLightsProblemsStationsAndCall() throws Exception {
		EmergencyServiceActivity e = open(EmergencyServiceActivity.class, null);
		ListView rows = (ListView) e.findViewById(R.id.lv_emergency);
		// visibleText joins the row labels, each followed by a newline, in list order.
		assertEquals("灯光信号\n常见问题\n维修服务站\n救援电话\n", visibleText(rows));

		shadowOf(rows).performItemClick(0);
		Intent light = nextStarted(e);
		assertEquals(WebActivity.class.getName(), light.getComponent().getClassName());
		// Row 0 passes page resource "501" along with the light and emergency extras.
		assertEquals("501", ((Page) light.getSerializableExtra("page")).getResource_id());
		assertEquals("light", light.getStringExtra("webType"));
		assertEquals("emergency", light.getStringExtra("ground"));
		WebActivity web = open(WebActivity.class, light);
		// Resource "501" is loaded as the page for "1501"; the light page below maps "503" to
		// "1503" in the same way.
		assertEquals(WebTest.html("1501"), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		web.findViewById(R.id.web_nearest_mainentance).performClick();
		assertEquals(ShopSearchActivity.class.getName(), started(web));
		web.findViewById(R.id.web_btn_call).performClick();
		confirmCall(web);

		// the guest's stored favourite shows in the problem pages
		new CacheManager().saveEntityInSd(new PersonalCollection("emergency", "爆胎处理", "505"));
		shadowOf(rows).performItemClick(1);
		Intent problems = nextStarted(e);
		assertEquals(SolveProblemActivity.class.getName(), problems.getComponent().getClassName());
		SolveProblemActivity solve = open(SolveProblemActivity.class, problems);
		ListView list = (ListView) solve.findViewById(R.id.lv_problem);
		assertEquals("车辆无法启动\n爆胎处理\n", visibleText(list));
		shadowOf(list).performItemClick(1);
		Intent page = nextStarted(solve);
		// The second problem row carries the favourite's resource id "505" as resId.
		assertEquals("505", page.getStringExtra("resId"));
		assertTrue(WebTest.star(open(WebActivity.class, page)).isChecked());

		shadowOf(rows).performItemClick(2);
		assertEquals(ShopSearchActivity.class.getName(), started(e));
		shadowOf(rows).performItemClick(3);
		confirmCall(e);

		// without the phone-call permission the dialer opens with the number
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CALL_PHONE);
		shadowOf(rows).performItemClick(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_call).performClick();
		Intent dial = nextStarted(e);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4001234567", dial.getDataString());
	}

	@Test
	public void lightGridOpensPagesWithStarCallAndService() throws Exception {
		LightActivity grid = open(LightActivity.class, null);
		GridView cells = (GridView) grid.findViewById(R.id.gridView_light);
		assertEquals("发动机故障灯\n机油压力警告灯\n胎压警告灯\n", visibleText(cells));
		// Stored before cell 2 is clicked, so the page for "503" opens with its star checked.
		new CacheManager().saveEntityInSd(new PersonalCollection("emergency", "胎压警告灯", "503"));
		shadowOf((AdapterView<?>) cells).performItemClick(2);
		Intent i = nextStarted(grid);
		assertEquals(LightWebActivity.class.getName(), i.getComponent().getClassName());

		// The controller is kept so the activity can later be paused, stopped and destroyed.
		org.robolectric.android.controller.ActivityController<LightWebActivity> lc = org.robolectric.Robolectric
				.buildActivity(LightWebActivity.class, i).setup();
		LightWebActivity web = lc.get();
		assertEquals(WebTest.html("1503"), shadowOf((WebView) web.findViewById(R.id.webView_light)).getLastLoadedUrl());
		// The star is the action bar's child with id 1235, used as a CheckBox.
		View star = web.findViewById(R.id.actionbar_light_web).findViewById(1235);
		assertTrue(((android.widget.CheckBox) star).isChecked());
		web.findViewById(R.id.tv_nearest_mainentance).performClick();
		assertEquals(ShopSearchActivity.class.getName(), started(web));
		web.findViewById(R.id.tv_call_specialty).performClick();
		confirmCall(web);

		// links followed inside the page; the top-left back shows the page gone back to, loading nothing more
		org.robolectric.shadows.ShadowWebView sv = shadowOf((WebView) web.findViewById(R.id.webView_light));
		// These three entries fake links followed inside the page; the last one carries ground and
		// index query parameters.
		sv.pushEntryToHistory(WebTest.html("1503"));
		sv.pushEntryToHistory(WebTest.html("1501"));
		sv.pushEntryToHistory(WebTest.html("1502") + "?ground=emergency&index=1502");
		// The back control is the action bar's first child.
		View back = ((android.view.ViewGroup) web.findViewById(R.id.actionbar_light_web)).getChildAt(0);
		// The first back shows the title of the page for "1501" and unchecks the star, since that
		// page has no stored favourite.
		back.performClick();
		assertTrue(visibleText(web.findViewById(R.id.actionbar_light_web)).contains("发动机故障灯"));
		assertFalse(((android.widget.CheckBox) star).isChecked());
		sv.setCanGoBack(true); // on a phone goBack loads later: the shadow then keeps the url as it is
		back.performClick();
		assertTrue(visibleText(web.findViewById(R.id.actionbar_light_web)).contains("胎压警告灯"));
		assertTrue(((android.widget.CheckBox) star).isChecked());
		// The loaded url stays the first page's, which shows that back itself loaded nothing.
		assertEquals(WebTest.html("1503"), sv.getLastLoadedUrl());

		// unstarring removes the guest's favourite and tells the caller
		star.performClick();
		web.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		ArrayList<PersonalCollection> del = shadowOf(web).getResultIntent().getParcelableArrayListExtra("delCol");
		assertEquals("503", del.get(0).getCollectId());
		lc.pause().stop().destroy();
		// The stored favourite is checked only after the activity is destroyed.
		assertEquals(null, new CacheManager().queryByresId("503", 1));
	}
}
