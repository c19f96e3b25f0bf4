/* Stand-in for the management server's exception of its database layer. */
package com.hp.mx.core.persistence.dataaccess;

public class DataAccessException extends Exception {
	public DataAccessException(Throwable cause) {
		super(cause);
	}
}
