/* Stand-in for the management server's target states. */
package com.hp.mx.dtf;

public enum MxTargetState_t {
	RUNNING, COMPLETE, FAILED, CANCELLED
}
