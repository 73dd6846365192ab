// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served): there is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	/**
	 * Empty here; the real call starts the Mobile Ads SDK.
	 */
	public static void initialize(Context context) {
	}
}
