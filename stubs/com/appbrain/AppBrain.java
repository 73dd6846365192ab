// Stand-in for the AppBrain ad SDK (not served): there is no ad service to start.
package com.appbrain;

import android.content.Context;

public class AppBrain {
	/**
	 * Empty here; the real initApp starts the AppBrain SDK.
	 */
	public static void initApp(Context context) {
	}
}
