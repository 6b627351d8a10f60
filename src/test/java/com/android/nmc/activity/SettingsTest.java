package com.android.nmc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.manager.CacheManager;
import com.android.model.VideoDown;
import com.android.nmc.AppTestBase;
import com.android.nmc.R;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.BtnMusicUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

public class SettingsTest extends AppTestBase {

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The click sounds the activity's BtnMusicUtils has played. */
	private static ShadowSoundPool sounds(Activity a) throws Exception {
		return shadowOf((SoundPool) field((BtnMusicUtils) field(a, "btnMusic"), "sPool"));
	}

	private static void fill(String path, int size) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			f.setLength(size);
		}
	}

	private static String started(Activity a, int clicked) {
		a.findViewById(clicked).performClick();
		Intent i = nextStarted(a);
		String name = i.getComponent().getClassName();
		return name.substring(name.lastIndexOf('.') + 1) + (i.hasExtra("type") ? ":" + i.getStringExtra("type") : "");
	}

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
		fill(BaseConst.VIDEO_CACHEPATH + "intro12.mp4", 3000000);
		fill(BaseConst.IMG_CACHEPATH + "carclass.jpg", 2000000);
		cm.saveEntity(new VideoDown());
		final SettingCarActivity settings = Robolectric.buildActivity(SettingCarActivity.class).setup().get();
		final TextView size = (TextView) settings.findViewById(R.id.tv_filesize);
		assertEquals("5MB", size.getText().toString());

		clearConfirmed(settings, R.id.pop_clearvideo);
		waitFor(() -> "2MB".equals(size.getText().toString()));
		assertTrue(cm.queryList(VideoDown.class).isEmpty());
		clearConfirmed(settings, R.id.pop_clearmessage);
		waitFor(() -> "0MB".equals(size.getText().toString()));
		assertFalse(new File(BaseConst.IMG_CACHEPATH + "carclass.jpg").exists());

		ToggleButton sound = (ToggleButton) settings.findViewById(R.id.mTogBtn);
		assertTrue(sound.isChecked());
		sound.performClick();
		assertFalse(cm.getShare("music", true));
		sounds(settings).clearPlayed();
		assertEquals("UpdateActivity", started(settings, R.id.update));
		assertEquals("BackgroundSelectActivity", started(settings, R.id.background_select));
		assertEquals("TextSizeActivity", started(settings, R.id.size));
		assertEquals("DeclarationActivity", started(settings, R.id.legal_notice));
		assertEquals("DeclarationActivity:disclaimer", started(settings, R.id.rl_disclaimer));
		assertFalse(sounds(settings).wasResourcePlayed(R.raw.button_music));
		sound.performClick();
		assertTrue(cm.getShare("music", false));
		settings.findViewById(R.id.update).performClick();
		assertTrue(sounds(settings).wasResourcePlayed(R.raw.button_music));
	}
}
