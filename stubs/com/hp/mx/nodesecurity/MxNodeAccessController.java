/*
 * Stand-in for the management server's credential store, kept in memory: one cached credential
 * per target and protocol, and the default credentials of a protocol (none here).
 */
package com.hp.mx.nodesecurity;

import com.hp.mx.utilities.MxNonexistentFileException;
import com.hp.mx.utilities.xml.MxInvalidNumericAttributeException;
import com.hp.mx.utilities.xml.MxXMLFileProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MxNodeAccessController {
	private final Map<String, MxCredential> credentials = new HashMap<String, MxCredential>();

	public synchronized MxCredential getNodeCredential(String targetNode, String protocol)
			throws MxFileCreateException, MxFileLockTimeOutException, MxNonexistentFileException,
			MxInvalidNumericAttributeException, MxXMLFileProcessingException, MxProtocolException {
		return credentials.get(targetNode + "/" + protocol);
	}

	public synchronized void setNodeCredential(MxCredential credential)
			throws MxFileCreateException, MxFileLockTimeOutException, MxNonexistentFileException,
			MxInvalidNumericAttributeException, MxXMLFileProcessingException, MxProtocolException {
		credentials.put(credential.getTargetNodeNoPort() + "/" + credential.getProtocol(), credential);
	}

	public synchronized void deleteNodeCredential(MxCredential credential)
			throws MxFileCreateException, MxFileLockTimeOutException, MxNonexistentFileException,
			MxInvalidNumericAttributeException, MxXMLFileProcessingException, MxProtocolException {
		credentials.remove(credential.getTargetNodeNoPort() + "/" + credential.getProtocol());
	}

	public synchronized List<MxDefaultCredential> getDefaultNodeCredentialList(String protocol)
			throws MxFileCreateException, MxFileLockTimeOutException, MxNonexistentFileException,
			MxInvalidNumericAttributeException, MxXMLFileProcessingException, MxProtocolException {
		// No default credentials are set up in this stand-in.
		return new ArrayList<MxDefaultCredential>();
	}

}
