/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.alertmanager;

public class InvalidAlertTypeNameException extends Exception {
	public InvalidAlertTypeNameException() {
	}

	public InvalidAlertTypeNameException(String message) {
		super(message);
	}
}
