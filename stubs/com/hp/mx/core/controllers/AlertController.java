/* Stand-in for the management server's alert controller: alert types and alerts kept in memory. */
package com.hp.mx.core.controllers;

import com.hp.mx.core.alertmanager.AlertObject;
import com.hp.mx.core.alertmanager.AlertPersistenceException;
import com.hp.mx.core.alertmanager.AlertTypeObject;
import com.hp.mx.core.alertmanager.DuplicateAlertTypeException;
import com.hp.mx.core.alertmanager.InvalidAlertTypeNameException;
import com.hp.mx.core.alertmanager.UndefinedAlertTypeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertController {
	private static final AlertController defaultController = new AlertController();

	private final Map<String, AlertTypeObject> alertTypes = new HashMap<String, AlertTypeObject>();
	private final List<AlertObject> alerts = new ArrayList<AlertObject>();

	public static AlertController getDefaultController() {
		return defaultController;
	}

	public synchronized AlertTypeObject getAlertType(String typeIdStr)
			throws MxObjectPersistenceException, InvalidAlertTypeNameException, UndefinedAlertTypeException {
		if (typeIdStr == null)
			throw new InvalidAlertTypeNameException("An alert type needs a name");
		AlertTypeObject type = alertTypes.get(typeIdStr);
		if (type == null)
			throw new UndefinedAlertTypeException(typeIdStr);
		return type;
	}

	/** Loads the type's handler class, gives the type a key and keeps it. */
	public synchronized void addAlertType(AlertTypeObject type)
			throws MxObjectPersistenceException, DuplicateAlertTypeException, ClassNotFoundException {
		if (alertTypes.containsKey(type.getTypeIdStr()))
			throw new DuplicateAlertTypeException(type.getTypeIdStr());
		Class.forName(type.getHandlerClassName());
		type.setKey(alertTypes.size() + 1);
		alertTypes.put(type.getTypeIdStr(), type);
	}

	public synchronized void addAlert(AlertObject alert)
			throws AlertPersistenceException, MxObjectPersistenceException, InvalidAlertTypeNameException, UndefinedAlertTypeException {
		if (alert.getAlertTypeObj() == null)
			throw new UndefinedAlertTypeException("An alert needs its type");
		alerts.add(alert);
	}

	public synchronized List<AlertObject> getAlerts() {
		return new ArrayList<AlertObject>(alerts);
	}
}
