/*
 * Wraps a SoundPool: load creates the pool and starts an asynchronous load, play starts the loaded
 * sound, and release frees the pool.
 */
package com.jalbevex.treememo;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays the short tick that TreeMemoView sounds on every touch.
 */
public class SoundPlayer {

	SoundPool soundPool;
	int soundId;
	boolean loop;

	/** Loads resId, with the context the Notifier holds; playNow plays it once it has loaded. */
	public void load(int resId, boolean loop, final boolean playNow) {
		try {
			this.loop = loop;
			// One stream, so starting the sound again stops the one still playing.
			soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build();
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int id, int status) {
					// Status 0 means the load succeeded.
					if (playNow && status == 0) play();
				}
			});
			soundId = soundPool.load(Notifier.getInstance().context, resId, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Plays the loaded sound once (or looping) without waiting. */
	public void play() {
		SoundPool pool = soundPool;
		// Loop -1 repeats until stopped and 0 plays once; both volumes are full and the rate is
		// normal.
		if (pool != null) pool.play(soundId, 1f, 1f, 1, loop ? -1 : 0, 1f);
	}

	public void release() {
		if (soundPool != null) soundPool.release();
		// Nulled so a later play does nothing.
		soundPool = null;
	}
}
