/* Stand-in for the management server's interface of identifiable objects. */
package com.hp.mx.core.objectmodel;

public interface MxIdentifiable {
}
