/* Stand-in for the management server's class of this name; the real one is not here. */
package com.hp.mx.core.nodemanager;

public class NodeAssociationsPersistenceException extends Exception {
	public NodeAssociationsPersistenceException() {
	}

	public NodeAssociationsPersistenceException(String message) {
		super(message);
	}
}
