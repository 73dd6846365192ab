// Stand-in for Google Mobile Ads' RewardedAd (the ads SDK is not served): a rewarded video that
// never loads, so no reward is ever earned.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

	private final String adUnitId;

	public RewardedAd(Context context, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** There is no ad server: the load fails with NO_FILL. */
	public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onRewardedAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
			}
		});
	}

	/**
	 * Always false here; the real one turns true after a load.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show(Activity activity, RewardedAdCallback callback) {
		callback.onRewardedAdFailedToShow(new AdError(AdRequest.ERROR_CODE_NO_FILL, "The ad is not loaded"));
	}
}
