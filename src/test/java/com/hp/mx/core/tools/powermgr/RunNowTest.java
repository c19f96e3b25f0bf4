/*
 * Tests runNow and the command list. A configuration read is preceded by a capabilities query, and
 * a failed query with continueOtherCommandsOnFailure false cancels what follows it. Cached
 * capabilities reporting a power manager refuse power control before any connector is used.
 * Readiness testing reports licence failures only for the server reached through its processor.
 */
package com.hp.mx.core.tools.powermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.connectors.DummyConnector.DummyConnectorException;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.iLORIBCLException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RunNowTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@Test
	public void readsThePowerConfigurationAfterACapabilitiesQuery() throws Exception {
		MxNode server = PowerTestWorld.addNode("plain-server", "Server");
		MxNodeKey key = new MxNodeKey(server);

		// The capabilities query runs first: both its result and the configuration end up cached
		// for the node, and the configuration read is the last command recorded.
		PowerManagementCore.runNow(server, Command.GET_SYSTEM_POWER_CONFIGURATION, null, true, 30L);

		// The dummy connector reports 288 history slots, which at five minutes apart is 288 × 5 =
		// 1440 minutes, one day.
		assertEquals(288, Capabilities.getCapabilities(key).historyBufferSize);
		SystemPowerConfiguration config = SystemPowerConfiguration.powerConfigurations.get(key);
		assertNotNull(config);
		assertTrue(config.mainPowerEnabled.getValue());
		assertEquals(Command.GET_SYSTEM_POWER_CONFIGURATION, Command.getLastCommand(key).verb);
	}

	@Test
	public void aFailedCapabilitiesQueryCancelsTheCommandsAfterIt() throws Exception {
		MxNode server = PowerTestWorld.addServerWithIlo("ilo-server");
		MxNodeKey key = new MxNodeKey(server);

		try {
			// The processor connector refuses the capabilities query with type 5, and that
			// exception, not POWER_OFF's, is what runNow throws.
			PowerManagementCore.runNow(server, Command.POWER_OFF, null, true, 30L);
			fail("the licence manager refuses");
		} catch (iLORIBCLException e) {
			assertEquals(5, e.getType());
		}
		// POWER_OFF never reached the connector: the capabilities query is the last command run.
		assertEquals(Command.GET_CAPABILITIES, Command.getLastCommand(key).verb);

		Connector connector = PowerManagementCore.findValidConnector(server, false);
		// The same sequence is rebuilt by hand: with continueOtherCommandsOnFailure false on the
		// query, runCommands cancels every command after it.
		RunnableCommandList list = new RunnableCommandList(connector);
		Command capabilities = new Command(Command.GET_CAPABILITIES);
		capabilities.continueOtherCommandsOnFailure = false;
		list.add(capabilities);
		// The null parameter leaves POWER_OFF without parameters.
		list.addCommand(Command.POWER_OFF, null);
		list.run();
		assertEquals(5, ((iLORIBCLException)list.result).getType());
		// The cancelled command never executed; markCancelled stored the InvalidCommandException
		// in errException.
		InvalidCommandException cancelled = (InvalidCommandException)list.get(1).errException;
		assertEquals(InvalidCommandException.CANCELLED_DUE_TO_PRIOR_FAILURE, cancelled.reason);
	}

	@Test
	public void powerControlIsRefusedOnASystemWithAPowerManager() throws Exception {
		MxNode managed = PowerTestWorld.addNode("managed-server", "Server");
		Capabilities capabilities = new Capabilities();
		capabilities.hasPowerManager = true;
		// Capabilities stamped valid now are the ones runNow uses. Because they report a power
		// manager, POWER_ON is refused with NO_SETS_ON_THIS_SYSTEM.
		capabilities.validAsOf = Calendar.getInstance();
		Capabilities.setCapabilities(new MxNodeKey(managed), capabilities);
		try {
			PowerManagementCore.runNow(managed, Command.POWER_ON, null, true, 30L);
			fail("the system has a power manager");
		} catch (InvalidCommandException e) {
			assertEquals(InvalidCommandException.NO_SETS_ON_THIS_SYSTEM, e.reason);
		}

		// A server with no cached capabilities passes that check, so the dummy connector's own
		// refusal of the set surfaces instead.
		MxNode unmanaged = PowerTestWorld.addNode("unmanaged-server", "Server");
		try {
			PowerManagementCore.runNow(unmanaged, Command.POWER_ON, null, true, 30L);
			fail("the dummy connector refuses every set");
		} catch (DummyConnectorException e) {
			assertEquals("SetPowerConfiguration is not supported on this device", e.rawMessage);
		}
	}

	@Test
	public void readinessListsTheLicenceFailuresOfTheIloConnectorOnly() throws Exception {
		MxNode iloServer = PowerTestWorld.addServerWithIlo("ready-ilo");
		MxNode plainServer = PowerTestWorld.addNode("ready-plain", "Server");

		Map<MxNode, List<ConnectorException>> readiness =
			PowerManagementCore.testNodesForReadiness(Arrays.asList(iloServer, plainServer));

		List<Integer> types = new ArrayList<Integer>();
		for (ConnectorException e : readiness.get(iloServer))
			types.add(e.getType());
		// The order is part of the result: the proxy licence failure is listed before the system
		// one. The dummy-served server gets an empty list, not a missing entry.
		assertEquals(Arrays.asList(ConnectorException.PROXY_LICENSING_FAILURE, ConnectorException.SYSTEM_LICENSING_FAILURE), types);
		assertTrue(readiness.get(plainServer).isEmpty());
	}
}
