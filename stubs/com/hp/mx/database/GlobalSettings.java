/* Stand-in for the management server's settings: read from Java system properties of the same name. */
package com.hp.mx.database;

public class GlobalSettings {
	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
