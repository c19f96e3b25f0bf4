/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.nodesecurity;

public class MxFileLockTimeOutException extends Exception {
	public MxFileLockTimeOutException() {
	}

	public MxFileLockTimeOutException(String message) {
		super(message);
	}
}
