/* Stand-in for the management server's alert severities. */
package com.hp.mx.core.alertmanager;

public enum AlertSeverity {
	MINOR
}
