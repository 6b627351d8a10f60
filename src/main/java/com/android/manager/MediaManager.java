/*
 * Plays one bundled sound clip through a single lazily created SoundPool, loading it once and
 * replaying it on each playSound call.
 */
package com.android.manager;

import android.media.AudioManager;
import android.media.SoundPool;

import com.android.nmc.R;
import com.android.nmc.base.BaseApp;

/**
 * 音频管理
 * 
 */
public class MediaManager {

	private static MediaManager mediaManager;

	private SoundPool soundPool;
	private int soundId;
	private final int maxStreams = 10;
	private final int srcQuality = 100;

	public static MediaManager getInstance() {
		if (mediaManager == null) {
			mediaManager = new MediaManager();
		}
		return mediaManager;
	}

	private MediaManager() {
		initSoundPool();
	}

	/**
	 * 初始化SoundPool
	 * */
	@SuppressWarnings("deprecation")
	private void initSoundPool() {
		soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, srcQuality);
		// SoundPool loads asynchronously; the returned id is usable at once, but playing before
		// loading ends may give no sound.
		soundId = soundPool.load(BaseApp.getAppContext(), R.raw.cave1, 1);
	}

	/**
	 * 播放音频
	 * */
	public void playSound() {
		// Full left and right volume, priority 0, no loop so it plays once, normal rate 1.
		soundPool.play(soundId, 1, 1, 0, 0, 1);
	}

}
