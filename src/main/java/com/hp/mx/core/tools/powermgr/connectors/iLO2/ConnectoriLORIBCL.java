/*
 * Talks to a management processor over its XML command protocol on a raw SSL socket to read power
 * capabilities, history and settings, and to set the efficiency mode. It also marks which systems
 * support this feature. Each public power operation first runs the support and licence checks in
 * TestException. It then loops over credentials from getNextCredential: BuildRIBCLRequest builds
 * the request, XMLRequest sends it and parses the reply through ThrowErrors, and
 * cacheSuccessfulCredential stores the login that worked. An authorization failure makes the loop
 * wait 61 seconds and try the next credential until none remain. identifyNode records the support
 * mark from the device's own XML data, and getConnector returns a connector only for a processor
 * whose parent system carries that mark.
 */
package com.hp.mx.core.tools.powermgr.connectors.iLO2;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.mgmtproc.MgmtProcessorParser;
import com.hp.mx.core.tools.powermgr.IPMLicense;
import com.hp.mx.core.tools.powermgr.Identifier;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.HistorySample;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.nodesecurity.MxCredential;
import com.hp.mx.nodesecurity.MxDefaultCredential;
import com.hp.mx.nodesecurity.MxFileCreateException;
import com.hp.mx.nodesecurity.MxFileLockTimeOutException;
import com.hp.mx.nodesecurity.MxNodeAccessController;
import com.hp.mx.nodesecurity.MxNodeAccessControllerFactory;
import com.hp.mx.nodesecurity.MxProtocolException;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxNonexistentFileException;
import com.hp.mx.utilities.MxPathProperty;
import com.hp.mx.utilities.xml.MxInvalidNumericAttributeException;
import com.hp.mx.utilities.xml.MxXMLFileProcessingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Each instance is bound to one processor node and its parent system through two node keys, and
 * keeps its own credential counter; the credential controller and the model list are static and
 * shared by every instance.
 */
public class ConnectoriLORIBCL implements Connector {
	private static DebugSubsystem ourDebug = new DebugSubsystem(ConnectoriLORIBCL.class);
	/**
	 * Relative path of the model list, resolved under the PLUGIN path property by
	 * loadSystemSpecificConfig.
	 */
	public static final String IPM_CONFIG_DATA_SYSTEM_SPECIFIC = "IPM/iLO2SystemSpecific.xml";
	/**
	 * Stays null until the first identifyNode call that reaches the model check; that call creates
	 * the list and fills it from the config file. After that it is not reloaded here, even if
	 * loading left it empty.
	 */
	public static List<String> includedModels = null;
	
	/**
	 * The main constructor sets both keys; GetSystem, GetSystemDeviceKey and getiLOProxy() derive
	 * a missing key from the other one through the node association.
	 */
	private MxNodeKey parentSystemDeviceKey = null;
	private MxNodeKey iLODeviceKey = null;
	

	/**
	 * Created on first use by verifyCredentialController. If creation fails it stays null, and the
	 * next call tries again.
	 */
	private static MxNodeAccessController ourNodeAccessController = null;
	/**
	 * Protocol name under which credentials are stored, looked up and deleted in the node access
	 * controller.
	 */
	public static final String RIBCL = "ribcl";
	/**
	 * Counts getNextCredential calls since construction or since the last cached success;
	 * cacheSuccessfulCredential sets it back to 0.
	 */
	private int indexCredentials = 0;

	/**
	 * Returns the next login to try, or null when the default list is exhausted or a node-security
	 * file error was caught and logged; callers treat null as no more credentials. An empty
	 * default list throws an AUTHORIZATION_FAILURE exception instead. Each returned credential
	 * carries the SSL port read from the global settings.
	 */
	private MxCredential getNextCredential(MxNode iLO) throws MxUndefinedNodeException, MxObjectPersistenceException, iLORIBCLException {
		ourDebug.enter("getNextCredential(MxNode iLO)");
		try {
			verifyCredentialController();
			assert ourNodeAccessController != null;
			Integer ribclPortNumber = 443;
			try {
				// Any failure to read or parse the setting keeps port 443; for example a value of
				// "abc" makes parseInt throw, and the catch restores 443.
				String stringSSLPort = 
					GlobalSettings.getProperty("iLOSSLPortNumber", "443");
				ourDebug.fine(
					String.format(
							"getNextCredential fetching global setting POWER_MGR_ILO_SSL_PORT value = %s",
							stringSSLPort));
				ribclPortNumber = Integer.parseInt(stringSSLPort);
			} catch (Exception e) {
				ribclPortNumber = 443;
			}
			MxCredential cachedCredential = 
				ourNodeAccessController.getNodeCredential(iLO.getNetworkName(), RIBCL);
			// indexCredentials is post-incremented here, so only the first call after construction
			// or after a success can return the cached credential. The next call deletes it and
			// walks the default list from its first entry instead.
			if (indexCredentials++ == 0 ) {
				if (cachedCredential != null) {
					// first attempt: use the cached credential with the current port number
					assert cachedCredential.getTargetNode().equals(iLO.getNetworkName());
					assert cachedCredential.getProtocol().equals(RIBCL);
					cachedCredential.setPortNumber(ribclPortNumber.toString());
					return cachedCredential;
				}
			}
			// the cached credential failed, so remove it
			assert indexCredentials > 0;
			if (cachedCredential != null) {
				ourNodeAccessController.deleteNodeCredential(cachedCredential);
				indexCredentials = 1;
			}
	
			// The counter was already bumped above, so the nth call reads list entry n-1. With no
			// cached credential the first call gets entry 0 and the second entry 1; after a deleted
			// cached credential the count starts again at entry 0. Once listIndex passes the end,
			// null is returned, and that ends the callers' retry loops.
			int listIndex = indexCredentials - 1;		
			// The default list is read again on every call, so edits to it take effect on the next
			// attempt.
			List<MxDefaultCredential>  credentialList = 
				ourNodeAccessController.getDefaultNodeCredentialList(RIBCL);
			// throw an exception if there are no credentials
			if (credentialList.isEmpty()) {
				// CANCELLED_AUTHORIZATION_FAILURE
				throw new iLORIBCLException(ConnectorException.AUTHORIZATION_FAILURE, iLO, GetSystem());
			}
			if (!credentialList.isEmpty() && (listIndex < credentialList.size())) {
				// A new credential is built instead of changing the default entry. It copies the
				// user name and password, targets the node name without a port, and keeps the port
				// in its own field.
				MxDefaultCredential defaultCredential = credentialList.get(listIndex);
				MxCredential credential = new MxCredential();
				credential.setProtocol(RIBCL);
				credential.setUsername(defaultCredential.getUsername());
				credential.setPassword(defaultCredential.getPassword());
				credential.setTargetNodeNoPort(iLO.getNetworkName());
				credential.setPortNumber(ribclPortNumber.toString());
				return credential;
			}
		} catch (MxFileCreateException e) {
			ourDebug.exception(e);
		} catch (MxFileLockTimeOutException e) {
			ourDebug.exception(e);
		} catch (MxNonexistentFileException e) {
			ourDebug.exception(e);
		} catch (MxInvalidNumericAttributeException e) {
			ourDebug.exception(e);
		} catch (MxXMLFileProcessingException e) {
			ourDebug.exception(e);
		} catch (MxProtocolException e) {
			ourDebug.exception(e);
		}

		ourDebug.exit("getNextCredential(MxNode iLO)");
		return null;
		
	}
	/**
	 * Stores a credential that logged in, so the next getNextCredential call returns it first. If
	 * storing fails, the error is logged and the counter is not reset.
	 */
	private void cacheSuccessfulCredential(MxNode iLO, MxCredential cred) {
		ourDebug.enter(
			"cacheSuccessfulCredential(MxNode iLO, MxCredential cred)");
		assert ourNodeAccessController != null;
		assert cred.getTargetNodeNoPort().equals(iLO.getNetworkName());
		assert cred.getProtocol().equals(RIBCL);
		try {
			verifyCredentialController();
			// store the credential with a target that has no port number
			cred.setTargetNode(cred.getTargetNodeNoPort());
			ourNodeAccessController.setNodeCredential(cred);
			// Resetting to 0 lets the next call offer this credential before any default entry.
			indexCredentials = 0;
		} catch (MxFileCreateException e) {
			ourDebug.exception(e);
		} catch (MxFileLockTimeOutException e) {
			ourDebug.exception(e);
		} catch (MxNonexistentFileException e) {
			ourDebug.exception(e);
		} catch (MxInvalidNumericAttributeException e) {
			ourDebug.exception(e);
		} catch (MxXMLFileProcessingException e) {
			ourDebug.exception(e);
		} catch (MxProtocolException e) {
			ourDebug.exception(e);
		}

		ourDebug.exit("cacheSuccessfulCredential(MxNode iLO, MxCredential cred)");
	}

	/**
	 * The processor must already be associated with a parent system, because both keys are fixed
	 * here and later calls assert on the system key.
	 */
	ConnectoriLORIBCL(MxNode iLO) {
		assert iLO != null;
		iLODeviceKey = new MxNodeKey(iLO);
		MxNode system = getSystem(iLO);
		assert system != null;
		parentSystemDeviceKey = new MxNodeKey(system);
		
	} 

	/**
	 * Leaves both keys null; getiLOProxy() and GetSystem assert that one of them is set.
	 */
	ConnectoriLORIBCL() {
	} 

	/**
	 * Throws an iLORIBCLException of the given type when its condition holds. The types are 9
	 * firmware, 3 system support mark, 5 and 6 system licence, and 7 and 8 processor licence. Any
	 * other exception met while checking, such as a node or licence lookup failure, is swallowed,
	 * and the check passes.
	 */
	public void TestException(int exceptionType)
		throws ConnectorException {
			if (exceptionType == 9){ // unsupported iLO firmware
				try {
					MxNode iLO = getiLOProxy();
					String valueFWRI = iLO.getSWClientAttribute("compaq.device.firmwareRevision");
					if (valueFWRI != null) {
						// The revision is compared as a float; for example "1.10" parses to 1.1,
						// which is below 1.2 and throws. Text that does not parse fails with
						// NumberFormatException, which the catch below swallows.
						float fwRev = Float.parseFloat(valueFWRI);
						if(fwRev < 1.2) 
							throw new iLORIBCLException(exceptionType, iLO, GetSystem());
					}
				}
				catch (ConnectorException cx) {
					throw cx;
				}
				catch (Exception e) { } // ignore any other exceptions
			} else if(exceptionType == 3) { // unsupported system hardware or firmware
				try {
					MxNode system = GetSystem();
					
					// Tests the mark that identifyNode and getConnector keep on the parent system.
					if(!Identifier.isMarkedIPMEnabled(system))
						throw new iLORIBCLException(exceptionType, getiLOProxy(), GetSystem());
				}
				catch (ConnectorException cx) {
					throw cx;
				}
				catch (Exception e) {} // ignore any other exceptions
			} else if (exceptionType == 5) { // functionality unlicensed
				try {
					MxNode system = GetSystem();
					IPMLicense license = IPMLicense.getLicenseManager();
					if (!license.isNodeIPMLicensed(system)) {
						throw new iLORIBCLException(exceptionType, getiLOProxy(), GetSystem());
					}
				}
				catch (ConnectorException cx) {
					throw cx;
				}
				catch (Exception e) {} // ignore any other exceptions
			} else if (exceptionType == 6) { // license expired
				try {
					MxNode system = GetSystem();
					IPMLicense license = IPMLicense.getLicenseManager();
					if (license.isNodeIPMLicenseExpired(system)) {
						throw new iLORIBCLException(exceptionType, getiLOProxy(), GetSystem());
					}
				}
				catch (ConnectorException cx) {
					throw cx;
				}
				catch (Exception e) {} // ignore any other exceptions
			} else if (exceptionType == 7) { // iLO functionality unlicensed
				try {
					MxNode iLO = getiLOProxy();
					iLOAdvancedLicense advancedLicense = iLOAdvancedLicense.getLicenseManager();
					iLOSelectLicense selectLicense = iLOSelectLicense.getLicenseManager();
					// Throws only when neither the advanced nor the select licence covers the
					// processor; either one is enough.
					if ((!advancedLicense.isNodeiLOLicensed(iLO)) &&
						(!selectLicense.isNodeiLOLicensed(iLO))) { 
						throw new iLORIBCLException(exceptionType, getiLOProxy(), GetSystem());
					}
				}
				catch (ConnectorException cx) {
					throw cx;
				}
				catch (Exception e) {} // ignore any other exceptions
			} else if (exceptionType == 8) { // iLO license expired
				try {
					MxNode iLO = getiLOProxy();
					iLOAdvancedLicense advancedLicense = iLOAdvancedLicense.getLicenseManager();
					iLOSelectLicense selectLicense = iLOSelectLicense.getLicenseManager();
					// Unlike type 7, either licence being expired throws, even if the other one is
					// valid.
					if ((advancedLicense.isNodeILOLicenseExpired(iLO)) ||
						(selectLicense.isNodeILOLicenseExpired(iLO))){
						throw new iLORIBCLException(exceptionType, getiLOProxy(), GetSystem());
					}
				}
				catch (ConnectorException cx) {
					throw cx;
				}
				catch (Exception e) {} // ignore any other exceptions
			}  
		}

	/**
	 * Reads thread topology, Q-states, efficiency modes and history buffer size from the device.
	 * Returns null when the reply has no GET_PWREG_CAPABILITIES section.
	 */
	public Capabilities QueryCapabilities(MxNode system) 
			throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
		ourDebug.enter("QueryCapabilities(MxNode system)");
	
		// The checks run in this order, and the first one that fails decides the exception type
		// the caller sees.
		TestException(3); // unsupported system hardware or firmware
		TestException(9); // unsupported iLO firmware
		TestException(5); // functionality unlicensed
		TestException(6); // license expired
		TestException(7); // iLO functionality unlicensed
		TestException(8); // iLO license expired
		
		assert parentSystemDeviceKey.is(system);
		MxNode iLO = getiLOProxy();
		Document xml = null;
		Capabilities capabilities = null;
		try {
			MxCredential credentials = getNextCredential(iLO);
			boolean retryCredentials = true;
			while (retryCredentials && (credentials != null)){
				try {

					Element request =
						BuildRIBCLRequest(
							credentials.getUsername(), credentials.getPassword(), false, new Element("GET_PWREG_CAPABILITIES"));
					// Unlike the other operations, a port that does not parse is rethrown here
					// instead of falling back to 443.
					long portNumber = 443L;
					try {
						portNumber = Long.parseLong(credentials.getPortNumber());
					} catch (NumberFormatException e) {
						ourDebug.exception(e);
						throw e;
					}
					ourDebug.fine( String.format("Trying XMLRequest with iLO SSL port number %d",portNumber));

					xml = XMLRequest(iLO, portNumber, request);
					// The credential is cached as soon as the request succeeds and before the
					// reply is parsed, so a parse error later still leaves it stored.
					cacheSuccessfulCredential(iLO, credentials);
					// The root is the ROOT wrapper added by XMLRequest. Each RIBCL child is
					// scanned, and a later capabilities section replaces one found earlier.
					List listRIBCL = xml.getRootElement().getChildren("RIBCL");
					Iterator itRIBCL = listRIBCL.iterator();

					while (itRIBCL.hasNext()) {
						Element ribcl = (Element) itRIBCL.next();
						Element caps = ribcl.getChild("GET_PWREG_CAPABILITIES");
						if (caps != null) {
							capabilities = new Capabilities();

							Element manager = caps.getChild("MANAGER");
							if(manager != null) {
								// Only the presence of MANAGER counts; its content is not read.
								capabilities.hasPowerManager = true;
							}

							//  "ID","SOCKET","CORE","THREAD"
							List listTHRD = caps.getChildren("THRD");
							Iterator itTHRD = listTHRD.iterator();
							while (itTHRD.hasNext()) {
								Element thrd = (Element) itTHRD.next();
								if (thrd != null) {
									// Integer.decode also accepts hex with a 0x or # prefix, so
									// "0x10" and "16" give the same id.
									int id = Integer.decode(thrd.getAttributeValue("ID")).intValue();
									int socket = Integer.decode(thrd.getAttributeValue("SOCKET")).intValue();
									int core = Integer.decode(thrd.getAttributeValue("CORE")).intValue();
									int thread = Integer.decode(thrd.getAttributeValue("THREAD")).intValue();
									capabilities.DescribeThread(id, socket, core, thread);	

									// "Q","P"
									List listQS = caps.getChildren("QS");
									Iterator itQS = listQS.iterator();
									while (itQS.hasNext()) {
										Element qs = (Element) itQS.next();
										if (qs != null) {

											int qstate = Integer.decode(qs.getAttributeValue("Q")).intValue();
											int pstatealias = Integer.decode(qs.getAttributeValue("P")).intValue();
											// With L above 0 the Q-state gets that limit. A
											// missing or non-numeric L makes decode throw, and the
											// catch records the state without a limit. A limit of
											// 0 or below records nothing.
											try { // "L"
												int limit = Integer.decode(qs.getAttributeValue("L")).intValue();
												if (limit > 0) 
													capabilities.DescribeThreadQState(id, qstate, pstatealias, limit);
											} catch (Exception e) {
												capabilities.DescribeThreadQState(id, qstate, pstatealias);
											} // optional limit
										}
									}
								}
							}
							// END "ID", "SOCKET", "CORE", "THREAD")	


								
							// EFFICIENCY_MODE "INDEX"  "NAME"
							List listEfficiencyModes = caps.getChildren("EFFICIENCY_MODE");
							Iterator itEfficiencyModes = listEfficiencyModes.iterator();
							while (itEfficiencyModes.hasNext()) {
								Element efficiencyMode = (Element) itEfficiencyModes.next();
								if (efficiencyMode != null) {

									int index = Integer.decode(efficiencyMode.getAttributeValue("INDEX")).intValue();
									String name = efficiencyMode.getAttributeValue("NAME");
									String friendlyName = efficiencyMode.getText();
									capabilities.DescribeEfficiencyMode(index, name, friendlyName);
								}
							}
							// END EFFICIENCY_MODE

							// HISTORY "SIZE" "INTERVAL"
							Element history = caps.getChild("HISTORY");
							// The buffer size and interval are kept only when both are non-zero.
							// Otherwise the fields of the new Capabilities object are left as they
							// are.
							if(history != null) {
								int size = Integer.decode(history.getAttributeValue("SIZE")).intValue();
								int interval = Integer.decode(history.getAttributeValue("INTERVAL")).intValue();
								if((size != 0) && (interval != 0)) {
									capabilities.historyBufferSize = size;
									capabilities.historyBufferIntervalSeconds = interval;
								}
							}
							// END HISTORY
						}
					}
					// The login was accepted, so another credential would get the same reply.
					retryCredentials = false;
				} catch (iLORIBCLException ribclException) {
					// Only authorization failures move on to another credential; every other error
					// ends the method at once.
					if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) { // cancelled authorization failure
						// wait before trying the next credential
						ourDebug.fine("AUTHORIZATION_FAILURE:  waiting 61 seconds...");
						Thread.sleep(61 * 1000);
						credentials = getNextCredential(iLO);
						if(credentials == null) // no more credentials to try, so rethrow the exception
							throw ribclException;
					} else
						throw ribclException;
				}
			}
		} finally {
			ourDebug.exit("QueryCapabilities(MxNode system)");
		}
		return capabilities;
	}

	/**
	 * Builds one HistorySample per timed SMPL element. It correlates each thread's Q-state shares
	 * with the stored capabilities to work out average utilization, capacity limit and share of
	 * time at P0.
	 */
	public List GetHistory(MxNode system) 
		throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
		ourDebug.enter("GetHistory(MxNode system)");

		TestException(3); // unsupported system hardware or firmware
		TestException(9); // unsupported iLO firmware
		TestException(5); // functionality unlicensed
		TestException(6); // license expired
		TestException(7); // iLO functionality unlicensed
		TestException(8); // iLO license expired

		assert parentSystemDeviceKey.is(system);
		MxNode iLO = getiLOProxy();
		Document xml = null;

		// check for previously stored system capabilities information which we will use to correlate with thread data
		Capabilities systemCapabilities = Capabilities.getCapabilities(new MxNodeKey(system));
		if(systemCapabilities == null) {
			return null;
		}
		List historySamples = null;
		boolean additionalCredentials = true;
		MxCredential credentials = getNextCredential(iLO);
		while(additionalCredentials && (credentials != null)){
			try {
				Element request =
					BuildRIBCLRequest(
						credentials.getUsername(), credentials.getPassword(), false, new Element("GET_PWREG_HISTORY"));
				// A port that does not parse is logged and 443 is used.
				long portNumber = 443L;
				try {
					portNumber = Long.parseLong(credentials.getPortNumber());
				} catch (NumberFormatException e) {
					ourDebug.exception(e);
				}
				ourDebug.fine( String.format("Trying XMLRequest with iLO SSL port number %d",portNumber));
				xml = XMLRequest(iLO, portNumber, request);

				// A fresh list for each attempt, so samples from a failed attempt are not mixed
				// into the result.
				historySamples = new Vector();
				// The host time is taken once per reply, so every sample in it is shifted against
				// the same moment.
				Calendar myCurrentTime = Calendar.getInstance();

				if(xml != null) {
					List listRIBCL = xml.getRootElement().getChildren("RIBCL");
					Iterator itRIBCL = listRIBCL.iterator();

					while (itRIBCL.hasNext()) {
						Element xmlRIBCL = (Element) itRIBCL.next();
						Element xmlHistory = xmlRIBCL.getChild("GET_PWREG_HISTORY");

						if(xmlHistory != null) {
							// Get CUR_TIME
							long iLOCurrentTime;
							String stringCurrentTime = xmlHistory.getChildText("CUR_TIME");

							if(stringCurrentTime == null) // If don't have a time can't do anything
								continue;
							else {
								// Quotes are stripped before decoding; for example "\"12345\""
								// becomes 12345. Text that does not parse throws
								// NumberFormatException out of the method.
								stringCurrentTime = stringCurrentTime.replaceAll("\"", "");
								iLOCurrentTime = Long.decode(stringCurrentTime);
								if(iLOCurrentTime == 0) // Zero time is also not valid 
									continue;
							}


							List listSamples = xmlHistory.getChildren("SMPL");
							Iterator itSamples = listSamples.iterator();

							while (itSamples.hasNext()) {
								Element xmlSampleElement = (Element) itSamples.next();
								
								if(xmlSampleElement != null) {

									// Get SAMPLE time
									long sampleTime = 0;
									String stringSampleTime = xmlSampleElement.getChildText("TIME");
									if(stringSampleTime != null) {
										stringSampleTime = stringSampleTime.replaceAll("\"", "");
										sampleTime = Long.decode(stringSampleTime);
									}

									// Skip samples without a sample time
									if(sampleTime == 0) 
										continue;

									// Repair time data
									HistorySample sample = new HistorySample();
									// Starting values for a sample in which no thread is in use:
									// full capacity limit, no utilization and full power share.
									sample.averageCPUCapacityLimit = 100.0f;
									sample.averageCPUCapacityUtilization = 0.0f;
									sample.percentMaxPower = 100.0f;
									sample.timeStamp = 
										HascallianTimeNormalization(iLOCurrentTime, sampleTime, myCurrentTime);

									
									// Samples without a TEMP element get an ambient temperature of 0...
									// ...and the system capabilities are flagged as not reporting...
									// ...temperature information.
									if(xmlSampleElement.getChild("TEMP") != null) {
										String sambientTemperature = xmlSampleElement.getChildText("TEMP");
										if(sambientTemperature != null) {
											sambientTemperature = sambientTemperature.replaceAll("\"", "");
											sample.ambientTemperature = Integer.decode(sambientTemperature).intValue();
										}
									}
									else {
										sample.ambientTemperature = 0;
										MxNodeKey key = new MxNodeKey(system);
										// The stored capabilities are read, flagged and written
										// back for every sample without TEMP, not only once per
										// reply.
										Capabilities caps = Capabilities.getCapabilities(key);
										caps.flagNoTemperatureInformationReporting();
										Capabilities.setCapabilities(key, caps);
									}
									String saveragePower = xmlSampleElement.getChildText("AVGP");
									if(saveragePower != null) {
										saveragePower = saveragePower.replaceAll("\"", "");
										sample.averagePower = Integer.decode(saveragePower).intValue();
									}
									String speakPower = xmlSampleElement.getChildText("MAXP");
									if(speakPower != null) {
										speakPower = speakPower.replaceAll("\"", "");
										sample.peakPower = Integer.decode(speakPower).intValue();
									}
									String sefficiencyMode = xmlSampleElement.getChildText("EM");
									if(sefficiencyMode != null) {
										sefficiencyMode = sefficiencyMode.replaceAll("\"", "");
										sample.setEfficiencyMode(Integer.decode(sefficiencyMode).intValue());
									}
									// Counts each thread that has a UTIL attribute, whether or not
									// it is in use. It is the weight used by the running averages
									// below.
									int cThreads = 0;

									List listTHRD = xmlSampleElement.getChildren("THRD");
									Iterator itTHRD = listTHRD.iterator();
									while (itTHRD.hasNext()) {
										Element xmlTHRD = (Element) itTHRD.next();
										Attribute attrID = xmlTHRD.getAttribute("ID");
										Attribute attrUtilization = xmlTHRD.getAttribute("UTIL");											
										// A thread without UTIL is neither counted nor added to
										// the sample.
										if(attrUtilization == null)
											continue;
										try {
											HistorySample.ThreadDetails thread = sample.new ThreadDetails();
											// The thread is counted before its attributes are
											// converted. A DataConversionException on UTIL or Q
											// skips the rest of the thread and it is not added,
											// but the count still includes it.
											cThreads++;
											boolean threadInUse = false;
											thread.id = attrID.getValue();
											thread.percentUtilization = attrUtilization.getIntValue();
											float averageCapacityLimitPerThread = 0;
											float percentMaxPowerPerThread = 0;

											int cQS = 0;

											// Correlate against known capabilites of the thread to get the limit
											Capabilities.CPUExecutionThread cpuExecutionThread = systemCapabilities.executionThreads.get(new Integer(thread.id));

											List listQS = xmlTHRD.getChildren("QS");
											Iterator itQS = listQS.iterator();
											while (itQS.hasNext()) {
												Element xmlQS = (Element) itQS.next();
												Attribute attrQ = xmlQS.getAttribute("Q");												
										
												HistorySample.ThreadDetails.QState qs = thread.new QState();
												qs.q = attrQ.getIntValue();
												String percentTemp = xmlQS.getText();
												percentTemp = percentTemp.replaceAll("\"", "");
												qs.percentInQState = Float.parseFloat(percentTemp);
												// The element text is divided by 10 to get a
												// percent; for example "250" becomes 25.0.
												qs.percentInQState = qs.percentInQState / 10;
												if(qs.percentInQState > 0)
													threadInUse = true;

												
												// Correlate against known capabilites of the thread to get the limit
												Capabilities.CPUExecutionThread.QState qState = (cpuExecutionThread == null) ? null : cpuExecutionThread.qStates.get(new Integer(qs.q));

												// Q-states missing from the stored capabilities, or of a
												// thread missing from them, are
												// left out of the thread's list and add nothing to
												// its limit or its P0 share.
												if(qState != null) {
													cQS++;											
													float limit = qState.limit;
													// The Q-state limit is weighted by the time spent in
													// it; for example a limit of 80 at 25 percent adds
													// 20 to the thread's average limit.
													float weightedLimit = (float) (limit * (qs.percentInQState / 100.0));
													averageCapacityLimitPerThread += weightedLimit;											

													// If is P0 then Sum it up in Percent Max Power per thread
													if((qs.q == 0))
														percentMaxPowerPerThread += qs.percentInQState;											
													thread.qstates.add(qs);
												}
											}	

											// Add this completed thread data to the Sample
											sample.threadInfo.add(thread);
											
											// Update the averages only if this thread is in use.
											if(threadInUse) {
												// Compute the Average CPU Capacity used for the sample before...
												// ...adding the current thread to it
												sample.averageCPUCapacityUtilization *= (float) (cThreads-1);
												sample.averageCPUCapacityUtilization += thread.percentUtilization;
												sample.averageCPUCapacityUtilization /= (float) cThreads;

												// Compute the Average Capacity Limit
												sample.averageCPUCapacityLimit *= (float) (cThreads - 1);
												sample.averageCPUCapacityLimit += averageCapacityLimitPerThread;
												sample.averageCPUCapacityLimit /= (float)cThreads;
												
												sample.percentMaxPower *= (float) (cThreads-1);
												sample.percentMaxPower += percentMaxPowerPerThread;
												sample.percentMaxPower /= (float) cThreads;
											}
										} catch (DataConversionException dcx) {
										}
									}
									// Every sample is tagged with the system's device key, not the
									// processor's.
									sample.nodeID = system.getDeviceKey();
									historySamples.add(sample);
								}
							}
						}
					}
				}
				// Here the credential is cached only after the whole reply has been parsed.
				cacheSuccessfulCredential(iLO, credentials);
				additionalCredentials = false;
			} catch (iLORIBCLException ribclException) {
				if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) { // cancelled authorization failure
					// wait before trying the next credential
					Thread.sleep(61 * 1000);
					credentials = getNextCredential(iLO);
					if(credentials == null) // no more credentials to try, so rethrow the exception
						throw ribclException;
				} else
					throw ribclException;
			}
		}
		ourDebug.exit("GetHistory(MxNode system)");
		return historySamples;
	}


	/**
	 * The device and host clocks do not need to agree, because only the age of the sample on the
	 * device clock is used. For example, device time 10000 and sample time 9400 give a delta of
	 * 600 s, so the sample is dated 600000 ms before the host time that was passed in.
	 */
	private Calendar HascallianTimeNormalization(long iLOCurrentTime, long sampleTime, Calendar currentTime) {
//		Take the current time from the ilo in secs and subtract sample time from it (difference in secs)
//		Get the current Time
//		subtract difference (in millisecs) from system time = time of sample
//		return that time as ilA sample time

		Calendar c = Calendar.getInstance();
		long delta = iLOCurrentTime - sampleTime;
		delta *=1000;
		long currentms = currentTime.getTimeInMillis();
		currentms -= delta;
		c.setTimeInMillis(currentms);
		return c;
	}

	/**
	 * Writes the requested efficiency mode to the device in write mode. Other fields of the
	 * configuration are not sent.
	 */
	public void SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration) 
		throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
		ourDebug.enter("SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration)");
	
		TestException(3); // unsupported system hardware or firmware
		TestException(9); // unsupported iLO firmware
		TestException(5); // functionality unlicensed
		TestException(6); // license expired
		TestException(7); // iLO functionality unlicensed
		TestException(8); // iLO license expired

		assert parentSystemDeviceKey.is(system);
		MxNode iLO = getiLOProxy();

		boolean additionalCredentials = true;
		MxCredential credentials = getNextCredential(iLO);
		while(additionalCredentials && (credentials != null)){
			try {
				// When the mode is not valid, nothing is sent, but the credential is still cached
				// and the loop ends.
				if(systemPowerConfiguration.efficiencyMode.isValid()) {
					Element cmd = new Element("SET_PWREG");
					Element subcmd = new Element("EFFICIENCY_MODE");
					// The mode number is sent as decimal text in the lowercase value attribute.
					subcmd.setAttribute("value", 
						String.format("%d", systemPowerConfiguration.efficiencyMode.getValue()));
					cmd.setContent(subcmd);
					Element request = 
						BuildRIBCLRequest(
							credentials.getUsername(), credentials.getPassword(), true, cmd);
					long portNumber = 443L;
					try {
						portNumber = Long.parseLong(credentials.getPortNumber());
					} catch (NumberFormatException e) {
						ourDebug.exception(e);
					}
					ourDebug.fine( String.format("Trying XMLRequest with iLO SSL port number %d",portNumber));
					// The parsed reply is discarded; only the exceptions raised by XMLRequest and
					// ThrowErrors matter here.
					XMLRequest(iLO, portNumber, request);
				}
				cacheSuccessfulCredential(iLO, credentials);
				additionalCredentials = false;
			} catch (iLORIBCLException ribclException) {
				if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) { // cancelled authorization failure
					// wait before trying the next credential
					Thread.sleep(61 * 1000);
					credentials = getNextCredential(iLO);
					if(credentials == null) // no more credentials to try, so rethrow the exception
						throw ribclException;
					ourDebug.exit("SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration)");
					continue;
				} else
					throw ribclException;
			}
		}
	}

	/**
	 * Sends two read requests with the same credential, host power status and then power saver
	 * status, and fills main power and efficiency mode from them.
	 */
	public SystemPowerConfiguration GetPowerConfiguration(MxNode node) 
		throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException 	{

		ourDebug.enter("GetPowerConfiguration(MxNode node)");

		TestException(3); // unsupported system hardware or firmware
		TestException(9); // unsupported iLO firmware
		TestException(5); // functionality unlicensed
		TestException(6); // license expired
		TestException(7); // iLO functionality unlicensed
		TestException(8); // iLO license expired

		assert parentSystemDeviceKey.is(node);
		MxNode iLO = getiLOProxy();
		Document xml = null;
		// Returns null when no processor node could be resolved, before any credential is used.
		if(iLO == null) {
			return null;
		}
		SystemPowerConfiguration systemPowerConfiguration = null;
		boolean additionalCredentials = true;
		MxCredential credentials = getNextCredential(iLO);
		while(additionalCredentials && (credentials != null)){
			try {
				// A new configuration for each attempt, so a retry starts with empty values.
				systemPowerConfiguration = new SystemPowerConfiguration();
				Element cmd = new Element("GET_HOST_POWER_STATUS");
				Element request =
					BuildRIBCLRequest(
						credentials.getUsername(), credentials.getPassword(), false, cmd);
				long portNumber = 443L;
				try {
					portNumber = Long.parseLong(credentials.getPortNumber());
				} catch (NumberFormatException e) {
					ourDebug.exception(e);
				}
				ourDebug.fine( String.format("Trying XMLRequest with iLO SSL port number %d", portNumber));
				xml = XMLRequest(iLO, portNumber, request);
				if(xml != null) {
					List listRIBCL = xml.getRootElement().getChildren("RIBCL");
					Iterator itRIBCL = listRIBCL.iterator();
					while (itRIBCL.hasNext()) {
						Element xmlRIBCL = (Element) itRIBCL.next();
						// Only the first GET_HOST_POWER section is used; the break stops the scan
						// there.
						Element xmlHostPower = xmlRIBCL.getChild("GET_HOST_POWER");
						if(xmlHostPower != null) {

							Attribute attrHostPower = xmlHostPower.getAttribute("HOST_POWER");
							String hostPowerState = attrHostPower.getValue();
							// Only ON and OFF are mapped. Any other value leaves main power unset
							// when assertions are off.
							if(hostPowerState.equals("ON")) {
								systemPowerConfiguration.mainPowerEnabled.setValue(true);
							} else if(hostPowerState.equals("OFF")) {
								systemPowerConfiguration.mainPowerEnabled.setValue(false);
							} else {
								assert false; // ERROR, never?
							}
							break; // from while loop of GET_HOST_POWER_STATUS
						}
					}

					// A new command element is needed because the first one is already attached to
					// the earlier request tree.
					cmd = new Element("GET_HOST_POWER_SAVER_STATUS");
					request =
						BuildRIBCLRequest(
							credentials.getUsername(), credentials.getPassword(), false, cmd);
					portNumber = 443L;
					try {
						portNumber = Long.parseLong(credentials.getPortNumber());
					} catch (NumberFormatException e) {
						ourDebug.exception(e);
					}
					ourDebug.fine( String.format("Trying XMLRequest with iLO SSL port number %d", portNumber));
					xml = XMLRequest(iLO, portNumber, request);
					if(xml != null) {

						List listRIBCLSaver = xml.getRootElement().getChildren("RIBCL");
						Iterator itRIBCLSaver = listRIBCLSaver.iterator();
						while (itRIBCLSaver.hasNext()) {
							Element xmlRIBCL = (Element) itRIBCLSaver.next();
							Element xmlHostPowerSaver = xmlRIBCL.getChild("GET_HOST_POWER_SAVER");
							if(xmlHostPowerSaver != null) {
								Attribute attrHostPowerSaver = xmlHostPowerSaver.getAttribute("HOST_POWER_SAVER");
								String hostPowerSaverState = attrHostPowerSaver.getValue();
								// MAX maps to static high, MIN to static low, AUTO to dynamic and
								// OFF to disabled; any other value leaves the mode unset.
								if(hostPowerSaverState.equals("MAX")) {
									systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_STATIC_HIGH);
								} else if(hostPowerSaverState.equals("MIN")) {
									systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_STATIC_LOW);
								} else if(hostPowerSaverState.equals("AUTO")) {
									systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_DYNAMIC);
								} else if(hostPowerSaverState.equals("OFF")) {
									systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED);
								} else {
									assert false; // ERROR, never?
								}
								break; // from while loop of GET_HOST_POWER_SAVER_STATUS
							}
						}
					}
					// The credential is cached only after both requests have returned.
					cacheSuccessfulCredential(iLO, credentials);
					additionalCredentials = false;
				}
			} catch (iLORIBCLException ribclException) {
				if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) { // cancelled authorization failure
					// wait before trying the next credential
					Thread.sleep(61 * 1000);
					credentials = getNextCredential(iLO);
					if(credentials == null) // no more credentials to try, so rethrow the exception
						throw ribclException;
				} else
					throw ribclException;
			}
		}
		ourDebug.exit("GetPowerConfiguration(MxNode node)");
		return systemPowerConfiguration;
	}

	/**
	 * Returns a connector for a processor node, or for a system when isProxy is false, or null if
	 * any link in the chain is missing. isProxy is unboxed, so it must not be null.
	 */
	public static Connector getConnector(MxNode node, Boolean isProxy) {
		ourDebug.enter("getConnector(MxNode node)");
		MxNode iLO = null;
		if((isProxy)) {
			iLO = node;
		} else {
			iLO = getiLOProxy(node);
		}
		if(iLO == null) {
			ourDebug.exit("getConnector(MxNode node)");
			return null;
		}
		// A node that is not of type MgmtProc is rejected even when the caller says it is the
		// proxy.
		if(!iLO.getDeviceType().equals("MgmtProc")) {
			ourDebug.exit("getConnector(MxNode node)");
			return null;
		}
		MxNode parentSystem = getSystem(iLO);
		if(parentSystem == null) {
			ourDebug.exit("getConnector(MxNode node)");
			return null;
		}

		// identifyNode may have left the mark on the processor when it had no parent system. The
		// mark is moved to the system here, and a commit failure is only logged.
		if(Identifier.isMarkedIPMEnabled(iLO)) { // move an IPM mark found on the iLO to its parent system
			try {
				Identifier.markIPMEnabledWithCommit(parentSystem, true);
				Identifier.markIPMEnabledWithCommit(iLO, false);
			} catch(MxException e) {
				ourDebug.exception(e);
			}
		}
			
		// The parent system's mark alone decides whether a connector is created.
		if(!Identifier.isMarkedIPMEnabled(parentSystem)){
			ourDebug.exit("getConnector(MxNode node)");
			return null;
		}

		ourDebug.fine("iLO " + iLO.getNameString() + " with parent system " + parentSystem.getNameString() + " is compatible with ConnectoriLORIBCL");
		ourDebug.exit("getConnector(MxNode node)");
		return new ConnectoriLORIBCL(iLO);
	}

	/**
	 * Decides whether the host behind a management processor supports power management and records
	 * the result as an IPM mark. The mark goes on the parent system when there is one, and on the
	 * processor otherwise. Every return path passes through the finally block, so a failed request
	 * or an early return still records false.
	 */
	public static void identifyNode(Identifier identifier, MxNode iLO, DeviceIdentificationData stateObject) {
		ourDebug.enter("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
		// Only devices identified as management processors are examined; others return before the
		// try, so no mark is written.
		if(!stateObject.getBestGuessItem().getDevTypeId().equals("MgmtProc")) {
			ourDebug.exit("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
			return;
		}
		boolean isSupportedSystem = false;
		try {
			// make the request for all of the XML, which will include MP/IPM
			String hostProductName= "" ;
			// Fetches the device's full XML data over plain HTTP on port 80, using its first IP
			// address.
			String strUrlName = "http://"+iLO.getIPAddress(0)+":80" + "/xmldata?item=All";
			ourDebug.fine( String.format("Requesting XML for management processor %s (%s)",iLO.getNameString(), strUrlName));
			MgmtProcessorParser mpParser = new MgmtProcessorParser();

			// Send request and get the response as one string
			String strXmlData = mpParser.sendTheRequest(strUrlName);
			if(strXmlData == null) {
				ourDebug.fine( String.format("Failed request XML for management processor %s (%s)",iLO.getNameString(), strUrlName));
				return;
			} // connection cannot be made or other error occurred
			ourDebug.fine( String.format("Succeeded request XML for management processor %s (%s)",iLO.getNameString(), strUrlName));
			mpParser.setXmlData(strXmlData); //set the returned xml into mgmtProcessorParser
			Element root = mpParser.getXmlRootElement();
			if(root != null){
				Element hsisection = root.getChild("HSI");
				if(hsisection != null) {
					Element spntag = hsisection.getChild("SPN");
					if (spntag != null) {
						// The host product name from HSI/SPN is what the model list is matched
						// against; it stays empty when that element is missing.
						hostProductName = spntag.getValue();
					}
				}
				Element mpsection = root.getChild("MP");
				if(mpsection != null){
					Element ipmtag = mpsection.getChild("IPM");
					if (ipmtag != null) {
						// When the IPM element is present, its number alone decides: non-zero
						// means supported, and the model list is not consulted.
						int supported = Integer.decode(ipmtag.getValue());
						//If the returned value is not 0, 
						// we take the machine to be an supported computer
						isSupportedSystem = (supported != 0);
						return;
					} 
					else {
						Element hwritag = mpsection.getChild("HWRI");
						if (hwritag != null) {
							String valueHWRI = hwritag.getValue();
							// The first seven characters are dropped and the rest is read as the
							// ASIC revision. Below 5 returns unsupported, and text that does not
							// parse throws out of the method after the finally block runs.
							valueHWRI = valueHWRI.substring(7); // strip the prefix before the ASIC revision number
							int asicRev = Integer.parseInt(valueHWRI);
							if(asicRev < 5 ) return;
						}
					}
				}
			}
			
			//check to see if the current server model is included as a model that supports Power Management
			
			if(includedModels == null) {
				includedModels = new ArrayList<String>();
				loadSystemSpecificConfig();
			}
			Iterator it = includedModels.iterator();
			while(it.hasNext()){
				String includedModel = (String) it.next();
				// A substring match: an Include text of "ABC" matches any product name that
				// contains "ABC".
				if(hostProductName.contains(includedModel)) { 
					isSupportedSystem = true;
					return;
				}
			}

		} finally {
			// With a parent, the processor's mark is cleared and the system's is committed. If the
			// commit fails, the result is kept on the processor instead, where getConnector will
			// move it later.
			MxNode parentSystem = getSystem(iLO);
			if(parentSystem == null) {
				Identifier.markIPMEnabled(iLO, isSupportedSystem);
			} 
			else {
				Identifier.markIPMEnabled(iLO, false);
				ourDebug.fine(String.format("calling markIPMEnabled for iLO %s parent node %s",iLO.getNameString(),parentSystem.getNameString()));
				try {
					Identifier.markIPMEnabledWithCommit(parentSystem, isSupportedSystem);
				} catch(MxException e) {
					ourDebug.exception(e);
					Identifier.markIPMEnabled(iLO, isSupportedSystem);
				}
				ourDebug.fine(String.format("finished markIPMEnabled for iLO %s parent node %s",iLO.getNameString(),parentSystem.getNameString()));
			}
			ourDebug.exit("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
		}
	}

	/**
	 * Wraps one command in the envelope RIBCL VERSION 2.22, LOGIN with the password and user name,
	 * and SERVER_INFO with MODE read or write. The result is the request root that XMLRequest
	 * serializes.
	 */
	private Element BuildRIBCLRequest(
		String userName, String password, boolean write, Element internalXML) {

		Element ribcl = new Element("RIBCL");
		ribcl.setAttribute("VERSION", "2.22");
	
		Element login = new Element("LOGIN");
		login.setAttribute("PASSWORD", password);
		login.setAttribute("USER_LOGIN", userName);
	
		Element serverInfo = new Element("SERVER_INFO");
		serverInfo.setAttribute("MODE", ((write) ? "write" : "read"));
		// JDOM refuses to add an element that already has a parent, so each call needs a freshly
		// created command element.
		serverInfo.addContent(internalXML);
		login.addContent(serverInfo);
		ribcl.addContent(login);
		return ribcl;
	}

	
	/**
	 * Sends one request and returns the parsed reply wrapped in a ROOT element. An empty reply or
	 * a reply that does not parse throws an iLORIBCLException with status -1, and device error
	 * statuses are raised by ThrowErrors.
	 */
	private Document XMLRequest(MxNode iLO, long port, Element requestXML) throws IOException, iLORIBCLException {
		Document response = null;
		ourDebug.enter("XMLRequest(MxNode iLO, long port, Element requestXML)");
		URL url = null;
		try {
			// The URL only joins the first IP address and the port; the socket is then opened from
			// its host and port, and no HTTP is spoken.
			url = new URL("https://" + iLO.getIPAddress(0) + ":" + port);
			ourDebug.fine( String.format("XMLRequest trying URL:  %s", url));
			
			try {
				XMLOutputter outputter = new XMLOutputter();
				// The XML declaration is prepended because outputString on an element writes no
				// declaration.
				String requestString = "<?xml version=\"1.0\"?>" + outputter.outputString(requestXML);	
				SSLSocketFactory sslSockFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				Socket socket = sslSockFactory.createSocket(url.getHost(), url.getPort());
				String responseString = "";	
				try {
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// The request ends with CRLF and is flushed before reading, so the device
					// receives it in full before the loop waits for the reply.
					bw.write(requestString + "\r\n");

					bw.flush();
					String tmp;
					// Reads until the device closes the connection. readLine drops the line
					// breaks, so the reply becomes one long string.
					while( (tmp = br.readLine()) != null) {
						responseString += tmp;
					}
				} finally {
					// Closing the socket closes its streams too.
					socket.close();
				}
				if (responseString.length() == 0) {
					throw new iLORIBCLException(
						Integer.valueOf(-1), "Empty Return String", requestXML, null);
				}
				// Remove the XML declarations and normalize empty RIBCL elements
				responseString  = responseString.replaceAll("<\\?xml version=\"1.0\"\\?>","");
				// Each dot matches any character, so a self-closing RIBCL tag with any
				// four-character version, such as VERSION="2.22", becomes an opening tag.
				responseString  = responseString.replaceAll("<RIBCL VERSION=\"....\"/>","<RIBCL VERSION=\"x.xx\">");
				// Make response XML well formed
				responseString = 
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT>"
					+ responseString 
					+ "</ROOT>";

				// The same builder settings are used for the model config file.
				SAXBuilder saxBuilder = newSAXBuilder();
				response = saxBuilder.build(new StringReader(responseString));
				// Runs after a successful parse, so device errors are reported as typed exceptions
				// and not as parse failures.
				ThrowErrors(iLO, requestXML, response.getRootElement());
			} catch (JDOMException ex1) {
				ourDebug.exception(ex1);
				throw new iLORIBCLException(
					Integer.valueOf(-1), "Malformed XML Return", requestXML, null);
			}
		} catch (MalformedURLException ex) {
			ourDebug.exception(ex);
			throw ex;
		} finally {
			ourDebug.exit("XMLRequest(MxNode iLO, long port, Element requestXML)");
		}
		// A malformed URL, a reply that does not parse and a nonzero RIBCL status all throw, so
		// the response is never null.
		return response; 
	}

	/**
	 * Scans each RIBCL section's RESPONSE for a non-zero STATUS and throws on the first one found.
	 * Status 10 becomes an AUTHORIZATION_FAILURE, which the callers' credential loops retry; any
	 * other status carries the code and the device message.
	 */
	private void ThrowErrors(MxNode iLO, Element requestXML, Element responseXML) 
		throws iLORIBCLException {
		ourDebug.enter("ThrowErrors(MxNode iLO, Element requestXML, Element responseXML)");
		try {
			boolean hasRIBCLElement = false;
			List listRIBCL = responseXML.getChildren("RIBCL");
			Iterator itRIBCL = listRIBCL.iterator();
			while (itRIBCL.hasNext()) {
				hasRIBCLElement = true;
				Element ribcl = (Element) itRIBCL.next();
				Element response = ribcl.getChild("RESPONSE");
				if (response != null) {
					// A missing or non-numeric STATUS makes decode throw. The outer catch only
					// logs it, and the method returns as if there were no error.
					Integer status = Integer.decode(response.getAttributeValue("STATUS"));
					String message = response.getAttributeValue("MESSAGE");
					if (status.intValue() != 0) {
						try {
							switch (status.intValue()) {
								case 10:
									throw new iLORIBCLException(
										ConnectorException.AUTHORIZATION_FAILURE, iLO, GetSystem());
								default:
									throw new iLORIBCLException(
										status, message, requestXML, responseXML);
							}
						} catch (iLORIBCLException e) {
							ourDebug.exception(e);
							throw e;
						} catch (Exception e) {
						assert false;
							ourDebug.exception(e);
						}
					}
				}
			}
			// A reply with no RIBCL section at all is treated as malformed, with status -1.
			if(!hasRIBCLElement)
				throw new iLORIBCLException(
					Integer.valueOf(-1), "Malformed XML Return", requestXML, responseXML);
		} catch (iLORIBCLException e) {
			throw e;
		} catch (Exception e) {
			ourDebug.exception(e);
		} finally {
			ourDebug.exit("ThrowErrors(MxNode iLO, Element requestXML, Element responseXML)");
		}
	}

	/**
	 * Follows the MgmtProcToServer_Ilo association from a system node to its processor. Returns
	 * null when the given node is itself a processor, when the partner is not a processor, or when
	 * the lookup throws.
	 */
	private static MxNode getiLOProxy(MxNode ownerSystem) {
		ourDebug.enter("getiLOProxy(MxNode ownerSystem)");
		MxNode iLOProxy = null;

		if(ownerSystem.getDeviceType().equals("MgmtProc"))
			return null; // must be a system node

		try {
			NodeAssociationsManager nodeAssociationsManager = NodeAssociationsManager.getDefaultManager();
			int associatedDeviceKey = nodeAssociationsManager.getAssociatedDeviceKey(ownerSystem.getDeviceKey(), "MgmtProcToServer_Ilo");
			MxNode partner = (MxNodeController.getDefaultControllerNoEx()).getNodeByKey(associatedDeviceKey);
			if(partner.getDeviceType().equals("MgmtProc"))
				iLOProxy = partner;

		} catch (NodeAssociationsPersistenceException napx) {
		} catch (MxUndefinedNodeException unx) {
		} // ignore the exceptions
		ourDebug.exit("getiLOProxy(MxNode ownerSystem)");
		return iLOProxy;
	}

	/**
	 * Resolves the processor node from its key. When the key is missing it is derived once from
	 * the parent system and then kept.
	 */
	private MxNode getiLOProxy() 
		throws MxObjectPersistenceException, MxUndefinedNodeException {

		assert (parentSystemDeviceKey != null);
		if(iLODeviceKey == null) {
			iLODeviceKey = new MxNodeKey(getiLOProxy(parentSystemDeviceKey.toNode()));
		}
		return(iLODeviceKey.toNode());
	}

	/**
	 * Mirror of the static getiLOProxy: follows the same association from a processor to a partner
	 * that is not a processor. Returns null for a non-processor input or a failed lookup.
	 */
	private static MxNode getSystem(MxNode iLOProxy) {
		ourDebug.enter("getSystem(MxNode iLOProxy)");
		MxNode parent = null;
		if(!iLOProxy.getDeviceType().equals("MgmtProc"))
			return null; // must be a service processor node

		try {
			NodeAssociationsManager nodeAssociationsManager = NodeAssociationsManager.getDefaultManager();
			int associatedDeviceKey = nodeAssociationsManager.getAssociatedDeviceKey(iLOProxy.getDeviceKey(), "MgmtProcToServer_Ilo");
			MxNode partner = (MxNodeController.getDefaultControllerNoEx()).getNodeByKey(associatedDeviceKey);
			if(!partner.getDeviceType().equals("MgmtProc"))
				parent = partner;

		} catch (NodeAssociationsPersistenceException napx) {
		} catch (MxUndefinedNodeException unx) {
		} // ignore the exceptions
		ourDebug.exit("getSystem(MxNode iLOProxy)");
		return parent;
	}

	/**
	 * Fills a missing system key from the processor's association on first use; after that the
	 * kept key is used.
	 */
	public MxNode GetSystem() 
		throws MxObjectPersistenceException, MxUndefinedNodeException {
		
		assert iLODeviceKey != null;
		if(parentSystemDeviceKey == null)
			parentSystemDeviceKey = new MxNodeKey(getSystem(iLODeviceKey.toNode()));
		return parentSystemDeviceKey.toNode();
	}

	/**
	 * Same lazy derivation as GetSystem, but returns the key instead of loading the node.
	 */
	public MxNodeKey GetSystemDeviceKey() 
			throws MxObjectPersistenceException, MxUndefinedNodeException {
		assert iLODeviceKey != null;
		if (parentSystemDeviceKey == null)
			parentSystemDeviceKey = new MxNodeKey(getSystem(iLODeviceKey.toNode()));
		return parentSystemDeviceKey;
	}

	/**
	 * Synchronized and static, so when several instances race on first use only one controller is
	 * created. Failures are logged and leave the field null.
	 */
	private static synchronized void verifyCredentialController() {
		if (ourNodeAccessController == null) {
			try {
				new MxNodeAccessControllerFactory();
				ourNodeAccessController = MxNodeAccessControllerFactory.getNodeAccessController();
			} catch (MxProtocolException e) {
				ourDebug.error(" -- no ribcl credential defined in the nodesecurity.xml file --\n" + e);
				ourDebug.exception(e);
			} catch (Exception e) {
				ourDebug.error(" -- exception --\n" + e);
				ourDebug.exception(e);
			}
		}
	}
	
	/**
	 * External general and parameter entities and external DTD loading are turned off, and entity
	 * references are left unexpanded, so parsing reads only the given text.
	 */
	private static SAXBuilder newSAXBuilder() {
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		saxBuilder.setExpandEntities(false);
		return saxBuilder;
	}

	/**
	 * Replaces the contents of includedModels with the text of each Include element under the root
	 * of the config file. Parse and IO errors are only logged, and the list keeps whatever it held
	 * before the failure.
	 */
	private static synchronized void loadSystemSpecificConfig(){
	    try {
	    	ourDebug.fine("Loading System Specific configuration file.");
	    	Element rootElement = null;
	    	File file = MxPathProperty.getExpandedFilePath("PLUGIN", IPM_CONFIG_DATA_SYSTEM_SPECIFIC);
	        String filePath = file.getAbsolutePath();
	        SAXBuilder saxBuilder = newSAXBuilder();
	        try {
	        	// Parse XML
	            rootElement = saxBuilder.build(filePath).getRootElement();
	            List includes = rootElement.getChildren("Include");
	            ourDebug.fine("Size of nodes retrieved : " + includes.size());
	            // The list is cleared only after the file has parsed, so a malformed file leaves
	            // the earlier contents in place.
	            includedModels.clear();
	            Iterator it = includes.iterator();
	            while(it.hasNext()) {
	                Element include = (Element) it.next();
	                String modelName = include.getText();
					includedModels.add(modelName);
	            }
	        } 
	        catch (JDOMException e) {
	        	ourDebug.fine(" " + filePath + " is not a well formed XML document.");
	        }                
			catch (IOException e) {
				ourDebug.fine(" " + filePath + " IO Exception. " + e);
			}
			
		} catch (Exception ioe)
		{
			ourDebug.fine("Error loading Polling Plugins" + ioe);
		}
	}
}
