/* Stand-in for the management server's factory of its credential store. */
package com.hp.mx.nodesecurity;

public class MxNodeAccessControllerFactory {
	private static final MxNodeAccessController controller = new MxNodeAccessController();

	public static MxNodeAccessController getNodeAccessController() throws MxProtocolException {
		return controller;
	}
}
