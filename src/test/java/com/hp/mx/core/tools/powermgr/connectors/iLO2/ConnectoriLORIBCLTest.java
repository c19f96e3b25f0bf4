/*
 * Tests the processor connector. A compatibility mark set on a processor moves to its server when
 * a connector is requested for the processor. An empty connector list makes finding a connector
 * fail with NO_CONNECTORS_LOADED. A capabilities query checks the mark first, then the firmware,
 * then reaches the licence refusal, so each fix reveals the next failure type.
 */
package com.hp.mx.core.tools.powermgr.connectors.iLO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.Identifier;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.core.tools.powermgr.PowerTestWorld;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.GenericConnectorException;

import org.junit.Before;
import org.junit.Test;

public class ConnectoriLORIBCLTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@Test
	public void aMarkOnTheProcessorMovesToItsSystem() throws Exception {
		MxNode server = PowerTestWorld.addServerWithIlo("marks");
		MxNode ilo = PowerTestWorld.partnerOf(server);
		// With the committed mark off, no connector is returned for the server.
		Identifier.markIPMEnabledWithCommit(server, false);
		assertFalse(Identifier.isMarkedIPMEnabled(server));
		assertNull(ConnectoriLORIBCL.getConnector(server, false));

		Identifier.markIPMEnabled(ilo, true);
		// Asking for the processor's connector moves the mark: afterwards the server is marked,
		// the processor is not, and the server gets a connector too.
		assertNotNull(ConnectoriLORIBCL.getConnector(ilo, true));
		assertTrue(Identifier.isMarkedIPMEnabled(server));
		assertFalse(Identifier.isMarkedIPMEnabled(ilo));
		assertNotNull(ConnectoriLORIBCL.getConnector(server, false));
	}

	@Test
	public void noConnectorClassesIsAnError() {
		// start restores the connector classes before the next test, so clearing them here stays
		// local to this test.
		PowerManagementCore.connectorClasses.clear();
		try {
			PowerManagementCore.findValidConnector(PowerTestWorld.addNode("unserved", "Server"), false);
			fail("no connector classes are loaded");
		} catch (GenericConnectorException e) {
			assertEquals(GenericConnectorException.NO_CONNECTORS_LOADED, e.getType());
		}
	}

	/**
	 * Returns the type of an iLORIBCLException from the query, or -1 when the query succeeds; any
	 * other exception propagates.
	 */
	private static int failureOf(Connector connector, MxNode server) throws Exception {
		try {
			connector.QueryCapabilities(server);
		} catch (iLORIBCLException e) {
			return e.getType();
		}
		return -1;
	}

	@Test
	public void theChecksBeforeARequestComeInOrder() throws Exception {
		MxNode server = PowerTestWorld.addServerWithIlo("checks");
		MxNode ilo = PowerTestWorld.partnerOf(server);
		// The connector is taken while the server is still marked; the firmware is lowered only
		// afterwards.
		Connector connector = ConnectoriLORIBCL.getConnector(server, false);
		ilo.setSWClientAttribute("compaq.device.firmwareRevision", "1.10");

		Identifier.markIPMEnabled(server, false);
		// Even with old firmware an unmarked server fails with 3, so the mark is checked before
		// the firmware.
		assertEquals(3, failureOf(connector, server));
		Identifier.markIPMEnabled(server, true);
		// Marked again, the old firmware now gives 9. Raising it to 1.70 lets the query reach type
		// 5, the same refusal RunNowTest sees for a capabilities query.
		assertEquals(9, failureOf(connector, server));
		ilo.setSWClientAttribute("compaq.device.firmwareRevision", "1.70");
		assertEquals(5, failureOf(connector, server));
	}
}
