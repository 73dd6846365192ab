// Stands in for com.glavsoft.exceptions.UnsupportedProtocolVersionException of the TightVNC Java viewer library (not served):
// a plain exception thrown by com.zalnerio.tools.vnc.VNCManager.
package com.glavsoft.exceptions;

public class UnsupportedProtocolVersionException extends Exception {

	public UnsupportedProtocolVersionException(String message) {
		super(message);
	}
}
