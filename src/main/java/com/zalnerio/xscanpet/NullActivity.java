package com.zalnerio.xscanpet;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty screen that closes at once. Started after a code is sent over Wi-Fi, it pauses and
 * resumes the scanner, so the scanner gets ready for the next code.
 */
public class NullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes in onCreate, so no view is shown; only the pause and resume of the scanner
		// beneath matter.
		finish();
	}
}
