/* Stand-in for the management server's filter of XML file names. */
package com.hp.mx.utilities.xml;

import java.io.File;
import java.io.FilenameFilter;

public class MxXMLFilenameFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".xml");
	}
}
