package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.persistence.dataaccess.DataAccessException;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.tools.powermgr.connectors.DummyConnector.DummyConnector;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.ConnectoriLORIBCL;
import com.hp.mx.core.tools.powermgr.datatypes.HistorySample;

import java.util.HashSet;
import java.util.Set;

/**
 * The management server's part in the tests: its persistent class and one poll before anything else, nodes, associations
 * and the connector classes the tests use.
 */
public class PowerTestWorld {
	private static int nextDeviceKey = 1000;
	private static boolean started = false;

	/** The component the server polls. */
	public static final PowerManagementCore core = new PowerManagementCore();

	/** Runs the server's first poll once, with the feature off, then registers the connectors. */
	public static synchronized void start() {
		if (!started) {
			Set<Class> persistentClasses = new HashSet<Class>();
			persistentClasses.add(HistorySample.class);
			try {
				new DataOperations().addClasses(persistentClasses);
			} catch (DataAccessException e) {
				throw new IllegalStateException(e);
			}
			core.determineOutputState(true);
			started = true;
		}
		PowerManagementCore.connectorClasses.clear();
		PowerManagementCore.connectorClasses.add(ConnectoriLORIBCL.class);
		PowerManagementCore.connectorClasses.add(DummyConnector.class);
	}

	public static synchronized MxNode addNode(String name, String deviceType) {
		MxNode node = new MxNode(nextDeviceKey++, name, deviceType);
		MxNodeController.getDefaultControllerNoEx().addNode(node);
		return node;
	}

	/** A server marked compatible, with its iLO 2 associated by MgmtProcToServer_Ilo. */
	public static MxNode addServerWithIlo(String name) {
		MxNode server = addNode(name, "Server");
		MxNode ilo = addNode(name + "-ilo", "MgmtProc");
		ilo.addIPAddress("127.0.0.1");
		NodeAssociationsManager.getDefaultManager().associate(ilo.getDeviceKey(), server.getDeviceKey(), "MgmtProcToServer_Ilo");
		Identifier.markIPMEnabled(server, true);
		return server;
	}

	/** The iLO of a server, or the server of an iLO. */
	public static MxNode partnerOf(MxNode node) {
		try {
			int key = NodeAssociationsManager.getDefaultManager().getAssociatedDeviceKey(node.getDeviceKey(), "MgmtProcToServer_Ilo");
			return MxNodeController.getDefaultControllerNoEx().getNodeByKey(key);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
