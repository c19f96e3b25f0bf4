/* Stand-in for the management server's node associations: kept in memory, both directions. */
package com.hp.mx.core.nodemanager;

import java.util.HashMap;
import java.util.Map;

public class NodeAssociationsManager {
	private static final NodeAssociationsManager defaultManager = new NodeAssociationsManager();

	private final Map<String, Integer> associations = new HashMap<String, Integer>();

	public static NodeAssociationsManager getDefaultManager() {
		return defaultManager;
	}

	/** Ties two nodes by an association type, such as MgmtProcToServer_Ilo. */
	public synchronized void associate(int deviceKey, int otherDeviceKey, String type) {
		associations.put(type + ":" + deviceKey, otherDeviceKey);
		associations.put(type + ":" + otherDeviceKey, deviceKey);
	}

	public synchronized int getAssociatedDeviceKey(int deviceKey, String type) throws NodeAssociationsPersistenceException {
		Integer other = associations.get(type + ":" + deviceKey);
		if (other == null)
			throw new NodeAssociationsPersistenceException("No " + type + " association for node " + deviceKey);
		return other;
	}
}
