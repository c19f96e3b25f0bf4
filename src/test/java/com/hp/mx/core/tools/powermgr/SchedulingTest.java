package com.hp.mx.core.tools.powermgr;

import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;

import org.junit.Before;
import org.junit.Test;

public class SchedulingTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@Test
	public void aCommandWithNoRecurrenceRepeatsAtTheWholeGapInMinutes() {
		MxNode server = PowerTestWorld.addNode("scheduled-server", "Server");

		Command history = new Command(2, 54, Command.GET_HISTORY);
		PowerManagementCore.setPeriodicCommand(server, history);
		int minutes = history.getRecurrenceSeconds() / 60;
		assertTrue("recurs after " + minutes, minutes >= 173 && minutes <= 174);

		Command configuration = new Command(0, 30, Command.GET_SYSTEM_POWER_CONFIGURATION);
		PowerManagementCore.setPeriodicCommand(server, configuration);
		minutes = configuration.getRecurrenceSeconds() / 60;
		assertTrue("recurs after " + minutes, minutes >= 29 && minutes <= 30);
	}
}
