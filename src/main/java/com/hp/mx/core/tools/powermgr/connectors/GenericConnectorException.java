/*
 * Reports connector failures whose code is set at construction. It adds node-specific texts for a
 * missing connector, an incompatible node and a management processor association failure, and
 * falls back to the base texts otherwise.
 */
package com.hp.mx.core.tools.powermgr.connectors;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.ConnectoriLORIBCL;
import com.hp.mx.utilities.DebugSubsystem;

public class GenericConnectorException extends ConnectorException {
	private static DebugSubsystem ourDebug = new DebugSubsystem(
			ConnectoriLORIBCL.class);
	public static final int NO_VALID_CONNECTOR_FOUND = 1000;
	public static final int NO_CONNECTORS_LOADED = 1001;
	private int type;
	private MxNode target;

	/**
	 * Logs the resolved message as severe as soon as the exception is built.
	 */
	public GenericConnectorException(int type) {
		this.type = type;
		ourDebug.severe(this.getMessage());
	}

	public GenericConnectorException(int type, MxNode target) {
		this.type = type;
		this.target = target;
		ourDebug.severe(this.getMessage());
	}

	/**
	 * Codes 1000 and 1001 are handled only here, so the base class yields no alert for them; the
	 * node-aware branches read the node name from target.
	 */
	public String getMessage() {
		if (type == NO_VALID_CONNECTOR_FOUND) {
			return String.format("No valid connector found for node %s",
					target.getNameString());
		}
		if (type == NO_CONNECTORS_LOADED) {
			return "No connectors loaded";
		}
		
		if (type == ConnectorException.NON_IPM_SYSTEM) {
			return String.format("Node %s is not marked as IPM compatible.  Try re-Identifying the iLO.",
					target.getNameString());
		}
		
		if (type == ConnectorException.PROXY_ASSOCIATION_ERROR) {
			return String.format("Insight Power Manager could not communicate with %s's management processor.  Please verify the system and its management processor are discovered and correctly associated.",
					target.getNameString());
		}
		
		return super.getMessage();
	}

	public int getType() {
		return type;
	}

	/**
	 * Escaped so a node name with markup characters cannot break the detail XML.
	 */
	public String createXMLAlertDetail() {
		return "<detail><msg>" + escapeXml(this.getMessage()) + "</msg></detail>";
	}

	public MxNode getTarget() {
		return target;
	}

}
