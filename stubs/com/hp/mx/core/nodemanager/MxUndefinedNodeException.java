/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.nodemanager;

import com.hp.mx.exceptions.MxException;

public class MxUndefinedNodeException extends MxException {
	public MxUndefinedNodeException() {
	}

	public MxUndefinedNodeException(String message) {
		super(message);
	}
}
