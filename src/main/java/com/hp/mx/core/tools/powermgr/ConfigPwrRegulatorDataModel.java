/*
 * Task parameters for the power regulator task. The long mode is the value ConfigPowerMgr sets and
 * verifies, and the int mode is stored separately. Both fields stay 0 until initialize sets them
 * to 0xFF.
 */
package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.taskmanager.TaskUserParameters;

public class ConfigPwrRegulatorDataModel extends TaskUserParameters {
	
	private long truePwrRegulatorMode;
	private int pwrRegulatorMode;
	
	public ConfigPwrRegulatorDataModel () {
		
	}
	
	public void initialize() {
		pwrRegulatorMode = 0xFF;
		truePwrRegulatorMode = 0xFFL;
	}
	
	public long getTruePwrRegulatorMode() {
		return truePwrRegulatorMode;
	}
	
	public void setTruePowerRegulatorMode (long realMode) {
		truePwrRegulatorMode = realMode;
	}
	
	public int getPwrRegulatorMode() {
		return pwrRegulatorMode;
	}
	
	public void setPwrRegulatorMode (int newMode) {
		pwrRegulatorMode = newMode;
	}

}
