/*
 * Tests the power-regulator task through runTask, which builds a data model with the requested
 * mode, runs the task for one node and returns its status. A mode already cached completes after a
 * fresh read-back, and a set the connector refuses fails with that connector's message. A run not
 * coming from the path is cancelled. The job table turns a reboot exit code into extra status
 * text.
 */
package com.hp.mx.core.tools.powermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;
import com.hp.mx.dtf.MxTargetState_t;
import com.hp.mx.dtf.MxTargetStatus;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class ConfigPowerMgrTest {
	@Before
	public void start() {
		// Every test resets the connector classes to the processor connector followed by the dummy
		// one, so plain servers fall to the dummy connector.
		PowerTestWorld.start();
	}

	/**
	 * The device and the data model must both be set before determineOutputState, which runs the
	 * task synchronously and fills the status returned.
	 */
	private static MxTargetStatus runTask(MxNode device, long mode, boolean comingFromPath) {
		ConfigPwrRegulatorDataModel model = new ConfigPwrRegulatorDataModel();
		model.setTruePowerRegulatorMode(mode);
		ConfigPowerMgr task = new ConfigPowerMgr();
		task.setDevice(device);
		task.setDataModel(model);
		task.determineOutputState(comingFromPath);
		return task.getCurrentTargetStatus();
	}

	@Test
	public void aModeAlreadySetCompletesAfterReadingItBack() {
		MxNode server = PowerTestWorld.addNode("regulated-already", "Server");
		MxNodeKey key = new MxNodeKey(server);
		SystemPowerConfiguration cached = new SystemPowerConfiguration();
		cached.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED);
		// The cached configuration already holds the requested disabled mode, so the task only
		// reads the configuration back.
		SystemPowerConfiguration.powerConfigurations.put(key, cached);

		MxTargetStatus status = runTask(server, SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED, true);

		assertEquals(MxTargetState_t.COMPLETE, status.getState());
		assertEquals(0, status.getExitCode());
		assertEquals(Command.GET_SYSTEM_POWER_CONFIGURATION, Command.getLastCommand(key).verb);
		// This compares references: the read-back stored a new object in place of the one cached
		// above.
		assertTrue(SystemPowerConfiguration.powerConfigurations.get(key) != cached);
	}

	@Test
	public void aRefusedSetFailsWithTheConnectorsMessage() {
		MxNode server = PowerTestWorld.addNode("regulated-refused", "Server");

		// A plain server is served by the dummy connector, which refuses every set, so the task
		// fails and quotes its message.
		MxTargetStatus status = runTask(server, SystemPowerConfiguration.EFFICIENCY_MODE_DYNAMIC, true);

		assertEquals(MxTargetState_t.FAILED, status.getState());
		assertTrue(status.getOutput().contains("The task failed: Dummy connector exception"));
	}

	@Test
	public void aTaskNotComingFromThePathIsCancelled() {
		MxNode server = PowerTestWorld.addNode("regulated-cancelled", "Server");

		// With comingFromPath false the task never reaches a connector and reports a single
		// cancellation line.
		MxTargetStatus status = runTask(server, SystemPowerConfiguration.EFFICIENCY_MODE_DYNAMIC, false);

		assertEquals(MxTargetState_t.CANCELLED, status.getState());
		assertEquals(Arrays.asList("The power regulator task was cancelled."), status.getOutput());
	}

	@Test
	public void theJobTableShowsTheRebootText() {
		ConfigPRTableEntry table = (ConfigPRTableEntry)new ConfigPRJobFormatter().getTargetTableFormatter(Locale.ENGLISH);
		MxTargetStatus status = new MxTargetStatus("rebooting-server");
		status.setState(MxTargetState_t.COMPLETE);
		// Only the exit code differs between the two rows: REBOOTREQUIRED adds the reboot text to
		// "Complete", and 0 leaves it plain.
		status.setExitCode(ConfigPowerMgr.REBOOTREQUIRED);

		assertEquals(Arrays.asList("Target Name", "Status"), table.getTargetTableCols(false));
		assertEquals(Arrays.asList("rebooting-server", "Complete, reboot required"), table.formatTargetTableLine(status, false, 0));
		status.setExitCode(0);
		assertEquals(Arrays.asList("rebooting-server", "Complete"), table.formatTargetTableLine(status, false, 0));
	}
}
