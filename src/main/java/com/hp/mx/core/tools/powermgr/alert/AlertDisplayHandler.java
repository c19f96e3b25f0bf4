package com.hp.mx.core.tools.powermgr.alert;

import com.hp.mx.core.alertmanager.AlertObject;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;

import java.util.HashMap;

/**
 * Display of a power-management alert. ConnectorException registers every alert type with this
 * handler, and the server loads it by name.
 */
public class AlertDisplayHandler {

	/**
	 * The alert's detail, read from its extended data, keyed by the "labelDetail" resource string.
	 */
	public HashMap getAlertDetail(AlertObject alert) {
		return ConnectorException.renderXMLAlertDetail(alert.getExtendedDataXML());
	}
}
