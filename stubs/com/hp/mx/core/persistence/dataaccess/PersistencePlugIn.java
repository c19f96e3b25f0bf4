/* Stand-in for the management server's interface of a plug-in's persistent class. */
package com.hp.mx.core.persistence.dataaccess;

public interface PersistencePlugIn {
}
