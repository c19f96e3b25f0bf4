/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.utilities.xml;

public class MxInvalidNumericAttributeException extends Exception {
	public MxInvalidNumericAttributeException() {
	}

	public MxInvalidNumericAttributeException(String message) {
		super(message);
	}
}
