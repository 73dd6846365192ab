// Stands in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services
// auth (not served): a sign-in exception carrying the intent that lets the user fix it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
