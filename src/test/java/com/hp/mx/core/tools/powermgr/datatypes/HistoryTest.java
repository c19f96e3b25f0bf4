/*
 * Tests stored power history. Collected samples are exported as CSV, and a later batch stores only
 * samples newer than the newest already stored. The dummy connector produces one day of samples
 * five minutes apart. Deleting a range touches only the named node and times. Maintenance ages out
 * old samples and drops every sample of nodes the controller does not know.
 */
package com.hp.mx.core.tools.powermgr.datatypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.Command;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.core.tools.powermgr.PowerTestWorld;
import com.hp.mx.core.tools.powermgr.connectors.DummyConnector.DummyConnector;

import java.util.Arrays;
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
		// Starting 25 hours back covers all of the dummy connector's day of samples.
		from.add(Calendar.HOUR, -25);

		PowerManagementCore.runNow(server, Command.GET_HISTORY, null, true, 30L);

		String[] lines = HistorySample.GetCSV(nodes, from, Calendar.getInstance()).split("\n");
		// 289 lines are the header plus 288 samples. The node has no model, so its model column
		// reads null.
		assertEquals(289, lines.length);
		assertTrue(lines[0].startsWith("Name,Model,Time,Ambient Temperature (C)"));
		assertTrue(lines[1].startsWith("history-server,null,"));
		assertTrue(lines[1].endsWith(",27,250,300,OS Control,50.0%,100.0%,0.0%"));

		// The pause makes the second batch's newest sample later than the stored newest, so that
		// one sample is added: 288 + 1 = 289.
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
		// The newest sample lies between five and six minutes before now.
		assertTrue(beforeNow >= fiveMinutes && beforeNow < fiveMinutes + 60000);
	}

	/**
	 * One fixed start time makes equal hours give identical timestamps, which the duplicate checks
	 * below rely on.
	 */
	private static final long START = System.currentTimeMillis();

	/** A sample stamped the given hours before the class started, so equal hours are equal times. */
	private static HistorySample sample(int nodeID, int hoursAgo) {
		HistorySample sample = new HistorySample();
		sample.setNodeID(nodeID);
		// The L suffix keeps the product long: 40 × 24 hours is 3,456,000,000 ms, beyond int's
		// 2,147,483,647.
		sample.timeStamp.setTimeInMillis(START - hoursAgo * 3600000L);
		return sample;
	}

	private static void store(MxNode node, HistorySample... samples) throws Exception {
		HistorySample.Serialize(node, Arrays.asList(samples));
	}

	private static int stored(MxNode node) throws Exception {
		Calendar from = Calendar.getInstance();
		// Counting from the epoch up to now counts every stored sample of the node.
		from.setTimeInMillis(0);
		return HistorySample.Unserialize(node, from, Calendar.getInstance()).size();
	}

	@Test
	public void laterBatchesStoreWhatIsNewerThanTheNewestStoredSample() throws Exception {
		MxNode server = PowerTestWorld.addNode("batches", "Server");
		int key = server.getDeviceKey();
		store(server, sample(key, 3));
		// The repeated 3-hour sample is not newer than the stored one and is skipped; only the
		// 2-hour sample is added, making 2.
		store(server, sample(key, 3), sample(key, 2));
		assertEquals(2, stored(server));
		store(server, sample(key, 1));
		assertEquals(3, stored(server));
	}

	@Test
	public void deletingARangeKeepsOtherNodesAndTimes() throws Exception {
		MxNode first = PowerTestWorld.addNode("delete-first", "Server");
		MxNode second = PowerTestWorld.addNode("delete-second", "Server");
		store(first, sample(first.getDeviceKey(), 3), sample(first.getDeviceKey(), 2), sample(first.getDeviceKey(), 1));
		store(second, sample(second.getDeviceKey(), 3), sample(second.getDeviceKey(), 2), sample(second.getDeviceKey(), 1));
		Calendar from = Calendar.getInstance();
		// The window from 150 to 90 minutes ago holds only the 2-hour sample, so the first node
		// keeps 2 and the second keeps all 3.
		from.add(Calendar.MINUTE, -150);
		Calendar thru = Calendar.getInstance();
		thru.add(Calendar.MINUTE, -90);

		HistorySample.DeleteRecords(Collections.singletonList(first), from, thru);

		assertEquals(2, stored(first));
		assertEquals(3, stored(second));
	}

	@Test
	public void maintenanceAgesSamplesAndDropsUnknownNodes() throws Exception {
		MxNode known = PowerTestWorld.addNode("maintained", "Server");
		// This node is never added to the controller, so maintenance treats it as unknown.
		MxNode unknown = new MxNode(987654, "removed", "Server");
		store(known, sample(known.getDeviceKey(), 40 * 24), sample(known.getDeviceKey(), 24));
		store(unknown, sample(unknown.getDeviceKey(), 40 * 24), sample(unknown.getDeviceKey(), 24));
		// With these expiration settings the 40-day sample ages out while the 1-day one stays. The
		// properties are cleared in finally so they do not leak into other tests.
		System.setProperty("DataExpirationUnit", "5");
		System.setProperty("DataExpirationValue", "30");
		try {
			new Command(Command.MAINTAINANCE).run();
		} finally {
			System.clearProperty("DataExpirationUnit");
			System.clearProperty("DataExpirationValue");
		}

		assertEquals(1, stored(known));
		assertEquals(0, stored(unknown));
	}
}
