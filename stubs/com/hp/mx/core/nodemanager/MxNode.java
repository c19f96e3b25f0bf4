/* Stand-in for the management server's node: the attributes the plug-in reads and marks. */
package com.hp.mx.core.nodemanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MxNode implements Comparable<MxNode> {
	private final int deviceKey;
	private final String name;
	private final String deviceType;
	private String model;
	private final List<String> ipAddresses = new ArrayList<String>();
	private final Map<String, String> swClientAttributes = new HashMap<String, String>();
	private final Map<String, String> clientAttributes = new HashMap<String, String>();

	public MxNode(int deviceKey, String name, String deviceType) {
		this.deviceKey = deviceKey;
		this.name = name;
		this.deviceType = deviceType;
	}

	public int getDeviceKey() {
		return deviceKey;
	}

	/** The server's object id; here the device key. */
	public int getObjectID() {
		return deviceKey;
	}

	public String getNameString() {
		return name;
	}

	/** The network name; here the node's name. */
	public String getNetworkName() {
		return name;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/** The stand-in's nodes carry no serial number. */
	public String getSerialNumber() {
		return null;
	}

	public String getIPAddress(int index) {
		return ipAddresses.get(index);
	}

	public void addIPAddress(String address) {
		ipAddresses.add(address);
	}

	public String getSWClientAttribute(String attribute) {
		return swClientAttributes.get(attribute);
	}

	public void setSWClientAttribute(String attribute, String value) {
		swClientAttributes.put(attribute, value);
	}

	public String getClientAttribute(String attribute) {
		return clientAttributes.get(attribute);
	}

	public void setClientAttribute(String attribute, String value) {
		clientAttributes.put(attribute, value);
	}

	public void removeClientAttribute(String attribute) {
		clientAttributes.remove(attribute);
	}

	public boolean canDeviceBePolled() {
		return true;
	}

	public boolean isDeviceDeleted() {
		return false;
	}

	public int compareTo(MxNode other) {
		return Integer.compare(deviceKey, other.deviceKey);
	}
}
