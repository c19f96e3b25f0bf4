/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.objectmodel;

import com.hp.mx.exceptions.MxException;

public class MxObjectPersistenceException extends MxException {
	public MxObjectPersistenceException() {
	}

	public MxObjectPersistenceException(String message) {
		super(message);
	}
}
