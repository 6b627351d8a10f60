/*
 * Tests the favourites overview, which counts favourites per section, and the per-package storing
 * of stars on the list screens. followDealer() and fav() set up stored favourites, and counts()
 * reads back each row as "title count". stars() opens a list screen, reports which rows are
 * starred and can toggle one before the screen closes. Where favourites are stored depends on
 * login: a guest's go through savelistInSd and a logged-in user's through saveList, so the tests
 * log in between steps to switch.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.model.Car4sshop;
import com.android.model.Page;
import com.android.model.PersonalCollection;
import com.android.model.Province;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.utils.JsonUtil;
import com.android.nmc.view.ActionbarDir;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Favourites: the overview of the six groups (CollectionActivity). */
public class CollectionTest extends AppTestBase {

	/** Follows the first Beijing dealer as MaintenanceShopActivity stores it, with the provinces LoadingActivity keeps. */
	static Car4sshop followDealer() throws Exception {
		CacheManager cm = CacheManager.getInstance();
		// Provinces come from the server's province list, as the loading screen fetches them.
		List<Province> provs = JsonUtil.getJsonList(post("/api/base/prov/list", new JSONObject(), null).toString(), "provinceList", Province.class);
		// Clearing before saving keeps the table from holding each province twice when this is
		// called more than once in a test.
		cm.deleteAll(Province.class);
		cm.saveList(provs);
		// Dealers of the province with id 110000 are fetched, and only the first is used.
		List<Car4sshop> shops = JsonUtil.getJsonList(post("/api/car/4sshop/list", new JSONObject().put("provId", "110000"), null).toString(),
				"car4sshopList", Car4sshop.class);
		Car4sshop shop = shops.get(0);
		// setUserId runs just before saving, so the stored dealer reflects the login state at that
		// moment. userCounts relies on a dealer followed before login not counting for the user
		// who logs in later.
		shop.setUserId();
		cm.saveEntity(shop);
		return shop;
	}

	static PersonalCollection fav(String ground, String child, String id) {
		return new PersonalCollection(ground, child, id);
	}

	/**
	 * Renders every row through the adapter and flattens its lines, so a row reads like "视频 2".
	 */
	static String[] counts(CollectionActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_collect);
		String[] r = new String[lv.getAdapter().getCount()];
		for (int i = 0; i < r.length; i++) {
			r[i] = visibleText(lv.getAdapter().getView(i, null, lv)).replace('\n', ' ').trim();
		}
		return r;
	}

	/** Filters as a phone does: the results reach the adapter later, on the main looper (Robolectric's own filter publishes at once). */
	@Implements(Filter.class)
	public static class PostingFilter {
		/**
		 * This is the Filter being shadowed; its protected filtering steps are invoked on it by
		 * reflection.
		 */
		@RealObject Filter real;

		@Implementation
		protected void filter(final CharSequence text, final Filter.FilterListener listener) throws Exception {
			// FilterResults is protected inside Filter, so it is looked up by name to describe the
			// publishResults parameter.
			final Class<?> type = Class.forName("android.widget.Filter$FilterResults");
			// Filtering runs at once on the calling thread; only publishing is deferred.
			final Object results = ReflectionHelpers.callInstanceMethod(real, "performFiltering", ClassParameter.from(CharSequence.class, text));
			// Because publishing is posted to the main looper, the adapter changes only after the
			// looper runs, which is why the test waits for it to fill.
			new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "publishResults",
					ClassParameter.from(CharSequence.class, text), ClassParameter.from(type, results)));
		}
	}

	/**
	 * The counts are: quick 1, video 2, and emergency 2 (one favourite plus the followed dealer);
	 * the other sections have none.
	 */
	@Test
	@Config(shadows = PostingFilter.class)
	public void overviewCountsGroupsOpensOneAndSearches() throws Exception {
		applyPackage("星驰_2015");
		CacheManager cm = CacheManager.getInstance();
		cm.savelistInSd(Arrays.asList(fav("quick", "座椅调节", "103"), fav("video", "座椅调节演示", "71"),
				fav("video", "一键启动演示", "72"), fav("emergency", "安全带使用", "311")));
		followDealer();
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("[快速指南 1, 保养维护 0, 用户手册 0, 视频 2, 车型课堂 0, 应急服务 2]", Arrays.toString(counts(a)));

		ListView lv = (ListView) a.findViewById(R.id.lv_collect);
		// Row 1 is a section with no favourites, so it only shows a toast and starts nothing.
		lv.performItemClick(null, 1, 0);
		assertEquals("没有收藏！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(a));
		// Row 3 is the video section, which has favourites and therefore opens the detail screen.
		lv.performItemClick(null, 3, 0);
		Intent detail = nextStarted(a);
		assertEquals(CollectionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("video", detail.getStringExtra("parent"));

		// the search runs over all sections and opens the chosen page
		final AutoCompleteTextView edit = ((ActionbarDir) a.findViewById(R.id.collect_actionbar)).getSearchbar().getEdit();
		edit.setText("更换");
		// Suggestions arrive through PostingFilter's posted publish, so the adapter is polled.
		waitFor(() -> edit.getAdapter().getCount() > 0);
		String resId = ((Page) edit.getAdapter().getItem(0)).getResource_id();
		// Position 0 is the suggestion whose resId was read just above.
		edit.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Intent web = nextStarted(a);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(resId, web.getStringExtra("resId"));
		assertEquals("", edit.getText().toString());
	}

	/**
	 * After login only entries saved with saveList count. The guest's quick favourite and the
	 * dealer followed as a guest are left out, which leaves maintain 1 and carclass 1.
	 */
	@Test
	public void userCountsComeFromTheAppDatabase() throws Exception {
		applyPackage("星驰_2015_v");
		CacheManager cm = CacheManager.getInstance();
		cm.savelistInSd(Arrays.asList(fav("quick", "座椅调节", "103")));
		followDealer();
		loginNewUser();
		cm.saveList(Arrays.asList(fav("maintain", "保养周期", "201"), fav("carclass", "发动机舱", "601")));
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("[快速指南 0, 保养维护 1, 用户手册 0, 视频 0, 车型课堂 1, 应急服务 0]", Arrays.toString(counts(a)));
		// Following again while logged in stores a dealer for the user, so the emergency row rises
		// to 1.
		followDealer();
		a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals("应急服务 1", counts(a)[5]);
	}

	/** Opens a list screen, taps the star of the row (none for -1) and closes it; returns the titles shown starred on opening. */
	static String stars(Class<? extends Activity> screen, int star, int row) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.listview);
		StringBuilder sb = new StringBuilder();
		// Rows are created through the adapter one by one, so rows outside the visible area are
		// included.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			CheckBox s = (CheckBox) v.findViewById(star);
			// A hidden star counts as not starred, whatever its checked state.
			if (s.getVisibility() == View.VISIBLE && s.isChecked()) {
				// Only the first line of the row's text, its title, is recorded.
				sb.append(visibleText(v).split("\n")[0]).append('\n');
			}
		}
		// The star is tapped after the reading, so the returned text shows the screen as it
		// opened.
		if (row >= 0) {
			lv.getAdapter().getView(row, null, lv).findViewById(star).performClick();
		}
		// Closing the screen is when the star change is saved, so this must happen before the next
		// call reads the stars.
		c.pause().stop().destroy();
		return sb.toString();
	}

	/** One car's favourites neither show in another car nor are deleted from there; as a guest, then logged in. */
	@Test
	public void favouritesStayWithTheirCar() throws Exception {
		// The same steps run once as a guest and once after a fresh login, because the two keep
		// favourites in different stores.
		for (int user = 0; user < 2; user++) {
			if (user == 1) {
				loginNewUser();
			}
			applyPackage("星驰_2016_v");
			// Stars one quick row and the first video in the first package.
			stars(QuickActivity.class, R.id.collection, 2); // 座椅调节
			stars(VideoActivity.class, R.id.favorite_star, 0); // 座椅调节演示
			applyPackage("云途_2016_v");
			assertEquals("", stars(QuickActivity.class, R.id.collection, -1));
			// The other package opens with nothing starred; its first video is starred here, so
			// both packages now hold a favourite with the same title.
			assertEquals("", stars(VideoActivity.class, R.id.favorite_star, 0));
			applyPackage("星驰_2016_v");
			// Back in the first package both stars are still there, and the video's star is then
			// removed.
			assertEquals("座椅调节\n", stars(QuickActivity.class, R.id.collection, -1));
			assertEquals("座椅调节演示\n", stars(VideoActivity.class, R.id.favorite_star, 0)); // unstarred
			applyPackage("云途_2016_v");
			// The other package's star survives the removal made in the first package.
			assertEquals("座椅调节演示\n", stars(VideoActivity.class, R.id.favorite_star, -1));
		}
	}
}
