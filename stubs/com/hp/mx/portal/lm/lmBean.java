/*
 * Stand-in for the management server's licence manager. It grants nothing: every query answers
 * a code that is neither licensed (31-38) nor expired (42, 43, 44, 48), whatever it is given.
 */
package com.hp.mx.portal.lm;

public class lmBean {
	/** Answered for every query: no licence found. */
	private static final int NOT_LICENSED = 0;

	/** Accepted and kept nowhere: no registration changes the answers. */
	public void lmRegisterProductA(String proCode, String proVerCode, String presName, String presVerCode, String keyType) {
	}

	/** Accepted and kept nowhere: no key changes the answers. */
	public void lmAddKey(String proCode, String proVerCode, String key) {
	}

	public String[] lmIsLicensed(String nodeName, String serialNumber, String proCode, String proVerCode,
			String presName, String presVerCode, String useSeats, String keyDisp, String lock, String acceptKeyType) {
		return new String[] {String.valueOf(NOT_LICENSED)};
	}

	public int lmUseDeployedKey(String nodeName, String serialNumber, String proCode, String proVerCode,
			String presName, String presVerCode, String useSeats, String keyDisp, String lock, String acceptKeyType) {
		return NOT_LICENSED;
	}
}
