package com.hp.mx.core.tools.powermgr.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.Command;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.core.tools.powermgr.PowerTestWorld;
import com.hp.mx.core.tools.powermgr.connectors.DummyConnector.DummyConnector;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class HistoryTest {
	@Before
	public void start() {
		PowerTestWorld.start();
	}

	@Test
	public void collectedHistoryIsStoredOnceAndExported() throws Exception {
		MxNode server = PowerTestWorld.addNode("history-server", "Server");
		List<MxNode> nodes = Collections.singletonList(server);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR, -25);

		PowerManagementCore.runNow(server, Command.GET_HISTORY, null, true, 30L);

		String[] lines = HistorySample.GetCSV(nodes, from, Calendar.getInstance()).split("\n");
		assertEquals(289, lines.length);
		assertTrue(lines[0].startsWith("Name,Model,Time,Ambient Temperature (C)"));
		assertTrue(lines[1].startsWith("history-server,null,"));
		assertTrue(lines[1].endsWith(",27,250,300,OS Control,50.0%,100.0%,0.0%"));

		Thread.sleep(20);
		PowerManagementCore.runNow(server, Command.GET_HISTORY, null, true, 30L);

		// Of the second 24 hours of samples only the newest is later than what is stored.
		assertEquals(289, HistorySample.Unserialize(nodes, from, Calendar.getInstance()).size());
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
