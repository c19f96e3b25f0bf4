/*
 * Runs one device-automation step that puts a device's power regulator into the efficiency mode
 * held in the task's data model, then checks that the device reports that mode. setDataModel must
 * run first, because determineOutputState reads the model field. determineOutputState reads the
 * node's configuration from the shared SystemPowerConfiguration.powerConfigurations map keyed by
 * MxNodeKey, issuing a GET through PowerManagementCore.runNow when no entry exists. It issues a
 * SET only when the modes differ, then always issues a GET again and compares. Each outcome is
 * reported through the target status, and a reboot-requiring change gets exit code REBOOTREQUIRED.
 */
package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.automation.ConstructionStateEvent;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.taskmanager.TaskUserParameters;
import com.hp.mx.core.taskmanager.components.DefaultDeviceAutomationTask;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;
import com.hp.mx.dtf.MxTargetState_t;
import com.hp.mx.dtf.MxTargetStatus;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ConfigPowerMgr extends DefaultDeviceAutomationTask {
	
	private static final DebugSubsystem myDebug = new DebugSubsystem (PowerManagementCore.class);
	
	private ConfigPwrRegulatorDataModel model;

	public static final String RES_FILE = "com.hp.mx.portal.tools.powermgr.res.PowerMgrResources";
	
	/**
	 * REBOOTREQUIRED -- When a power regulator change requires a reboot
	 * we report this value as the exit code of the target status
	 */
	public static final int REBOOTREQUIRED = 220;

	public String ComponentName () {
		return "ConfigPowerRegulator";
	}
	
	public DebugSubsystem getDebugLogger() {
		return myDebug;
	}

	@Override
	public void constructionStarting(ConstructionStateEvent cse) {
		super.constructionStarting(cse);

	}

	@Override
	public void constructionCompleted(ConstructionStateEvent cse) {
		super.constructionCompleted(cse);
	}
	
	@Override
	public void setDataModel (TaskUserParameters theDataModel) {
		super.setDataModel(theDataModel);
		// A parameter object of any other type is replaced by a fresh, initialized model, so model
		// is never null once this method has run.
		if (theDataModel instanceof ConfigPwrRegulatorDataModel)
			model = (ConfigPwrRegulatorDataModel)theDataModel;
		else {
			myDebug.fine("ERROR, the Power Manager Data model was wrong type!!");
			model = new ConfigPwrRegulatorDataModel();
			model.initialize();		// set defaults into model			
		}
	}
	/**
	 * ConfigPowerRegulatorTask -- Sets the requested power regulator mode on the given device
	 * and verifies that the change took effect
	 */
	@Override
	public boolean determineOutputState(boolean comingFromPath) {
		super.determineOutputState(comingFromPath);
		myDebug.enter("ConfigPowerMgr:determineOutputState(boolean)");

		updateCurrentTargetStatus(MxTargetState_t.RUNNING);
		// A false comingFromPath is handled the same way as an explicit cancel: the status becomes
		// CANCELLED and the method returns false without touching the device.
		if ((!comingFromPath) || getIsTaskCancelled()) {
			updateCurrentTargetStatus(MxTargetState_t.CANCELLED);
			myDebug.fine("Power Regulator state change task was cancelled.");
			appendMxTargetStatusOutput("TaskCancelled", null); //$NON-NLS-1$
			return false;
		}
		if (getDevice() == null || getDevice().isDeviceDeleted()) {
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;
		}
		boolean bReboot = false; // true if we ask for one
		MxNode devNode = getDevice();
		if (devNode == null) {
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;
		}
		// Try to collect the current power configuration from the node
		appendMxTargetStatusOutput("TaskDeterminingCurrentPowerConfig", null);
		MxNodeKey nodeKey = new MxNodeKey(getDevice());
		// The map is read before any device call, so a configuration already stored for this node
		// skips the first GET entirely.
		SystemPowerConfiguration pwrConfig = SystemPowerConfiguration.powerConfigurations.get(nodeKey);
		// handle Exceptions explicitly here
		if (pwrConfig == null) {
			try {
				// The result is not taken from a return value; the code looks for it again in
				// powerConfigurations by the same key.
				PowerManagementCore.runNow(devNode, Command.GET_SYSTEM_POWER_CONFIGURATION, null, true, 305L);
			} 
			catch (InterruptedException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;
			}
			catch (ExecutionException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			}
			catch (IOException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			}
			catch (ConnectorException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			} 
			catch (InvalidCommandException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			}
			// If the GET completed but stored nothing for this key, the task fails without a
			// message.
			pwrConfig = SystemPowerConfiguration.powerConfigurations.get(nodeKey);
			if (pwrConfig == null) {
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;
			}
		}
		appendMxTargetStatusOutput("TaskSettingNewPowerConfig", null);
		// now we have both the current configuration and the requested
		// configuration
		// see if they are the same, if not, do a SET, and repeat		
		// the GET to confirm it worked.
		if (model.getTruePwrRegulatorMode() != pwrConfig.efficiencyMode.getValue()) {
			// See if we need to reboot after this...
			if (model.getTruePwrRegulatorMode() == SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED)
				bReboot = true;
			else if (pwrConfig.efficiencyMode.getValue() == SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED)
				bReboot=true;
			// A reboot is flagged when the change goes into or out of EFFICIENCY_MODE_DISABLED.
			// For example, current mode DISABLED with any other mode requested sets bReboot. A
			// change between two non-disabled modes leaves it false.
			SystemPowerConfiguration newPwrConfig = new SystemPowerConfiguration();
			newPwrConfig.efficiencyMode.setValue(model.getTruePwrRegulatorMode());
			newPwrConfig.mainPowerEnabled.markNotValid(); // not changing this
			try {
				PowerManagementCore.runNow(devNode, Command.SET_SYSTEM_POWER_CONFIGURATION, newPwrConfig, true, 305L);
			} catch (InterruptedException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;
			} catch (ExecutionException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			} catch (IOException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			} catch (ConnectorException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			} catch (InvalidCommandException e) {
				appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
				updateCurrentTargetStatus(MxTargetState_t.FAILED);
				return false;				
			}
		}
		// now validate that the set succeeded or was unneeded
		appendMxTargetStatusOutput("TaskValidatingPowerConfig");
		// This GET runs on both paths, so an already-matching mode is still confirmed against a
		// fresh reading rather than the cached entry.
		try {
			PowerManagementCore.runNow(devNode, Command.GET_SYSTEM_POWER_CONFIGURATION, null, true, 305L);
		} catch (InterruptedException e) {
			appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;
		} catch (ExecutionException e) {
			appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;				
		} catch (IOException e) {
			appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;				
		} catch (ConnectorException e) {
			appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;				
		} catch (InvalidCommandException e) {
			appendMxTargetStatusOutput("TaskFailedExceptionDetected", e.getMessage()); //$NON-NLS-1$
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;				
		}
		pwrConfig = SystemPowerConfiguration.powerConfigurations.get(nodeKey);
		if (pwrConfig == null) {
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;
		}
		// Verification compares the freshly stored mode with the requested one. A SET that
		// completed without an exception but did not take effect still ends in FAILED.
		if (pwrConfig.efficiencyMode.getValue() != model.getTruePwrRegulatorMode()) {
			appendMxTargetStatusError("TaskFailedVerification");
			updateCurrentTargetStatus(MxTargetState_t.FAILED);
			return false;
		}
		// success... did we need a reboot?
		MxTargetStatus rebootRequired = getCurrentTargetStatus();
		// COMPLETE is applied first. The exit code is then set on the status object fetched before
		// that update and pushed with a second update. Without the reboot flag, the exit code is
		// left as it was.
		if (bReboot) {
			appendMxTargetStatusOutput("TaskCompletedSuccessfully", null);
			appendMxTargetStatusOutput("RebootRequired", null);
			updateCurrentTargetStatus(MxTargetState_t.COMPLETE);
			rebootRequired.setExitCode(REBOOTREQUIRED);
			updateCurrentTargetStatus(rebootRequired);
		}
		else {
			appendMxTargetStatusOutput("TaskCompletedSuccessfully", null);
			updateCurrentTargetStatus(MxTargetState_t.COMPLETE);
		}
		myDebug.exit("ConfigPowerMgr:determineOutputState(boolean)");
		return true;
	} // end determineOutputState
}
