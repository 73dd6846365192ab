// Stands in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services auth (not
// served). Sign-in stand-in: there is no Google sign-in service here, so it hands back an access
// token naming the chosen account. Only the members GoogleAccountCredential
// (google-api-client-android) calls.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0)
			throw new GoogleAuthException("No account chosen");
		return "account:" + accountName;
	}

	/** Tokens are not cached, so there is nothing to clear. */
	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
	}
}
