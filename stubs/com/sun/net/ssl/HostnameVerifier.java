/* Stand-in for the interface of this name that the JDK no longer ships. */
package com.sun.net.ssl;

public interface HostnameVerifier {
	boolean verify(String hostname, String certHostname);
}
