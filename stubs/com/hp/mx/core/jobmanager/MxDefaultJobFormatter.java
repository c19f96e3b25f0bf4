/* Stand-in for the management server's default job formatter. */
package com.hp.mx.core.jobmanager;

import com.hp.mx.portal.taskandjob.MxTargetTableEntry;

import java.util.Locale;

public class MxDefaultJobFormatter {
	public MxTargetTableEntry getTargetTableFormatter(Locale locale) {
		return new MxTargetTableEntry(locale);
	}
}
