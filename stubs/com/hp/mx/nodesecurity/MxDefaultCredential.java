/* Stand-in for the management server's default credential bean. */
package com.hp.mx.nodesecurity;

public class MxDefaultCredential {
	private final String username;
	private final String password;

	public MxDefaultCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
