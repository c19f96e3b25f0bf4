/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

public class MxNodeIsNotLockedException extends MxException {
	public MxNodeIsNotLockedException() {
	}

	public MxNodeIsNotLockedException(String message) {
		super(message);
	}
}
