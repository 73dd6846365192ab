// Stands in for the zxing Android client's IntentSource (not served): where a scan request came
// from; the scanner is only started from inside the app.
package com.google.zxing.client.android;

public enum IntentSource {
	NONE
}
