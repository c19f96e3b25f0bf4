package com.hp.mx.core.tools.powermgr.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.PowerTestWorld;
import com.hp.mx.core.tools.powermgr.connectors.DummyConnector.DummyConnector;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class HistoryTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@Test
	public void dummySamplesBelongToTheSystemAndAreFiveMinutesApart() throws Exception {
		MxNode server = PowerTestWorld.addNode("dummy-history", "Server");

		List samples = DummyConnector.getConnector(server, false).GetHistory(server);

		assertEquals(288, samples.size());
		long fiveMinutes = 5 * 60 * 1000L;
		for (int i = 0; i < samples.size(); i++) {
			HistorySample sample = (HistorySample)samples.get(i);
			assertEquals(server.getDeviceKey(), sample.getNodeID());
			if (i > 0) {
				long previous = ((HistorySample)samples.get(i - 1)).getTimeStamp().getTimeInMillis();
				assertEquals(fiveMinutes, sample.getTimeStamp().getTimeInMillis() - previous);
			}
		}
		long last = ((HistorySample)samples.get(287)).getTimeStamp().getTimeInMillis();
		long beforeNow = Calendar.getInstance().getTimeInMillis() - last;
		assertTrue(beforeNow >= fiveMinutes && beforeNow < fiveMinutes + 60000);
	}
}
