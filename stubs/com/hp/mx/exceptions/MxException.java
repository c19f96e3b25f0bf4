/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.exceptions;

public class MxException extends Exception {
	public MxException() {
	}

	public MxException(String message) {
		super(message);
	}
}
