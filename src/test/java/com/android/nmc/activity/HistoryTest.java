/*
 * Checks the account's download history. Packages are bound on the server either by a download or
 * by an upload that stands for another phone. A fresh LoadingActivity start fetches them into the
 * local UserHistory table, and UserHistoryActivity fetches them when that table is empty. Their
 * rows then lead to the agreement for a package not on the phone, or apply one that is already
 * downloaded. The second test checks how UserHistory splits a package name into model, year and
 * type.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.manager.UpdataManager;
import com.android.model.UserHistory;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The download history of the account, and applying from it. */
public class HistoryTest extends UserSteps {

	@Test
	public void historyFromServerDownloadsOrApplies() throws Exception {
		// The returned intent is reused later to open the account screen as the logged-in user.
		Intent account = registerAndLogin(new Intent(), "h" + System.nanoTime() + "@example.cn");
		applyPackage("星驰_2016");
		download("云途_2016"); // bound on the server by the download
		UserHistory other = new UserHistory(); // bound from another phone
		other.setPackageName("星驰_2015_v");
		other.setSize(3);
		// Uploading binds the package on the server; the wait ends once it also shows up in the
		// local table.
		new UpdataManager(RuntimeEnvironment.getApplication()).uploadHistory(other);
		waitFor(() -> CacheManager.getInstance().queryHistory(other) != null);

		// a fresh start fetches the user's bound packages
		CacheManager.getInstance().deleteAll(UserHistory.class);
		CacheManager.getInstance().putShare("fistlogin", true);
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor(() -> loading.isFinishing() && CacheManager.getInstance().queryList(UserHistory.class).size() == 2);
		// Drains the intents the start queued, so the next nextStarted(history) belongs to the
		// history screen.
		while (nextStarted(loading) != null) {
			// the start's own screens are not the apply's
		}
		List<UserHistory> bound = CacheManager.getInstance().queryList(UserHistory.class);
		assertTrue(bound.get(0).getPicUrl().endsWith("yuntu-2016-icon.png"));

		// first use on this phone: the open screen fills from the server
		CacheManager.getInstance().deleteAll(UserHistory.class);
		final ListView fetched = (ListView) Robolectric.buildActivity(UserHistoryActivity.class).setup().get()
				.findViewById(R.id.history_list);
		waitFor(() -> fetched.getAdapter().getCount() == 2);

		UserAccountActivity accountScreen = Robolectric.buildActivity(UserAccountActivity.class, account).setup().get();
		accountScreen.findViewById(R.id.account_history).performClick();
		UserHistoryActivity history = Robolectric.buildActivity(UserHistoryActivity.class, nextStarted(accountScreen))
				.setup().get();
		ListView list = (ListView) history.findViewById(R.id.history_list);
		// Each row shows the model, the variant and the size. "_v" gives the full version, and
		// setSize(3) gives 3MB.
		assertEquals("云途_2016\n无视频版\n0MB\n星驰_2015\n完整版\n3MB\n", visibleText(list));

		// not on the phone: the download dialog leads to the agreement
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_down_btn_down).performClick();
		assertEquals(UserAgreeActivity.class.getName(), nextStarted(history).getComponent().getClassName());
		assertEquals("星驰_2015_v", BaseConst.getDownPackage());

		// downloaded: applied, with its own content
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Intent[] main = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled.
		waitFor(() -> (main[0] = nextStarted(history)) != null);
		assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
		ApplyTest.assertApplied("云途_2016");
	}

	/** Model, year and type that a history derives from its package name. */
	@Test
	public void historyNames() {
		// Only a trailing "_v" sets type 1, and underscores inside the model are kept, as in
		// "A_B". A name without an underscore gives a null year and type 0.
		String[][] cases = { { "云途_2016", "云途 2016 0" }, { "星驰_2015_v", "星驰 2015 1" },
				{ "A_B_2015_v", "A_B 2015 1" }, { "abc", "abc null 0" } };
		for (String[] c : cases) {
			UserHistory h = new UserHistory();
			h.setPackageName(c[0]);
			assertEquals(c[1], h.getCarModel() + " " + h.getCarYear() + " " + h.getType());
		}
		UserHistory none = new UserHistory();
		// A null package name leaves the model null and does not throw.
		none.setPackageName(null);
		assertNull(none.getCarModel());
	}
}
