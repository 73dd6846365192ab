// Stand-in for Google Mobile Ads' RewardedAdLoadCallback (the ads SDK is not served).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
	public void onRewardedAdLoaded() {
	}

	public void onRewardedAdFailedToLoad(LoadAdError adError) {
	}
}
