/*
 * Tests connector errors. A server no loaded connector can serve makes runNow throw a
 * GenericConnectorException of type PROXY_ASSOCIATION_ERROR and raise an alert for that node. The
 * alert's detail, read back through AlertDisplayHandler, names the server. Exception messages are
 * filled from resource text with their parameters: a node's name, or a status code and raw text.
 */
package com.hp.mx.core.tools.powermgr.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mx.core.alertmanager.AlertObject;
import com.hp.mx.core.controllers.AlertController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.Command;
import com.hp.mx.core.tools.powermgr.InvalidCommandException;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.core.tools.powermgr.PowerTestWorld;
import com.hp.mx.core.tools.powermgr.alert.AlertDisplayHandler;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.ConnectoriLORIBCL;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.iLORIBCLException;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ConnectorExceptionTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@Test
	public void aServerWithNoConnectorRaisesAnAlertWithItsDetail() throws Exception {
		// Index 1 is the dummy connector added by start, so only the processor connector remains.
		// A server without a processor has nothing that serves it.
		PowerManagementCore.connectorClasses.remove(1);
		assertEquals(ConnectoriLORIBCL.class, PowerManagementCore.connectorClasses.get(0));
		MxNode server = PowerTestWorld.addNode("lonely-server", "Server");

		try {
			PowerManagementCore.runNow(server, Command.POWER_ON, null, true, 30L);
			fail("no connector serves the server");
		} catch (GenericConnectorException e) {
			assertEquals(ConnectorException.PROXY_ASSOCIATION_ERROR, e.getType());
		}

		AlertObject alert = null;
		// The alert is found by the node's device key; if several match, the last one wins. A
		// missing alert would leave null for the call below.
		for (AlertObject a : AlertController.getDefaultController().getAlerts())
			if (a.getDeviceKey() == server.getDeviceKey())
				alert = a;
		// The returned map holds the rendered text under "Detail".
		Map detail = new AlertDisplayHandler().getAlertDetail(alert);
		assertTrue(((String)detail.get("Detail")).contains(
			"could not communicate with lonely-server's management processor."));
	}

	@Test
	public void messagesComeFromTheBundleWithTheirParameters() {
		MxNode server = PowerTestWorld.addNode("message-server", "Server");

		assertEquals("The command was cancelled because a command it depends on failed.",
			new InvalidCommandException(InvalidCommandException.CANCELLED_DUE_TO_PRIOR_FAILURE).getMessage());
		// The three-argument form substitutes the server's name; the four-argument form puts
		// status code 17 and its raw text into the message.
		assertEquals("System message-server is not compatible with power management.",
			new iLORIBCLException(3, null, server).getMessage());
		assertEquals("The management processor returned error status 17: bad request",
			new iLORIBCLException(17, "bad request", null, null).getMessage());
	}
}
