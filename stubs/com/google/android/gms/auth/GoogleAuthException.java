// Stands in for com.google.android.gms.auth.GoogleAuthException of Google Play services auth
// (not served), which GoogleAccountCredential catches: a plain sign-in exception.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
