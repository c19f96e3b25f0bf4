/* Stand-in for the management server's alert bean. */
package com.hp.mx.core.alertmanager;

public class AlertObject {
	private int type;
	private AlertTypeObject alertTypeObj;
	private int state;
	private AlertSeverity severity;
	private int deviceKey;
	private String extendedDataXML;

	public void setType(int type) {
		this.type = type;
	}

	public void setAlertTypeObj(AlertTypeObject alertTypeObj) {
		this.alertTypeObj = alertTypeObj;
	}

	public AlertTypeObject getAlertTypeObj() {
		return alertTypeObj;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setSeverity(AlertSeverity severity) {
		this.severity = severity;
	}

	public void setDeviceKey(int deviceKey) {
		this.deviceKey = deviceKey;
	}

	public int getDeviceKey() {
		return deviceKey;
	}

	public void setExtendedDataXML(String extendedDataXML) {
		this.extendedDataXML = extendedDataXML;
	}

	public String getExtendedDataXML() {
		return extendedDataXML;
	}
}
