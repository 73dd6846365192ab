package com.zalnerio.xscanpet;

import android.app.Activity;

/**
 * Base of the small stand-alone screens: a plain Activity with the app's action bar.
 */
public class BaseActivity extends Activity {
}
