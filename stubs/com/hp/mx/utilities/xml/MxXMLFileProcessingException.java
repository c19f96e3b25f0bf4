/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.utilities.xml;

public class MxXMLFileProcessingException extends Exception {
	public MxXMLFileProcessingException() {
	}

	public MxXMLFileProcessingException(String message) {
		super(message);
	}
}
