/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.nodesecurity;

public class MxFileCreateException extends Exception {
	public MxFileCreateException() {
	}

	public MxFileCreateException(String message) {
		super(message);
	}
}
