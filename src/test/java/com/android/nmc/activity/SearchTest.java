/*
 * Exercises search over an applied car package in three ways: the home screen's search bar, the
 * action-bar search of the quick and video screens, and PackageManager's find methods directly.
 * type and pick are the shared steps: type enters text and reads back the suggestion titles, and
 * pick taps a suggestion and returns the intent it started. The package is applied before every
 * test, so each search runs over the same pages.
 */
package com.android.nmc.activity;

import static com.android.nmc.activity.ContentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.android.manager.PackageManager;
import com.android.model.CarVideo;
import com.android.model.Page;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.view.ActionbarDir;
import com.android.nmc.view.Searchbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class SearchTest extends AppTestBase {

	@Before
	public void withPackage() throws Exception {
		applyPackage("星驰_2015_v");
	}

	/** Types into the search field and returns the suggestions' titles, one a line. */
	static String type(Searchbar bar, String text) throws Exception {
		final AutoCompleteTextView edit = bar.getEdit();
		edit.requestFocus();
		edit.setText(text);
		// settle gives the filter time to publish before the adapter is read.
		settle(300);
		ListAdapter a = edit.getAdapter();
		StringBuilder sb = new StringBuilder();
		// Each row is built fresh with getView and its tv_title read, so the result lists titles
		// in adapter order, each ending with a newline.
		for (int i = 0; i < a.getCount(); i++) {
			sb.append(((android.widget.TextView) a.getView(i, null, null).findViewById(R.id.tv_title)).getText())
					.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Taps a suggestion. On a phone the filter answers later from a worker thread; Robolectric's runs
	 * at once, so the field's clearing would empty the list before the screen reads the chosen item.
	 */
	static Intent pick(Activity a, Searchbar bar, int position) {
		// mFilter is the field's private filter; with it null, the field's own text change after
		// the pick runs no filtering.
		ReflectionHelpers.setField(bar.getEdit(), "mFilter", null);
		// The item listener is called directly with the position, and null is passed for the
		// parent and row views.
		bar.getEdit().getOnItemClickListener().onItemClick(null, null, position, 0);
		return nextStarted(a);
	}

	@Test
	public void homeSearchFindsAllSectionsByPinyinAndOpensThePage() throws Exception {
		MainActivity home = open(MainActivity.class, null);
		home.findViewById(R.id.iv_search).performClick();
		Searchbar bar = (Searchbar) home.findViewById(R.id.searchbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// A single letter already matches three pages from different sections, listed in section
		// order.
		assertEquals("保养周期\n保养须知\n爆胎处理\n", type(bar, "b"));
		// on a phone the filter's worker thread runs performFiltering (Robolectric's filter runs it
		// at once with publishResults): the list shown keeps its rows until the main thread publishes
		ReflectionHelpers.callInstanceMethod(((Filterable) bar.getEdit().getAdapter()).getFilter(), "performFiltering",
				ReflectionHelpers.ClassParameter.from(CharSequence.class, "baoy"));
		// Running only performFiltering for "baoy" leaves the three rows from "b" in place, so
		// position 2 below is still the third of those rows.
		assertEquals(3, bar.getEdit().getAdapter().getCount());
		Intent page = pick(home, bar, 2);
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		// The picked page opens WebActivity with resource 505, and the field is emptied
		// afterwards.
		assertEquals("505", page.getStringExtra("resId"));
		assertEquals("", bar.getEdit().getText().toString());
	}

	@Test
	public void screenSearchKeepsToItsRangeAndVideosOpenThePlayer() throws Exception {
		QuickActivity quick = open(QuickActivity.class, null);
		Searchbar bar = ((ActionbarDir) quick.findViewById(R.id.actionbar)).getSearchbar();
		// On the quick screen only quick pages are suggested: "Z" gives two, and position 1 opens
		// page 103 with ground quick.
		assertEquals("整车概览\n座椅调节\n", type(bar, "Z"));
		Intent page = pick(quick, bar, 1);
		assertEquals("103", ((Page) page.getSerializableExtra("page")).getResource_id());
		assertEquals("quick", page.getStringExtra("ground"));

		VideoActivity videos = open(VideoActivity.class, null);
		bar = ((ActionbarDir) videos.findViewById(R.id.video_actionbar)).getSearchbar();
		// On the video screen suggestions are videos, and a pick starts VideoPlayer with the
		// CarVideo whose rId is 72.
		assertEquals("一键启动演示\n", type(bar, "一键"));
		Intent play = pick(videos, bar, 0);
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals("72", ((CarVideo) play.getSerializableExtra("video")).getrId());
	}

	/**
	 * Joins the resource ids with single spaces and trims the last one; an empty list gives "",
	 * which the not-found checks compare against.
	 */
	static String ids(List<Page> pages) {
		StringBuilder sb = new StringBuilder();
		for (Page p : pages) {
			sb.append(p.getResource_id()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void packageSearchAndLookupById() throws Exception {
		PackageManager pm = PackageManager.getInstance();
		// pinyin and its first letters, in section order, each page once
		assertEquals("202", ids(pm.findPage("jiyougenghuan", PackageManager.ALL)));
		assertEquals("202", ids(pm.findPage("JYGH", PackageManager.ALL)));
		// name (any case) or description, within the range asked
		assertEquals("202 502", ids(pm.findPage("机油", PackageManager.ALL)));
		assertEquals("202", ids(pm.findPage("机油", PackageManager.REPAIR_MAINTENANCE)));
		assertEquals("", ids(pm.findPage("机油", PackageManager.QUICK_GUIDE)));
		assertEquals("405", ids(pm.findPage("亮点", PackageManager.ALL)));
		// id or page index
		assertEquals("304", ids(pm.findPage("304", PackageManager.ALL)));
		// An index-form query, 1304 here, also finds page 304 within the user manual.
		assertEquals("304", ids(pm.findPage("1304", PackageManager.USER_MANUAL)));
		assertEquals("", ids(pm.findPage("nothing", PackageManager.ALL)));
		// An empty query finds nothing rather than every page.
		assertEquals("", ids(pm.findPage("", PackageManager.ALL)));

		// lookup by id names the section; other resources are found last
		String[][] byId = { { "102", "quick" }, { "203", "maintain" }, { "306", "manual" }, { "405", "carclass" },
				{ "503", "emergency" }, { "602", null } };
		// getParent reports the section of the most recent findPageById, so it is read right after
		// each lookup; 602 lies outside the sections and leaves it null.
		for (String[] c : byId) {
			assertEquals(c[0], pm.findPageById(c[0]).getResource_id());
			assertEquals(c[0], c[1], pm.getParent());
		}
		assertEquals("轮胎规格", pm.findPageById("602").getResource_name());
		assertNull(pm.findPageById("999")); // not the page of the lookup before
		// findExactPage needs one full pinyin key and returns null both for no match and for an
		// empty key.
		assertEquals("202", pm.findExactPage("jiyou").getResource_id());
		assertNull(pm.findExactPage("xyz"));
		assertNull(pm.findExactPage(""));
	}
}
