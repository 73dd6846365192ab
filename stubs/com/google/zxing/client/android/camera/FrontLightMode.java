// Stands in for the zxing Android client's camera.FrontLightMode (not served), with the setters
// the scanner's flash button uses.
package com.google.zxing.client.android.camera;

import android.content.SharedPreferences;

public enum FrontLightMode {

	ON, AUTO, OFF;

	public static final String KEY_FRONT_LIGHT_MODE = "ZXing30_preferences_front_light_mode";

	public static FrontLightMode readPref(SharedPreferences sharedPrefs) {
		return valueOf(sharedPrefs.getString(KEY_FRONT_LIGHT_MODE, OFF.toString()));
	}

	public static void setOn(SharedPreferences sharedPrefs) {
		write(sharedPrefs, ON);
	}

	public static void setOff(SharedPreferences sharedPrefs) {
		write(sharedPrefs, OFF);
	}

	public static void setAuto(SharedPreferences sharedPrefs) {
		write(sharedPrefs, AUTO);
	}

	private static void write(SharedPreferences sharedPrefs, FrontLightMode mode) {
		sharedPrefs.edit().putString(KEY_FRONT_LIGHT_MODE, mode.toString()).commit();
	}
}
