/* Stand-in for the management server's line of a job's target table. */
package com.hp.mx.portal.taskandjob;

import com.hp.mx.dtf.MxTargetState_t;
import com.hp.mx.dtf.MxTargetStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class MxTargetTableEntry {
	/** The server's own texts: TARGET_NAME, STATUS and the state names. */
	protected ResourceBundle myRB;

	public MxTargetTableEntry(Locale locale) {
		myRB = ResourceBundle.getBundle("com.hp.mx.portal.taskandjob.TaskAndJobResources", locale);
	}

	public List formatTargetTableLine(MxTargetStatus targetObj, boolean filesCopied, int fileCopyCount) {
		List line = new ArrayList();
		if (targetObj == null)
			return line;
		line.add(getTargetName(targetObj));
		line.add(getStatusDisplayObject().getTargetStatus(targetObj.getState(), false));
		return line;
	}

	protected String getTargetName(MxTargetStatus targetObj) {
		return targetObj.getTargetName();
	}

	protected StatusDisplay getStatusDisplayObject() {
		return new StatusDisplay();
	}

	public class StatusDisplay {
		public String getTargetStatus(MxTargetState_t state, boolean detailed) {
			return myRB.getString(state.name());
		}
	}
}
