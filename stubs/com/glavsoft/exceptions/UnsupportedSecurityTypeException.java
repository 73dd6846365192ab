// Stands in for com.glavsoft.exceptions.UnsupportedSecurityTypeException of the TightVNC Java viewer library (not served):
// a plain exception thrown by com.zalnerio.tools.vnc.VNCManager.
package com.glavsoft.exceptions;

public class UnsupportedSecurityTypeException extends Exception {

	public UnsupportedSecurityTypeException(String message) {
		super(message);
	}
}
