/* Stand-in for the management server's alert states. */
package com.hp.mx.core.alertmanager;

public enum AlertState {
	ACTIVE(1);

	private final int eventStateId;

	AlertState(int eventStateId) {
		this.eventStateId = eventStateId;
	}

	public int getEventStateId() {
		return eventStateId;
	}
}
