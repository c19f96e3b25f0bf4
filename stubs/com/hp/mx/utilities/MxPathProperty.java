/* Stand-in for the management server's path helper: roots are folders named by system properties. */
package com.hp.mx.utilities;

import java.io.File;

public class MxPathProperty {
	public static File getExpandedFilePath(String root, String path) {
		return new File(System.getProperty(root, "."), path);
	}
}
