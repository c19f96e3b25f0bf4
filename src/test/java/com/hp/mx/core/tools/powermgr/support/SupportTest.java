/*
 * Checks two support helpers: the CPU speed read for a node comes from a processor record stored
 * under its device key and is 0 for a node with no record, and the trivial verifier accepts a pair
 * of host names that do not match.
 */
package com.hp.mx.core.tools.powermgr.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.persistence.databean.CIM_Processor;
import com.hp.mx.core.tools.powermgr.PowerTestWorld;

import java.util.Collections;

import org.junit.Test;

public class SupportTest {
	@Test
	public void cpuSpeedComesFromTheNodesProcessorRecord() throws Exception {
		MxNode fast = PowerTestWorld.addNode("fast-server", "Server");
		MxNode unknown = PowerTestWorld.addNode("unrecorded-server", "Server");
		CIM_Processor processor = new CIM_Processor();
		processor.setNodeID(fast.getDeviceKey());
		processor.setCurrentClockSpeed(2400);
		DataOperations dop = new DataOperations();
		// The record is committed before the speeds are read, and commitTransaction also closes
		// this session.
		dop.beginTransaction();
		dop.insert(Collections.singletonList(processor));
		dop.commitTransaction();

		assertEquals(2400, new DeviceInfoBean().getCpuSpeed2(fast));
		assertEquals(0, new DeviceInfoBean().getCpuSpeed2(unknown));
	}

	@Test
	public void theTrivialVerifierAcceptsAnyHostName() {
		assertTrue(new TrivialHostNameVerifier().verify("host.example", "other.example"));
	}
}
