/* Stand-in for the management server's credential bean. */
package com.hp.mx.nodesecurity;

public class MxCredential {
	private String protocol;
	private String username;
	private String password;
	private String targetNode;
	private String portNumber;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The target with its port, as host:port once a port is set. */
	public String getTargetNode() {
		return (portNumber == null) ? targetNode : targetNode + ":" + portNumber;
	}

	public void setTargetNode(String targetNode) {
		setTargetNodeNoPort(targetNode);
		portNumber = null;
	}

	public String getTargetNodeNoPort() {
		return targetNode;
	}

	public void setTargetNodeNoPort(String targetNode) {
		this.targetNode = targetNode;
	}

	public String getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}
}
