// Stands in for the zxing Android client's result.ResultHandler (not served): the text and type
// of a decoded code, parsed by zxing core's ResultParser.
package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class ResultHandler {

	private final ParsedResult result;

	ResultHandler(ParsedResult result) {
		this.result = result;
	}

	/** The code as shown to the user, without carriage returns. */
	public CharSequence getDisplayContents() {
		return result.getDisplayResult().replace("\r", "");
	}

	public ParsedResultType getType() {
		return result.getType();
	}
}
