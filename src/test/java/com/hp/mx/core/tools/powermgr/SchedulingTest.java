/*
 * Tests when periodic commands fall due. A command built from hours and minutes recurs after that
 * gap. A poll schedules the first capabilities query only while PwrMgrEnableState is enabled. A
 * due capabilities query runs, schedules history and configuration reads, and recurs after its own
 * period. Old processor firmware pushes the next query a week out and schedules no follow-ups.
 * Each poll uses a single connector class.
 */
package com.hp.mx.core.tools.powermgr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.connectors.DummyConnector.DummyConnector;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.ConnectoriLORIBCL;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SchedulingTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@After
	public void disable() {
		// System properties are JVM-wide, so the enable flag is cleared after every test;
		// otherwise later tests would poll with the feature on.
		System.clearProperty("PwrMgrEnableState");
	}

	/** Minutes from now until the node's command for the verb is due. */
	private static float minutesAhead(MxNode node, int verb) {
		Command command = PowerManagementCore.getPeriodicCommand(node, verb);
		// Milliseconds are divided by 60000 as a float, so a command due in 90 seconds gives 1.5.
		// A positive value means the command is still ahead.
		return (command.executionTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 60000f;
	}

	/**
	 * The poll runs with only the given connector class; the next test's start restores both
	 * classes.
	 */
	private static void poll(Class connectorClass) {
		PowerManagementCore.connectorClasses.clear();
		PowerManagementCore.connectorClasses.add(connectorClass);
		PowerTestWorld.core.determineOutputState(true);
	}

	@Test
	public void aCommandWithNoRecurrenceRepeatsAtTheWholeGapInMinutes() {
		MxNode server = PowerTestWorld.addNode("scheduled-server", "Server");

		// The assertion expects 173 to 174 minutes, within a minute of 2 × 60 + 54 = 174.
		Command history = new Command(2, 54, Command.GET_HISTORY);
		PowerManagementCore.setPeriodicCommand(server, history);
		int minutes = history.getRecurrenceSeconds() / 60;
		assertTrue("recurs after " + minutes, minutes >= 173 && minutes <= 174);

		// Likewise 0 and 30 give 29 to 30 minutes.
		Command configuration = new Command(0, 30, Command.GET_SYSTEM_POWER_CONFIGURATION);
		PowerManagementCore.setPeriodicCommand(server, configuration);
		minutes = configuration.getRecurrenceSeconds() / 60;
		assertTrue("recurs after " + minutes, minutes >= 29 && minutes <= 30);
	}

	@Test
	public void aPollSchedulesTheFirstCapabilitiesQueryOnlyWhenEnabled() {
		MxNode server = PowerTestWorld.addNode("polled-server", "Server");

		// The flag is unset here, so the poll schedules no capabilities query for the new server.
		poll(DummyConnector.class);
		assertNull(PowerManagementCore.getPeriodicCommand(server, Command.GET_CAPABILITIES));

		System.setProperty("PwrMgrEnableState", "enabled");
		poll(DummyConnector.class);
		float minutes = minutesAhead(server, Command.GET_CAPABILITIES);
		// Once enabled, the first query is scheduled in the future, inside the asserted window
		// rather than at a fixed time.
		assertTrue("due in " + minutes, minutes > 14.9 && minutes < 375);
	}

	@Test
	public void aDueCapabilitiesQueryRunsAndSchedulesItsFollowups() {
		MxNode server = PowerTestWorld.addNode("followed-server", "Server");
		Command capabilities = new Command(Command.GET_CAPABILITIES);
		// A new command with a 24-hour recurrence is due at once. After it runs, the next run is
		// 1439 to 1440 minutes away, as the final assertion checks.
		capabilities.setRecurrence(24, 0, 0);
		PowerManagementCore.setPeriodicCommand(server, capabilities);

		System.setProperty("PwrMgrEnableState", "enabled");
		poll(DummyConnector.class);

		assertNotNull(PowerManagementCore.getPeriodicCommand(server, Command.GET_HISTORY));
		assertNotNull(PowerManagementCore.getPeriodicCommand(server, Command.GET_SYSTEM_POWER_CONFIGURATION));
		float minutes = minutesAhead(server, Command.GET_CAPABILITIES);
		assertTrue("due in " + minutes, minutes > 24 * 60 - 1 && minutes <= 24 * 60);
	}

	@Test
	public void oldProcessorFirmwareDefersTheSystemForAWeek() {
		MxNode server = PowerTestWorld.addServerWithIlo("old-firmware");
		// Firmware 1.10 fails the processor connector's firmware check. The poll then sets the
		// next query 7 × 24 × 60 = 10080 minutes ahead instead of 1440, and adds no follow-ups.
		PowerTestWorld.partnerOf(server).setSWClientAttribute("compaq.device.firmwareRevision", "1.10");
		Command capabilities = new Command(Command.GET_CAPABILITIES);
		capabilities.setRecurrence(24, 0, 0);
		PowerManagementCore.setPeriodicCommand(server, capabilities);

		System.setProperty("PwrMgrEnableState", "enabled");
		poll(ConnectoriLORIBCL.class);

		float minutes = minutesAhead(server, Command.GET_CAPABILITIES);
		assertTrue("due in " + minutes, minutes > 7 * 24 * 60 - 1 && minutes <= 7 * 24 * 60);
		assertNull(PowerManagementCore.getPeriodicCommand(server, Command.GET_HISTORY));
		assertNull(PowerManagementCore.getPeriodicCommand(server, Command.GET_SYSTEM_POWER_CONFIGURATION));
	}
}
