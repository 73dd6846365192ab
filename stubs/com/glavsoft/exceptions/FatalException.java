// Stands in for com.glavsoft.exceptions.FatalException of the TightVNC Java viewer library (not served):
// a plain exception thrown by com.zalnerio.tools.vnc.VNCManager.
package com.glavsoft.exceptions;

public class FatalException extends Exception {

	public FatalException(String message) {
		super(message);
	}
}
