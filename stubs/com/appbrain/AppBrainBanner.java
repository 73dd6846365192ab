// Stand-in for the AppBrain ad SDK's banner (not served): an empty view; a request never fills.
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

public class AppBrainBanner extends FrameLayout {
	public AppBrainBanner(Context context) {
		super(context);
	}

	/**
	 * Does nothing here; the real banner loads an ad.
	 */
	public void requestAd() {
	}
}
