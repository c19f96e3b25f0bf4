/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.nodesecurity;

public class MxProtocolException extends Exception {
	public MxProtocolException() {
	}

	public MxProtocolException(String message) {
		super(message);
	}
}
