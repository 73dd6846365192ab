// Stands in for the zxing Android client's BeepManager (not served): plays res/raw/beep and
// vibrates after a scan, as the scanner preferences say.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.zalnerio.xscanpet.R;

public class BeepManager {

	public static final String KEY_PLAY_BEEP = "ZXing30_preferences_play_beep";
	public static final String KEY_VIBRATE = "ZXing30_preferences_vibrate";

	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;
	private final int beepResource;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	public BeepManager(Activity activity) {
		this(activity, R.raw.beep);
	}

	protected BeepManager(Activity activity, int beepResource) {
		this.activity = activity;
		this.beepResource = beepResource;
		updatePrefs();
	}

	public synchronized void updatePrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// No beep while the phone is silent or on vibrate.
		playBeep = prefs.getBoolean(KEY_PLAY_BEEP, true)
				&& audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		vibrate = prefs.getBoolean(KEY_VIBRATE, false);
		if (playBeep && mediaPlayer == null) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			try {
				mediaPlayer = MediaPlayer.create(activity, beepResource);
			} catch (RuntimeException e) {
				// no sound device: nothing to play
				mediaPlayer = null;
			}
		}
	}

	public synchronized void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	public synchronized void close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
