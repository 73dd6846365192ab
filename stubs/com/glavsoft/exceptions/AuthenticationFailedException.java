// Stands in for com.glavsoft.exceptions.AuthenticationFailedException of the TightVNC Java viewer library (not served):
// a plain exception thrown by com.zalnerio.tools.vnc.VNCManager.
package com.glavsoft.exceptions;

public class AuthenticationFailedException extends Exception {

	public AuthenticationFailedException(String message) {
		super(message);
	}
}
