/* Stand-in for the management server's resource bean: a ResourceBundle lookup. */
package com.hp.mx.portal.res;

import java.util.Locale;
import java.util.ResourceBundle;

public class MxResourceBean {
	private ResourceBundle bundle;

	public void init(Locale locale, String bundleName) {
		bundle = ResourceBundle.getBundle(bundleName, locale);
	}

	public String get(String key) {
		return bundle.getString(key);
	}
}
