// Stand-in for Google Mobile Ads' InterstitialAd (the ads SDK is not served): never loads, so
// it never shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener adListener;
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}

	/** There is no ad server: the listener set by then hears NO_FILL. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/**
	 * Always false here; the real one turns true after a load.
	 */
	public boolean isLoaded() {
		return false;
	}

	/** Nothing loaded, nothing shown. */
	public void show() {
	}
}
