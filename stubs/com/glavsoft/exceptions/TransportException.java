// Stands in for com.glavsoft.exceptions.TransportException of the TightVNC Java viewer library (not served):
// a plain exception thrown by com.zalnerio.tools.vnc.VNCManager.
package com.glavsoft.exceptions;

public class TransportException extends Exception {

	public TransportException(String message) {
		super(message);
	}
}
