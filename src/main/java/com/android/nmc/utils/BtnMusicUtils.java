/*
 * Loads one button-click sound into a SoundPool at construction and plays it on demand, but only
 * while the cached "music" setting allows it; that setting is on by default.
 */
package com.android.nmc.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.android.manager.CacheManager;
import com.android.nmc.R;

public class BtnMusicUtils {

	CacheManager mCache = CacheManager.getInstance();

	private int music;
	private SoundPool sPool;

	public BtnMusicUtils(Context mContext) {
		sPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);

		music = sPool.load(mContext, R.raw.button_music, 1);
	}

	public void playMusic() {

		if (mCache.getShare("music", true)) {
			// Plays at full volume on both channels, with priority 0, no loop and normal rate.
			sPool.play(music, 1, 1, 0, 0, 1);
		}
	}
}
