/*
 * Checks how identifying a management processor through its description page marks its associated
 * server. Across the four cases the processor itself stays unmarked. The server is marked for IPM
 * "1" under an unlisted name and for a name that embeds the known model. It is not marked for IPM
 * "0", nor for the known model with hardware revision "ASIC:  4".
 */
package com.hp.mx.core.tools.powermgr;

import static org.junit.Assert.assertEquals;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ManagementProcessor;

public class IdentifierTest {
	private ManagementProcessor processor;

	@Before
	public void start() throws Exception {
		PowerTestWorld.start();
		// A new description page on port 80 is created before each test and stopped after it, so
		// each test gets its own page.
		processor = new ManagementProcessor(80);
	}

	@After
	public void stop() {
		processor.stop();
	}

	private boolean identify(MxNode ilo, String productName, String ipm, String hardwareRevision) {
		MxNode server = PowerTestWorld.partnerOf(ilo);
		processor.describe(productName, ipm, hardwareRevision);
		new Identifier().identifyNode(ilo, new DeviceIdentificationData("MgmtProc"));
		// Every case first asserts that the processor node carries no mark of its own.
		assertEquals(false, Identifier.isMarkedIPMEnabled(ilo));
		return Identifier.isMarkedIPMEnabled(server);
	}

	@Test
	public void marksTheParentServerOfACompatibleProcessor() {
		MxNode ilo = PowerTestWorld.partnerOf(PowerTestWorld.addServerWithIlo("identified"));

		assertEquals(true, identify(ilo, "Unlisted Server", "1", null));
		assertEquals(false, identify(ilo, "ProLiant DL380 G5", "0", null));
		assertEquals(false, identify(ilo, "ProLiant DL380 G5", null, "ASIC:  4"));
		assertEquals(true, identify(ilo, "Server ProLiant DL380 G5 rack", null, null));
	}
}
