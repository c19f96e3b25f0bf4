/* Stand-in for the management server's base of automation components. */
package com.hp.mx.core.automation;

public class ManagementAutomatableAdapter {
	public void start() {
	}

	public void stop() {
	}
}
