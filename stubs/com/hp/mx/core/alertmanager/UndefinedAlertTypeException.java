/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.alertmanager;

public class UndefinedAlertTypeException extends Exception {
	public UndefinedAlertTypeException() {
	}

	public UndefinedAlertTypeException(String message) {
		super(message);
	}
}
