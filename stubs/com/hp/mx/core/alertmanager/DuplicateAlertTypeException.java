/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.alertmanager;

public class DuplicateAlertTypeException extends Exception {
	public DuplicateAlertTypeException() {
	}

	public DuplicateAlertTypeException(String message) {
		super(message);
	}
}
