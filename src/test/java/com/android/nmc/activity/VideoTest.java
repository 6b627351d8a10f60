/*
 * Checks VideoActivity's list, filled either from the "_v" package's videos or from the server
 * with a database fallback. rows flattens each row into its visible text, with " *" added when the
 * favourite star is checked, so one string compares the whole list. Stars are tapped on a live
 * activity, which is then destroyed, and a new activity reads them back from the SD database. When
 * the server fails and the database holds no videos, the reload panel appears, and its button
 * fetches the list again.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.manager.CacheManager;
import com.android.model.CarVideo;
import com.android.model.PersonalCollection;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The video list (VideoActivity). */
public class VideoTest extends AppTestBase {

	/** Each row as "title duration starred", e.g. "座椅调节演示 时长 1:35 *". */
	static String rows(VideoActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built anew with a null convertView; the newlines inside a row become
			// spaces, and each row ends with "\n".
			View row = lv.getAdapter().getView(i, null, lv);
			sb.append(visibleText(row).replace('\n', ' ').trim())
					.append(((android.widget.CheckBox) row.findViewById(R.id.favorite_star)).isChecked() ? " *" : "").append('\n');
		}
		return sb.toString();
	}

	@Test
	public void packageVideosWithStarsStoredOnClose() throws Exception {
		applyPackage("星驰_2015_v");
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
		VideoActivity a = c.get();
		assertEquals("座椅调节演示 时长 1:35\n一键启动演示 时长 2:00\n", rows(a));
		ListView lv = (ListView) a.findViewById(R.id.listview);
		final ImageView pic = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv);
		// The thumbnail arrives asynchronously, so the test waits until row 0's image holds a
		// bitmap 64 pixels wide.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 64);
		View row = lv.getAdapter().getView(1, null, lv);
		row.findViewById(R.id.favorite_star).performClick();
		row.findViewById(R.id.iv_player).performClick();
		Intent play = nextStarted(a);
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals("72", ((CarVideo) play.getSerializableExtra("video")).getrId());
		// The favourite is queried only after destroy(), the point at which this screen stores its
		// stars.
		c.pause().stop().destroy();

		List<PersonalCollection> favs = CacheManager.getInstance().queryInSdList(PersonalCollection.class);
		assertEquals(1, favs.size());
		assertEquals("video", favs.get(0).getGround());
		assertEquals("72", favs.get(0).getCollectId());
		assertEquals("星驰_2015", favs.get(0).getPackgeName());
		// A new VideoActivity checks the second row's star, taken from the stored favourite.
		assertEquals("座椅调节演示 时长 1:35\n一键启动演示 时长 2:00 *\n",
				rows(Robolectric.buildActivity(VideoActivity.class).setup().get()));
	}

	@Test
	public void serverVideosAreCachedAndAReloadPanelShowsWhenThereAreNone() throws Exception {
		applyPackage("星驰_2015");
		CacheManager cm = CacheManager.getInstance();
		String both = "座椅调节演示 时长 1:35\n一键启动演示 时长 2:00\n";
		final VideoActivity fetched = Robolectric.buildActivity(VideoActivity.class).setup().get();
		waitFor(() -> rows(fetched).equals(both));
		// The first fetch also stores both videos as CarVideo rows, which the next screen falls
		// back on.
		assertEquals(2, cm.queryList(CarVideo.class).size());

		// With the next list call failing, the second screen shows both videos from the database,
		// keeps the second video's two referenced resources, and hides the reload panel.
		server.failNext("/api/car/video/list", "999999");
		final VideoActivity cached = Robolectric.buildActivity(VideoActivity.class).setup().get();
		settle(500);
		assertEquals(both, rows(cached));
		CarVideo second = (CarVideo) ((ListView) cached.findViewById(R.id.listview)).getAdapter().getItem(1);
		assertEquals(2, second.getRefResList().size());
		assertEquals(View.GONE, cached.findViewById(R.id.video_rl_reload).getVisibility());

		// With the database emptied and the next call failing, no rows show and the reload panel
		// appears; its button fetches the list again and the panel goes away.
		cm.deleteAll(CarVideo.class);
		server.failNext("/api/car/video/list", "999999");
		final VideoActivity none = Robolectric.buildActivity(VideoActivity.class).setup().get();
		waitFor(() -> none.findViewById(R.id.video_rl_reload).getVisibility() == View.VISIBLE);
		assertEquals("", rows(none));
		none.findViewById(R.id.video_btn_reload).performClick();
		waitFor(() -> rows(none).equals(both));
		assertEquals(View.GONE, none.findViewById(R.id.video_rl_reload).getVisibility());
	}
}
