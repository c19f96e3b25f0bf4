/*
 * Stand-in for the management server's device task: one device, its target status, and output
 * lines read from the task's resource bundle (its RES_FILE).
 */
package com.hp.mx.core.taskmanager.components;

import com.hp.mx.core.automation.ConstructionStateEvent;
import com.hp.mx.core.automation.ManagementAutomatableAdapter;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.taskmanager.TaskUserParameters;
import com.hp.mx.dtf.MxTargetState_t;
import com.hp.mx.dtf.MxTargetStatus;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DefaultDeviceAutomationTask extends ManagementAutomatableAdapter {
	private MxNode device;
	private MxTargetStatus targetStatus;

	/** The host's part: the device the task runs on. */
	public void setDevice(MxNode device) {
		this.device = device;
		targetStatus = new MxTargetStatus(device.getNameString());
	}

	public MxNode getDevice() {
		return device;
	}

	public boolean getIsTaskCancelled() {
		return false;
	}

	public void setDataModel(TaskUserParameters theDataModel) {
	}

	public void constructionStarting(ConstructionStateEvent cse) {
	}

	public void constructionCompleted(ConstructionStateEvent cse) {
	}

	public boolean determineOutputState(boolean comingFromPath) {
		return true;
	}

	public MxTargetStatus getCurrentTargetStatus() {
		return targetStatus;
	}

	public void updateCurrentTargetStatus(MxTargetState_t state) {
		targetStatus.setState(state);
	}

	public void updateCurrentTargetStatus(MxTargetStatus status) {
		targetStatus = status;
	}

	public void appendMxTargetStatusOutput(String key) {
		appendMxTargetStatusOutput(key, null);
	}

	public void appendMxTargetStatusOutput(String key, String param) {
		targetStatus.getOutput().add(MessageFormat.format(text(key), param));
	}

	public void appendMxTargetStatusError(String key) {
		appendMxTargetStatusOutput(key, null);
	}

	private String text(String key) {
		try {
			String bundle = (String)getClass().getField("RES_FILE").get(null);
			return ResourceBundle.getBundle(bundle).getString(key);
		} catch (Exception e) {
			return key;
		}
	}
}
