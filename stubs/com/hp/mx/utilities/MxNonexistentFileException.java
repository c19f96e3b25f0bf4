/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.utilities;

public class MxNonexistentFileException extends Exception {
	public MxNonexistentFileException() {
	}

	public MxNonexistentFileException(String message) {
		super(message);
	}
}
