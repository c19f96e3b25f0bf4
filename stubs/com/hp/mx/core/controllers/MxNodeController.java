/* Stand-in for the management server's node controller: an in-memory registry of nodes. */
package com.hp.mx.core.controllers;

import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MxNodeController {
	private static final MxNodeController defaultController = new MxNodeController();

	private final Map<Integer, MxNode> nodes = new TreeMap<Integer, MxNode>();

	public static MxNodeController getDefaultController() throws MxObjectPersistenceException {
		return defaultController;
	}

	public static MxNodeController getDefaultControllerNoEx() {
		return defaultController;
	}

	/** The host's part: puts a node in, or replaces the one with its device key. */
	public synchronized void addNode(MxNode node) {
		nodes.put(node.getDeviceKey(), node);
	}

	public synchronized List<MxNode> getNodes() {
		return new ArrayList<MxNode>(nodes.values());
	}

	public synchronized MxNode getNodeByKey(int deviceKey) throws MxUndefinedNodeException {
		MxNode node = nodes.get(deviceKey);
		if (node == null)
			throw new MxUndefinedNodeException("No node with device key " + deviceKey);
		return node;
	}

	public MxNode getReadOnlyNodeObject(int deviceKey) throws MxUndefinedNodeException {
		return getNodeByKey(deviceKey);
	}

	public MxNode getNode(MxCoreTransaction transaction, int objectID, boolean lock) throws MxUndefinedNodeException {
		return getNodeByKey(objectID);
	}

	public synchronized void modifyNode(MxCoreTransaction transaction, MxNode node, boolean unlock) throws MxUndefinedNodeException {
		getNodeByKey(node.getDeviceKey());
		nodes.put(node.getDeviceKey(), node);
	}
}
