// Stands in for the zxing Android client's BeepManager variant the item form uses when a scanned
// code is not in the file (not served): the same as BeepManager, with the tone res/raw/beep4.
package com.google.zxing.client.android;

import android.app.Activity;

import com.zalnerio.xscanpet.R;

public final class BeepManagerNotFoundBarcode extends BeepManager {

	public BeepManagerNotFoundBarcode(Activity activity) {
		super(activity, R.raw.beep4);
	}
}
