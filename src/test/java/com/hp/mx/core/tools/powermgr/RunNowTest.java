package com.hp.mx.core.tools.powermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.iLORIBCLException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;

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

		PowerManagementCore.runNow(server, Command.GET_SYSTEM_POWER_CONFIGURATION, null, true, 30L);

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
			PowerManagementCore.runNow(server, Command.POWER_OFF, null, true, 30L);
			fail("the licence manager refuses");
		} catch (iLORIBCLException e) {
			assertEquals(5, e.getType());
		}
		// POWER_OFF never reached the connector: the capabilities query is the last command run.
		assertEquals(Command.GET_CAPABILITIES, Command.getLastCommand(key).verb);

		Connector connector = PowerManagementCore.findValidConnector(server, false);
		RunnableCommandList list = new RunnableCommandList(connector);
		Command capabilities = new Command(Command.GET_CAPABILITIES);
		capabilities.continueOtherCommandsOnFailure = false;
		list.add(capabilities);
		list.addCommand(Command.POWER_OFF, null);
		list.run();
		assertEquals(5, ((iLORIBCLException)list.result).getType());
		InvalidCommandException cancelled = (InvalidCommandException)list.get(1).errException;
		assertEquals(InvalidCommandException.CANCELLED_DUE_TO_PRIOR_FAILURE, cancelled.reason);
	}
}
