/* Stand-in for the management server's status of one task target. */
package com.hp.mx.dtf;

import java.util.ArrayList;
import java.util.List;

public class MxTargetStatus {
	private final String targetName;
	private MxTargetState_t state = MxTargetState_t.RUNNING;
	private int exitCode = 0;
	private final List<String> output = new ArrayList<String>();

	public MxTargetStatus(String targetName) {
		this.targetName = targetName;
	}

	public String getTargetName() {
		return targetName;
	}

	public MxTargetState_t getState() {
		return state;
	}

	public void setState(MxTargetState_t state) {
		this.state = state;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public List<String> getOutput() {
		return output;
	}
}
