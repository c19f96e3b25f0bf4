/* Stand-in for the management server's base of automation components. */
package com.hp.mx.core.automation;

public class ManagementAutomatableAdapter {
	private boolean started;

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
