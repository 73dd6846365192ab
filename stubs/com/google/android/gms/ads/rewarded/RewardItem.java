// Stand-in for Google Mobile Ads' RewardItem (the ads SDK is not served): the reward of a watched video.
package com.google.android.gms.ads.rewarded;

/**
 * Empty here, unlike the real interface, which has getAmount and getType.
 */
public interface RewardItem {
}
