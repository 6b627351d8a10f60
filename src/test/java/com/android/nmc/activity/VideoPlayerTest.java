/*
 * Plays videos in VideoPlayer on Robolectric's ShadowMediaPlayer and drives prepare, surface
 * creation and completion by hand. Every clip is reported as 95 s long. Because the player keeps
 * reposting its position poll, pump runs the main looper in bounded batches instead of idling it.
 * The first test goes through the controls (play and pause, seek, volume, fullscreen, bars that
 * hide, the page list at the end) and checks that the looper goes quiet after destroy. The second
 * fetches an http video into the cache once, reuses it, and fetches it again when the file is
 * gone.
 */
package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.manager.CacheManager;
import com.android.manager.PackageManager;
import com.android.model.CarVideo;
import com.android.model.VideoDown;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** Playing a video (VideoPlayer). */
public class VideoPlayerTest extends AppTestBase {

	@Before
	public void mediaFiles() {
		// Every file or URL handed to the player holds a clip of 95 s. Once prepared, the player polls
		// its position by reposting with no delay, so the main looper never idles (Robolectric's idle()
		// would not return): the test ends preparing itself, after the activity is set up.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(95000, -1));
	}

	/** Runs what the main looper has due, a bounded number of tasks at a time (the player polls its position without pause). */
	static void pump(Callable<Boolean> cond) throws Exception {
		// Each round runs at most 100 due tasks and then tests the condition; it sleeps 20 ms of
		// real time between rounds and fails after 15 s of wall time.
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			for (int i = 0; i < 100 && !l.isIdle(); i++) {
				l.runOneTask();
			}
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	static MediaPlayer player(VideoPlayer p) {
		// Reads VideoPlayer's mediaPlayer field directly; the test is in the same package, which
		// makes the field reachable.
		return p.mediaPlayer;
	}

	/** The phone makes the player's surface. */
	static void surfaceCreated(VideoPlayer p) {
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) p.findViewById(R.id.SurfaceView)).getFakeSurfaceHolder();
		// Every callback registered on the fake holder hears surfaceCreated, as it would once a
		// real surface exists.
		for (SurfaceHolder.Callback cb : h.getCallbacks()) {
			cb.surfaceCreated(h);
		}
	}

	@Test
	public void aPackageVideoPlaysWithItsControlsAndEndsWithItsPages() throws Exception {
		applyPackage("星驰_2015_v");
		CarVideo video = PackageManager.getInstance().getList_video().get(0);
		ActivityController<VideoPlayer> c = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("video", video)).setup();
		final VideoPlayer p = c.get();
		// The source is the package's video directory followed by the video's file name, here
		// v71.mp4.
		assertEquals(BaseConst.getVideo() + "v71.mp4", shadowOf(player(p)).getSourceUri().toString());
		// Prepare is fired first and the surface is created second; the player is checked as
		// playing only after both.
		shadowOf(player(p)).invokePreparedListener();
		surfaceCreated(p);
		assertTrue(player(p).isPlaying());
		assertEquals("座椅调节演示", visibleText(p.findViewById(R.id.play_movie_name)).trim());
		// The 95000 ms clip shows as "01:35": 95 s is 1 min 35 s.
		assertEquals("01:35", visibleText(p.findViewById(R.id.video_duration)).trim());

		p.findViewById(R.id.video_playBtn).performClick();
		assertFalse(player(p).isPlaying());
		p.findViewById(R.id.video_playBtn).performClick();
		assertTrue(player(p).isPlaying());

		SeekBar seek = (SeekBar) p.findViewById(R.id.video_seekbar);
		assertEquals(95000, seek.getMax());
		// A user-driven progress change to 30000 on the seek bar leaves a pending seek of 30000 ms
		// on the player.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		assertEquals(30000, shadowOf(player(p)).getPendingSeek());

		SeekBar sound = (SeekBar) p.findViewById(R.id.video_sound);
		p.findViewById(R.id.video_soundBtn).performClick();
		assertEquals(View.VISIBLE, sound.getVisibility());
		AudioManager am = (AudioManager) p.getSystemService(AudioManager.class);
		sound.setProgress(3); // dragged by the user
		shadowOf(sound).getOnSeekBarChangeListener().onProgressChanged(sound, 3, true);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The volume-up key raises the music stream by one step, from the 3 set by the seek bar to
		// 4.
		p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// the phone applies the declared orientation (Robolectric leaves it unset)
		p.setRequestedOrientation(p.getPackageManager().getActivityInfo(p.getComponentName(), 0).screenOrientation);
		// Fullscreen requests landscape and stretches the surface to MATCH_PARENT width; the
		// second click goes back to portrait.
		p.findViewById(R.id.fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.findViewById(R.id.SurfaceView).getLayoutParams().width);
		p.findViewById(R.id.fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());

		// the bars hide after 4 s, and a tap on the picture brings them back
		pump(() -> p.findViewById(R.id.video_contrlbar).getVisibility() == View.GONE);
		assertEquals(View.GONE, p.findViewById(R.id.video_titlebar).getVisibility());
		p.findViewById(R.id.MainView).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.video_contrlbar).getVisibility());

		// at the end: replay, and the video's pages open in WebActivity
		shadowOf(player(p)).invokeCompletionListener();
		ListView pages = (ListView) p.findViewById(R.id.vedio_listview);
		assertEquals(View.VISIBLE, pages.getVisibility());
		// A null convertView makes the adapter build a fresh row, so the row shows current data
		// and not a recycled view.
		TextView row = (TextView) pages.getAdapter().getView(0, null, pages).findViewById(R.id.expand_item_txt);
		assertEquals("座椅调节", row.getText().toString());
		float text = Color.luminance(row.getCurrentTextColor()), list = Color.luminance(((ColorDrawable) pages.getBackground()).getColor());
		// The contrast ratio divides the lighter luminance plus 0.05 by the darker plus 0.05;
		// white text on black gives 1.05 / 0.05 = 21, and the test requires at least 4.5.
		assertTrue("readable over the player", (Math.max(text, list) + 0.05f) / (Math.min(text, list) + 0.05f) >= 4.5f);
		// Row 0 stands for resource 103, the video's first referenced page, and it opens
		// WebActivity with webType "linked".
		pages.performItemClick(null, 0, 0);
		Intent web = nextStarted(p);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("103", web.getStringExtra("resId"));
		assertEquals("linked", web.getStringExtra("webType"));
		// The replay button starts the player again and hides itself.
		p.findViewById(R.id.vedio_player).performClick();
		assertTrue(player(p).isPlaying());
		assertEquals(View.GONE, p.findViewById(R.id.vedio_player).getVisibility());

		// once closed, the player's position loop no longer keeps the main looper busy
		c.pause().stop().destroy();
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		// After destroy, up to 100 tasks drain and the looper must then be idle, which shows that
		// the position loop has stopped reposting.
		for (int i = 0; i < 100 && !l.isIdle(); i++) {
			l.runOneTask();
		}
		assertTrue(l.isIdle());
	}

	@Test
	public void anHttpVideoIsDownloadedOnceThenPlaysFromTheCache() throws Exception {
		applyPackage("星驰_2015");
		// This package has no videos of its own, so the list is filled from the server and the
		// test waits for its two rows.
		final VideoActivity videos = Robolectric.buildActivity(VideoActivity.class).setup().get();
		final ListView lv = (ListView) videos.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_player).performClick();
		Intent play = nextStarted(videos);
		final CarVideo v = (CarVideo) play.getSerializableExtra("video");
		assertTrue(v.getVideoUrl().startsWith("http://"));
		// The cache file name joins the video name with its id, 71.
		final File cached = new File(BaseConst.VIDEO_CACHEPATH + "座椅调节演示71.mp4");
		final CacheManager cm = CacheManager.getInstance();

		final VideoPlayer first = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		// The download counts as finished once a VideoDown record exists for 71; the cached file
		// must then be as long as the served file in stubs.
		waitFor(() -> cm.querydownVideo("71") != null);
		assertEquals(new File("stubs/cms-server/packages/xingchi-2015/video/v71.mp4").length(), cached.length());
		assertEquals(cached.getPath(), shadowOf(player(first)).getSourceUri().toString());
		assertTrue(first.findViewById(R.id.video_playBtn).isEnabled());

		// opened again, it plays from the cache without a second download
		cached.setLastModified(1000000L);
		VideoPlayer second = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		assertEquals(cached.getPath(), shadowOf(player(second)).getSourceUri().toString());
		settle(300);
		assertEquals(1000000L, cached.lastModified());
		assertEquals(1, cm.queryList(VideoDown.class).size());

		// a record whose file is gone is dropped and the video fetched again
		cached.delete();
		// With the file deleted but its record still there, the video is fetched again and the
		// record count stays at 1, so the old record is replaced rather than doubled.
		final VideoPlayer third = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		waitFor(() -> player(third) != null && cached.length() > 0);
		assertEquals(1, cm.queryList(VideoDown.class).size());

		// downloaded or cached, each starts once prepared, its surface having been made first
		for (VideoPlayer p : new VideoPlayer[] { first, second }) {
			// Here the surface is created before prepare fires, the reverse of the package-video
			// test, and the player must still be playing.
			surfaceCreated(p);
			shadowOf(player(p)).invokePreparedListener();
			assertTrue(player(p).isPlaying());
		}
	}
}
