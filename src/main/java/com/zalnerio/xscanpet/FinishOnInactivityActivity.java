package com.zalnerio.xscanpet;

import android.app.Activity;

/**
 * Base of the camera scanner screen; the scanner itself closes on inactivity through its
 * InactivityTimer.
 */
public abstract class FinishOnInactivityActivity extends Activity {
}
