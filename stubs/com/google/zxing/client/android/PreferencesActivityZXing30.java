// Stands in for the zxing Android client's preferences screen (not served): the camera scanner's
// settings, from res/xml/zxing30_preferences.
package com.google.zxing.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalnerio.xscanpet.R;

public final class PreferencesActivityZXing30 extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.zxing30_preferences);
	}
}
