/* Stand-in for the management server's identification state: its best guess of the device type. */
package com.hp.mx.core.tools.identification;

public class DeviceIdentificationData {
	private final Item bestGuess;

	public DeviceIdentificationData(String devTypeId) {
		bestGuess = new Item(devTypeId);
	}

	public Item getBestGuessItem() {
		return bestGuess;
	}

	public static class Item {
		private final String devTypeId;

		Item(String devTypeId) {
			this.devTypeId = devTypeId;
		}

		public String getDevTypeId() {
			return devTypeId;
		}
	}
}
