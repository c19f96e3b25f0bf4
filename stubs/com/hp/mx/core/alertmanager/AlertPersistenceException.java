/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.alertmanager;

public class AlertPersistenceException extends Exception {
	public AlertPersistenceException() {
	}

	public AlertPersistenceException(String message) {
		super(message);
	}
}
