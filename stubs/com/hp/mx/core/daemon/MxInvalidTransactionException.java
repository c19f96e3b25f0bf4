/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.daemon;

import com.hp.mx.exceptions.MxException;

public class MxInvalidTransactionException extends MxException {
	public MxInvalidTransactionException() {
	}

	public MxInvalidTransactionException(String message) {
		super(message);
	}
}
