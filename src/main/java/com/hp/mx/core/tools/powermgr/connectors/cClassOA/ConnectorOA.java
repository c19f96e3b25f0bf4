/*
 * Connects a management-processor node to the power-management layer by sending RIBCL XML commands
 * over TLS and parsing the replies into capabilities, history samples and power settings. Each
 * public operation resolves the management-processor node, takes a credential from
 * getNextCredential, builds a request with BuildRIBCLRequest and sends it with XMLRequest, which
 * runs ThrowErrors on the parsed reply. When the error is an authorization failure, the operation
 * waits and tries the next credential. A credential that gets a good reply is stored by
 * cacheSuccessfulCredential, which resets indexCredentials so the next operation starts from it.
 * The node access controller is a lazily created static shared by all instances, while the two
 * node keys tie each instance to one system and its management processor.
 */
package com.hp.mx.core.tools.powermgr.connectors.cClassOA;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.iLORIBCLException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.HistorySample;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.nodesecurity.MxCredential;
import com.hp.mx.nodesecurity.MxDefaultCredential;
import com.hp.mx.nodesecurity.MxFileCreateException;
import com.hp.mx.nodesecurity.MxFileLockTimeOutException;
import com.hp.mx.nodesecurity.MxNodeAccessController;
import com.hp.mx.nodesecurity.MxNodeAccessControllerFactory;
import com.hp.mx.nodesecurity.MxProtocolException;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxNonexistentFileException;
import com.hp.mx.utilities.xml.MxInvalidNumericAttributeException;
import com.hp.mx.utilities.xml.MxXMLFileProcessingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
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
 * Holds per-instance state: the two device keys and the credential position in indexCredentials.
 * Concurrent operations on one instance would share that position.
 */
public class ConnectorOA implements Connector {
    /**
     * Debug logger shared by all instances; enter, exit and exception calls trace each operation.
     */
    private static DebugSubsystem ourDebug = new DebugSubsystem(ConnectorOA.class);
    /**
     * Device key of the server system this connector serves; set by the one-argument constructor,
     * or lazily by GetSystem and GetSystemDeviceKey.
     */
    private MxNodeKey parentSystemDeviceKey = null;
    /**
     * Device key of the management-processor node that receives the RIBCL requests; when null, the
     * private getiLOProxy resolves it from the system key.
     */
    private MxNodeKey iLODeviceKey = null;
    /**
     * Created once by verifyCredentialController and shared by every instance; it stays null if
     * creation failed, and the next verify call tries again.
     */
    private static MxNodeAccessController ourNodeAccessController = null;
    /**
     * Protocol name under which credentials are stored and looked up; the methods below use the
     * same literal.
     */
    public static final String RIBCL = "ribcl";
    // used by getNextCredential and cacheSuccessfulCredential
    private int indexCredentials = 0;

    // returns the next credential to try, null indicates credentials have been exahausted.
    private MxCredential getNextCredential(MxNode iLO) {
        // Stays null when a checked exception from the credential store is caught, so those
        // failures end the same way as running out of credentials.
        MxCredential cred = null;

        ourDebug.enter("getNextCredential(MxNode iLO)");

        try {
            // Must run before any use of ourNodeAccessController, because the controller is only
            // created on the first call.
            verifyCredentialController();
            assert ourNodeAccessController != null;

            // Port set on every credential returned here; a missing setting yields the default
            // text, and unparsable text also falls back to 443.
            Integer ribclPortNumber = 443;
            try {
                String stringSSLPort = GlobalSettings.getProperty("iLOSSLPortNumber", "443");
                ribclPortNumber = Integer.parseInt(stringSSLPort);
            } catch (Exception e) {
                ribclPortNumber = 443;
            }

            // Credential stored earlier for this node under the ribcl protocol by
            // cacheSuccessfulCredential, if any.
            cred = ourNodeAccessController.getNodeCredential(iLO.getNetworkName(), "ribcl");
            // The post-increment means the cached credential is returned only on the first call of
            // a cycle. Trace with a cache: call 1 sees index 0, takes the else branch and index
            // becomes 1. Call 2 sees index 1, deletes the cached entry, resets index to 1 and uses
            // list entry 0. Call 3, if the delete removed it, finds no cache, index becomes 2 and
            // list entry 1 is used. Without a cache, call 1 already uses list entry 0.
            if ((indexCredentials++ != 0) || (cred == null)) {
                assert (indexCredentials > 0);

                // any cached iLO credentials found here didn't work,
                // so we delete these cached credentials and start the default list again.
                if (cred != null) {
                    // Deleting the rejected cached entry keeps it from being handed out again at
                    // the start of the next cycle.
                    ourNodeAccessController.deleteNodeCredential(cred);
                    // Restarts the count so this call takes the first default entry.
                    indexCredentials = 1;
                }

                // indexCredentials was incremented above, so it is 1 based.
                int listIndex = indexCredentials - 1;

                List<MxDefaultCredential> credentialList = ourNodeAccessController.getDefaultNodeCredentialList("ribcl");
                // Past the end of the default list nothing is returned here, and the null from the
                // end of the method stops the retry loops in the callers.
                if ((credentialList.isEmpty() == false) && (listIndex < credentialList.size())) {
                    MxDefaultCredential defaultCred = credentialList.get(listIndex);

                    // Builds a fresh credential from the default username and password, targeted
                    // at this node's network name without a port.
                    cred = new MxCredential();
                    cred.setProtocol("ribcl");
                    cred.setUsername(defaultCred.getUsername());
                    cred.setPassword(defaultCred.getPassword());
                    cred.setTargetNodeNoPort(iLO.getNetworkName());
                    cred.setPortNumber(ribclPortNumber.toString());
                    return cred;
                }
            } else {
                assert (cred.getTargetNode().equals(iLO.getNetworkName()));
                assert (cred.getProtocol().equals("ribcl"));
                // A cached credential gets the port from the current setting, not the one it was
                // stored with.
                cred.setPortNumber(ribclPortNumber.toString());
                return cred;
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

        // Reached when the default list is exhausted or after a caught credential-store exception.
        ourDebug.exit("getNextCredential(MxNode iLO)");
        return null;
    }

    /**
     * Stores a credential that got a reply and resets indexCredentials to 0, so the next
     * getNextCredential call returns this stored credential first. Exceptions from the store are
     * logged and swallowed; the index is then left unchanged.
     */
    private void cacheSuccessfulCredential(MxNode iLO, MxCredential cred) {
        // These asserts, active only with assertions enabled, require a credential for this node's
        // bare network name and the ribcl protocol.
        assert ourNodeAccessController != null;
        assert cred.getTargetNodeNoPort().equals(iLO.getNetworkName());
        assert cred.getProtocol().equals("ribcl");

        try {
            verifyCredentialController();

            // The target is stored as the bare network name, which is what getNextCredential
            // asserts when reading the cache back.
            cred.setTargetNode(cred.getTargetNodeNoPort());
            ourNodeAccessController.setNodeCredential(cred);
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
    }

    /**
     * Binds the connector to a management-processor node and its associated system. Both keys are
     * set here, so the lazy lookups in getiLOProxy and GetSystem do nothing more for instances
     * built this way.
     */
    ConnectorOA(MxNode iLO) {
        assert (iLO != null);
        iLODeviceKey = new MxNodeKey(iLO);
        MxNode system = getSystem(iLO);
        assert (system != null);
        parentSystemDeviceKey = new MxNodeKey(system);
    }

    /**
     * Leaves both device keys null.
     */
    ConnectorOA() {
    }

	/**
	 * Does nothing and throws nothing for any exceptionType.
	 */
	public void TestException(int exceptionType) throws ConnectorException {		
	}

    /**
     * Tries credentials in turn until one is accepted or the credentials run out. Returns null if
     * they run out or the reply holds no capabilities block.
     */
    public Capabilities QueryCapabilities(MxNode system) throws iLORIBCLException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
        ourDebug.enter("QueryCapabilities(MxNode system)");

        // The system passed in must be the one this connector was built for; this is checked only
        // when assertions are enabled.
        assert parentSystemDeviceKey.is(system);

        // Resolves the management-processor node, filling iLODeviceKey first if it is still null.
        MxNode iLO = getiLOProxy();
        Capabilities capabilities = null;
        MxCredential credentials = getNextCredential(iLO);
        boolean retryCredentials = true;

        // The loop ends on the first reply without an error status, or when getNextCredential
        // returns null.
        while (retryCredentials && (credentials != null)) {
            try {
                // Read-mode request wrapping an empty GET_PWREG_CAPABILITIES element.
                Element request = BuildRIBCLRequest(credentials.getUsername(), credentials.getPassword(), false, new Element("GET_PWREG_CAPABILITIES"));
                Document response = XMLRequest(iLO, Integer.parseInt(credentials.getPortNumber()), request);
                // Reaching this line means XMLRequest threw nothing, so the credential is stored
                // before the reply is parsed.
                cacheSuccessfulCredential(iLO, credentials);

                // The root is the ROOT wrapper built by XMLRequest. Each RIBCL child is checked
                // for a capabilities block, and a later block replaces capabilities with a new
                // object.
                List listRIBCL = response.getRootElement().getChildren("RIBCL");
                for (Iterator itRIBCL = listRIBCL.iterator(); itRIBCL.hasNext();) {
                    Element ribcl = (Element) itRIBCL.next();

                    Element caps = ribcl.getChild("GET_PWREG_CAPABILITIES");
                    if (caps != null) {

                        capabilities = new Capabilities();

                        Element manager = caps.getChild("MANAGER");
                        if (manager != null) {
                            // Only the presence of MANAGER matters; its contents are not read.
                            capabilities.hasPowerManager = true;
                        }

                        List listTHRD = caps.getChildren("THRD");
                        for (Iterator itTHRD = listTHRD.iterator(); itTHRD.hasNext();) {
                            Element thrd = (Element) itTHRD.next();
                            if (thrd != null) {
                                // Integer.decode accepts decimal, hex with 0x or #, and octal with
                                // a leading 0. A missing or malformed attribute throws out of the
                                // whole query.
                                int id = Integer.decode(thrd.getAttributeValue("ID"));
                                int socket = Integer.decode(thrd.getAttributeValue("SOCKET"));
                                int core = Integer.decode(thrd.getAttributeValue("CORE"));
                                int thread = Integer.decode(thrd.getAttributeValue("THREAD"));

                                capabilities.DescribeThread(id, socket, core, thread);

                                // Q-states are read from the capabilities element, not from thrd,
                                // so each thread is described with the same list.
                                List listQS = caps.getChildren("QS");
                                for (Iterator itQS = listQS.iterator(); itQS.hasNext();) {
                                    Element qs = (Element) itQS.next();
                                    if (qs != null) {
                                        int qstate = Integer.decode(qs.getAttributeValue("Q"));
                                        int pstatealias = Integer.decode(qs.getAttributeValue("P"));
                                        // A missing or unparsable L attribute is skipped silently
                                        // for this Q-state, and a limit of 0 or less is not
                                        // recorded.
                                        try {
                                            int limit = Integer.decode(qs.getAttributeValue("L"));
                                            if (limit > 0) {
                                                capabilities.DescribeThreadQState(id, qstate, pstatealias, limit);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }

                        List listEfficiencyModes = caps.getChildren("EFFICIENCY_MODE");
                        for (Iterator itEfficiencyModes = listEfficiencyModes.iterator(); itEfficiencyModes.hasNext();) {
                            Element efficiencyMode = (Element) itEfficiencyModes.next();
                            if (efficiencyMode != null) {
                                int index = Integer.decode(efficiencyMode.getAttributeValue("INDEX"));
                                String name = efficiencyMode.getAttributeValue("NAME");
                                // The element text is passed as the friendly name, alongside the
                                // NAME attribute.
                                String friendlyName = efficiencyMode.getText();

                                capabilities.DescribeEfficiencyMode(index, name, friendlyName);
                            }
                        }

                        Element history = caps.getChild("HISTORY");
                        if (history != null) {
                            int size = Integer.decode(history.getAttributeValue("SIZE"));
                            int interval = Integer.decode(history.getAttributeValue("INTERVAL"));

                            // Sanity check values...
                            if ((size != 0) && (interval != 0)) {
                                capabilities.historyBufferSize = size;
                                capabilities.historyBufferIntervalSeconds = interval;
                            }
                        }
                    }
                }
                // The login was accepted, so another credential would get the same reply.
                retryCredentials = false;
            } catch (iLORIBCLException ribclException) {
                // Only authorization failures move on to another credential, after a 61-second
                // pause; any other RIBCL error status propagates to the caller.
                if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) {
                    Thread.sleep(61000);
                    credentials = getNextCredential(iLO);
                } else {
                    throw ribclException;
                }
            }
        }

        ourDebug.exit("QueryCapabilities(MxNode system)");
        // Null when every credential was rejected or no reply held GET_PWREG_CAPABILITIES.
        return capabilities;
    }

    /**
     * Fetches the power history and turns each sample into a HistorySample. Its timestamp is
     * mapped onto local time, and its per-thread data is weighted by the Q-state limits from the
     * stored capabilities. Returns null when no capabilities are stored for the system or every
     * credential is rejected.
     */
    public List GetHistory(MxNode system) throws iLORIBCLException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
        ourDebug.enter("GetHistory(MxNode system)");

        assert parentSystemDeviceKey.is(system);

        MxNode iLO = getiLOProxy();
        // Capabilities must have been stored beforehand, since the per-thread figures use their
        // Q-state limits.
        Capabilities systemCapabilities = Capabilities.getCapabilities(new MxNodeKey(system));

        if (systemCapabilities == null) {
            return null;
        }

        List historySamples = null;
        MxCredential credentials = getNextCredential(iLO);

        // Unlike QueryCapabilities, this stores the credential only after the whole reply has been
        // parsed.
        while (credentials != null) {
            try {
                Element request = BuildRIBCLRequest(credentials.getUsername(), credentials.getPassword(), false, new Element("GET_PWREG_HISTORY"));
                Document xml = XMLRequest(iLO, Integer.parseInt(credentials.getPortNumber()), request);
                // The list is recreated on each attempt, so samples from a failed attempt are
                // discarded.
                historySamples = new Vector<HistorySample>();
                // Local time is taken once per reply, so every sample of that reply is shifted
                // against the same instant.
                Calendar myCurrentTime = Calendar.getInstance();

                if (xml != null) {
                    List listRIBCL = xml.getRootElement().getChildren("RIBCL");
                    for (Iterator itRIBCL = listRIBCL.iterator(); itRIBCL.hasNext();) {
                        Element xmlRIBCL = (Element) itRIBCL.next();
                        Element xmlHistory = xmlRIBCL.getChild("GET_PWREG_HISTORY");
                        if (xmlHistory != null) {
                            String stringCurrentTime = xmlHistory.getChildText("CUR_TIME");
                            if (stringCurrentTime != null) {
                                // Double quotes are stripped before decoding; the same is done for
                                // each numeric child below.
                                stringCurrentTime = stringCurrentTime.replaceAll("\"", "");
                                long iLOCurrentTime = Long.decode(stringCurrentTime);

                                // If iLO reports that its current time is 0, we take this to mean
                                // there are no samples yet recorded, so we skip this history block.
                                if (iLOCurrentTime == 0) {
                                    continue;
                                }

                                List listSamples = xmlHistory.getChildren("SMPL");
                                for (Iterator itSamples = listSamples.iterator(); itSamples.hasNext();) {
                                    Element xmlSampleElement = (Element) itSamples.next();
                                    if (xmlSampleElement != null) {
                                        // A missing TIME child leaves sampleTime at 0, which drops
                                        // the sample below.
                                        long sampleTime = 0;
                                        String stringSampleTime = xmlSampleElement.getChildText("TIME");
                                        if (stringSampleTime != null) {
                                            stringSampleTime = stringSampleTime.replaceAll("\"", "");
                                            sampleTime = Long.decode(stringSampleTime);
                                        }

                                        // If sampleTime is 0, then there is a problem and we
                                        // don't want to process this sample..
                                        if (sampleTime == 0) {
                                            continue;
                                        }

                                        HistorySample sample = new HistorySample();
                                        // Converts the device-relative sample time to local time
                                        // using this reply's CUR_TIME.
                                        sample.timeStamp = HascallianTimeNormalization(iLOCurrentTime, sampleTime, myCurrentTime);

                                        String sambientTemperature = xmlSampleElement.getChildText("TEMP");
                                        if (sambientTemperature != null) {
                                            sambientTemperature = sambientTemperature.replaceAll("\"", "");
                                            // TEMP, AVGP, MAXP and EM are each optional; a missing
                                            // child leaves the HistorySample default.
                                            sample.ambientTemperature = Integer.decode(sambientTemperature).intValue();
                                        }

                                        String saveragePower = xmlSampleElement.getChildText("AVGP");
                                        if (saveragePower != null) {
                                            saveragePower = saveragePower.replaceAll("\"", "");
                                            sample.averagePower = Integer.decode(saveragePower).intValue();
                                        }

                                        String speakPower = xmlSampleElement.getChildText("MAXP");
                                        if (speakPower != null) {
                                            speakPower = speakPower.replaceAll("\"", "");
                                            sample.peakPower = Integer.decode(speakPower).intValue();
                                        }

                                        String sefficiencyMode = xmlSampleElement.getChildText("EM");
                                        if (sefficiencyMode != null) {
                                            sefficiencyMode = sefficiencyMode.replaceAll("\"", "");
                                            sample.setEfficiencyMode(Integer.decode(sefficiencyMode).intValue());
                                        }

                                        // Counts every THRD element reached, whether in use or
                                        // not; it is the divisor for the running averages below.
                                        int cThreads = 0;
                                        List listTHRD = xmlSampleElement.getChildren("THRD");
                                        for (Iterator itTHRD = listTHRD.iterator(); itTHRD.hasNext();) {
                                            Element xmlTHRD = (Element) itTHRD.next();
                                            Attribute attrID = xmlTHRD.getAttribute("ID");
                                            Attribute attrUtilization = xmlTHRD.getAttribute("UTIL");
                                            try {
                                                // A UTIL value that is not an integer throws
                                                // DataConversionException. That drops this thread
                                                // after cThreads has already counted it.
                                                HistorySample.ThreadDetails thread = sample.new ThreadDetails();
                                                cThreads++;
                                                boolean threadInUse = false;
                                                thread.id = attrID.getValue();
                                                thread.percentUtilization = attrUtilization.getIntValue();

                                                float averageCapacityLimitPerThread = 0;
                                                float percentMaxPowerPerThread = 0;
                                                int cQS = 0;

                                                // new Integer(thread.id) parses the ID text, so a
                                                // non-numeric ID throws NumberFormatException out of
                                                // GetHistory.
                                                Capabilities.CPUExecutionThread cpuExecutionThread = systemCapabilities.executionThreads.get(new Integer(thread.id));

                                                List listQS = xmlTHRD.getChildren("QS");
                                                for (Iterator itQS = listQS.iterator(); itQS.hasNext();) {
                                                    Element xmlQS = (Element) itQS.next();
                                                    Attribute attrQ = xmlQS.getAttribute("Q");

                                                    HistorySample.ThreadDetails.QState qs = thread.new QState();
                                                    qs.q = attrQ.getIntValue();

                                                    String percentTemp = xmlQS.getText();
                                                    percentTemp = percentTemp.replaceAll("\"", "");
                                                    qs.percentInQState = Float.parseFloat(percentTemp);
                                                    // The text is in tenths of a percent: "875" gives
                                                    // 87.5.
                                                    qs.percentInQState /= 10;

                                                    // Any Q-state with a positive share marks the thread
                                                    // in use, even one missing from the capabilities.
                                                    if (qs.percentInQState > 0) threadInUse = true;

                                                    // Null when the thread or the Q-state is missing
                                                    // from the capabilities. Such Q-states are left out
                                                    // of the thread's list and its sums.
                                                    Capabilities.CPUExecutionThread.QState qState = (cpuExecutionThread == null) ? null : cpuExecutionThread.qStates.get(new Integer(qs.q));
                                                    if (qState != null) {
                                                        cQS++;
                                                        float limit = qState.limit;
                                                        // Share-weighted limit: a limit of 2000 with 50% of
                                                        // the time in this Q-state adds 1000 to the thread's
                                                        // sum.
                                                        float weightedLimit = (float) (limit * (qs.percentInQState / 100.0));
                                                        averageCapacityLimitPerThread += weightedLimit;
                                                        // Only time spent in Q-state 0 counts toward
                                                        // percentMaxPower.
                                                        if (qs.q == 0) {
                                                            percentMaxPowerPerThread += qs.percentInQState;
                                                        }

                                                        thread.qstates.add(qs);
                                                    }
                                                }

                                                sample.threadInfo.add(thread);
                                                if (threadInUse) {
                                                    // Running mean over cThreads. Two in-use threads
                                                    // with utilizations 40 then 60 give 40/1 = 40, then
                                                    // (40×1+60)/2 = 50. If the first thread is idle, the
                                                    // second alone gives (0×1+60)/2 = 30.
                                                    sample.averageCPUCapacityUtilization *= cThreads - 1;
                                                    sample.averageCPUCapacityUtilization += thread.percentUtilization;
                                                    sample.averageCPUCapacityUtilization /= cThreads;

                                                    sample.averageCPUCapacityLimit *= cThreads - 1;
                                                    sample.averageCPUCapacityLimit += averageCapacityLimitPerThread;
                                                    sample.averageCPUCapacityLimit /= cThreads;

                                                    sample.percentMaxPower *= cThreads - 1;
                                                    sample.percentMaxPower += percentMaxPowerPerThread;
                                                    sample.percentMaxPower /= cThreads;
                                                }
                                            } catch (DataConversionException dcx) {
                                            }
                                        }

                                        sample.nodeID = system.getDeviceKey();
                                        historySamples.add(sample);
                                    }
                                }
                            }
                        }
                    }
                }

                // The break leaves the loop with the samples from this reply.
                cacheSuccessfulCredential(iLO, credentials);
                break;
            } catch (iLORIBCLException ribclException) {
                if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) {
                    // Same retry rule as QueryCapabilities: wait 61 seconds, then try the next
                    // credential.
                    Thread.sleep(61000);
                    credentials = getNextCredential(iLO);
                } else {
                    throw ribclException;
                }
            }
        }

        ourDebug.exit("GetHistory(MxNode system)");
        // Null if capabilities were absent or the credentials ran out; otherwise the list may be
        // empty, for example when CUR_TIME is 0.
        return historySamples;
    }

    /**
     * Keeps each sample's age. The gap between the device's current time and the sample time is
     * treated as seconds and subtracted from currentTime.
     */
    private Calendar HascallianTimeNormalization(long iLOCurrentTime, long sampleTime, Calendar currentTime) {
        Calendar c = Calendar.getInstance();
        // Example: device time 5000 and sample time 4700 give 300, so the result is 300000 ms
        // before currentTime.
        long delta = iLOCurrentTime - sampleTime;
        delta *= 1000;
        long currentms = currentTime.getTimeInMillis();
        currentms -= delta;
        c.setTimeInMillis(currentms);
        return c;
    }

    /**
     * Applies the valid parts of the configuration as up to two write-mode commands. When
     * credentials run out it returns without applying them and without an error.
     */
    public void SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration) throws iLORIBCLException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
        ourDebug.enter("SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration)");

        assert parentSystemDeviceKey.is(system);

        MxNode iLO = getiLOProxy();
        MxCredential credentials = getNextCredential(iLO);

        while (credentials != null) {
            try {
                // A null configuration is replaced with a new default object before its fields are
                // checked.
                if (systemPowerConfiguration == null) {
                    systemPowerConfiguration = new SystemPowerConfiguration();
                }

                // Each setting is sent only when its field is valid. With neither valid, no
                // request goes out, but the credential is still stored below.
                if (systemPowerConfiguration.efficiencyMode.isValid()) {
                    Element cmd = new Element("SET_HOST_POWER_SAVER");

                    // Maps each of the four efficiency modes to the HOST_POWER_SAVER value shown.
                    // Any other mode leaves the attribute off the command, which is still sent.
                    if (systemPowerConfiguration.efficiencyMode.getValue() == SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED) {
                        cmd.setAttribute("HOST_POWER_SAVER", "0");
                    } else if (systemPowerConfiguration.efficiencyMode.getValue() == SystemPowerConfiguration.EFFICIENCY_MODE_DYNAMIC) {
                        cmd.setAttribute("HOST_POWER_SAVER", "3");
                    } else if (systemPowerConfiguration.efficiencyMode.getValue() == SystemPowerConfiguration.EFFICIENCY_MODE_STATIC_LOW) {
                        cmd.setAttribute("HOST_POWER_SAVER", "2");
                    } else if (systemPowerConfiguration.efficiencyMode.getValue() == SystemPowerConfiguration.EFFICIENCY_MODE_STATIC_HIGH) {
                        cmd.setAttribute("HOST_POWER_SAVER", "4");
                    }

                    // The true flag sets MODE to write in SERVER_INFO.
                    Element request = BuildRIBCLRequest(credentials.getUsername(), credentials.getPassword(), true, cmd);
                    XMLRequest(iLO, Integer.parseInt(credentials.getPortNumber()), request); // We don't really care about the results...
                }

                // Sent after the efficiency command. If this one hits an authorization failure,
                // the efficiency command is sent again with the next credential.
                if (systemPowerConfiguration.mainPowerEnabled.isValid()) {
                    Element cmd = new Element("SET_HOST_POWER");
                    if (systemPowerConfiguration.mainPowerEnabled.getValue()) {
                        cmd.setAttribute("HOST_POWER", "Yes");
                    } else {
                        cmd.setAttribute("HOST_POWER", "No");
                    }

                    Element request = BuildRIBCLRequest(credentials.getUsername(), credentials.getPassword(), true, cmd);
                    XMLRequest(iLO, Integer.parseInt(credentials.getPortNumber()), request); // We don't really care about the results...
                }

                cacheSuccessfulCredential(iLO, credentials);
                break;
            } catch (iLORIBCLException ribclException) {
                if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) {
                    Thread.sleep(61000);
                    credentials = getNextCredential(iLO);

                    ourDebug.exit("SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration)");
                } else {
                    throw ribclException;
                }
            }
        }
    }

    /**
     * Reads the host power state and the power-saver state with two read-mode requests and returns
     * them in a new SystemPowerConfiguration. Returns null when no management-processor node is
     * found or no credential is available at the start.
     */
    public SystemPowerConfiguration GetPowerConfiguration(MxNode node) throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
        ourDebug.enter("GetPowerConfiguration(MxNode node)");

        assert parentSystemDeviceKey.is(node);

        MxNode iLO = getiLOProxy();
        if (iLO == null) {
            return null;
        }

        SystemPowerConfiguration systemPowerConfiguration = null;
        MxCredential credentials = getNextCredential(iLO);

        while (credentials != null) {
            try {
                // A new object is made per attempt. If an attempt is rejected and no credentials
                // remain, that attempt's object is returned as filled so far.
                systemPowerConfiguration = new SystemPowerConfiguration();

                Element cmd = new Element("GET_HOST_POWER_STATUS");
                Element request = BuildRIBCLRequest(credentials.getUsername(), credentials.getPassword(), false, cmd);
                Document xml = XMLRequest(iLO, Integer.parseInt(credentials.getPortNumber()), request);

                // The credential is cached and the loop exits only inside this branch.
                if (xml != null) {
                    List listRIBCL = xml.getRootElement().getChildren("RIBCL");
                    for (Iterator itRIBCL = listRIBCL.iterator(); itRIBCL.hasNext();) {
                        Element xmlRIBCL = (Element) itRIBCL.next();
                        // Only the first RIBCL block with GET_HOST_POWER is used; the break below
                        // skips the rest.
                        Element xmlHostPower = xmlRIBCL.getChild("GET_HOST_POWER");
                        if (xmlHostPower == null) {
                            continue;
                        }

                        // A missing HOST_POWER attribute makes getValue throw NullPointerException
                        // out of this method.
                        Attribute attrHostPower = xmlHostPower.getAttribute("HOST_POWER");
                        String hostPowerState = attrHostPower.getValue();
                        // ON and OFF set the flag. Any other value leaves it unset and trips the
                        // assertion when assertions are enabled.
                        if (hostPowerState.equals("ON")) {
                            systemPowerConfiguration.mainPowerEnabled.setValue(true);
                        } else if (hostPowerState.equals("OFF")) {
                            systemPowerConfiguration.mainPowerEnabled.setValue(false);
                        } else {
                            assert (false);
                        }

                        break;
                    }

                    // Second request with the same credential; its reply is read the same way as
                    // the first.
                    Element saverCmd = new Element("GET_HOST_POWER_SAVER_STATUS");
                    Element saverRequest = BuildRIBCLRequest(credentials.getUsername(), credentials.getPassword(), false, saverCmd);
                    Document saverXml = XMLRequest(iLO, Integer.parseInt(credentials.getPortNumber()), saverRequest);
                    if (saverXml != null) {
                        List listRIBCLSaver = saverXml.getRootElement().getChildren("RIBCL");
                        for (Iterator itRIBCL = listRIBCLSaver.iterator(); itRIBCL.hasNext();) {
                            Element xmlRIBCL = (Element) itRIBCL.next();
                            Element xmlHostPowerSaver = xmlRIBCL.getChild("GET_HOST_POWER_SAVER");
                            if (xmlHostPowerSaver == null) {
                                continue;
                            }

                            Attribute attrHostPowerSaver = xmlHostPowerSaver.getAttribute("HOST_POWER_SAVER");
                            String hostPowerSaverState = attrHostPowerSaver.getValue();
                            // MAX, MIN, AUTO and OFF map to static high, static low, dynamic and
                            // disabled; any other value leaves the mode unset.
                            if (hostPowerSaverState.equals("MAX")) {
                                systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_STATIC_HIGH);
                            } else if (hostPowerSaverState.equals("MIN")) {
                                systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_STATIC_LOW);
                            } else if (hostPowerSaverState.equals("AUTO")) {
                                systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_DYNAMIC);
                            } else if (hostPowerSaverState.equals("OFF")) {
                                systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED);
                            } else {
                                assert (false);
                            }

                            break;
                        }
                    }

                    // Stored only after both requests returned without an error status.
                    cacheSuccessfulCredential(iLO, credentials);
                    break;
                }
            } catch (iLORIBCLException ribclException) {
                if (ribclException.exType == ConnectorException.AUTHORIZATION_FAILURE) {
                    Thread.sleep(61000);
                    credentials = getNextCredential(iLO);
                } else {
                    throw ribclException;
                }
            }
        }

        ourDebug.exit("GetPowerConfiguration(MxNode node)");
        return systemPowerConfiguration;
    }

    /**
     * Returns a connector only for a node that passes every check below, otherwise null. Example:
     * hardwareRevision "ASIC:  7" gives 7 and passes, while firmwareRevision "1.10" parses as 1.1
     * and is rejected.
     */
    public static Connector getConnector(MxNode iLO) {
        ourDebug.enter("getConnector(MxNode iLO)");

        if (iLO.getDeviceType().equals("MgmtProc") == false) {
            return null;
        }

        // Verify the ASIC SW Client class/type/key exists.
        String valueHWRI = iLO.getSWClientAttribute("compaq.device.hardwareRevision");
        // The prefix, with its two spaces, is seven characters, matching substring(7); a node
        // without it gets null.
        if ((valueHWRI != null) && (valueHWRI.startsWith("ASIC:  ") == true)) {
            // Verify the ASIC revision...
            valueHWRI = valueHWRI.substring(7);

            // The text after the prefix must be a plain integer, or NumberFormatException reaches
            // the caller.
            int asicRev = Integer.parseInt(valueHWRI);
            if (asicRev < 5) {
                return null;
            }

            // Verify the model is indeed iLO...
            String model = iLO.getModel();
            // The model must match this one string exactly.
            if ((model == null) || (model.equals("Integrated Lights-Out 2 (iLO 2)") == false)) {
                return null;
            }

            // Verify the iLO firmware revision level...
            String valueFWRI = iLO.getSWClientAttribute("compaq.device.firmwareRevision");
            if (valueFWRI == null) {
                return null;
            }

            // The firmware revision must parse as a float, or NumberFormatException reaches the
            // caller.
            float fwRev = Float.parseFloat(valueFWRI);
            if (fwRev < 1.2) {
                return null;
            }

            // An associated system is required because the constructor looks it up again and
            // stores its key.
            if (getSystem(iLO) == null) {
                return null;
            }

            ourDebug.exit("getConnector(MxNode iLO)");
            return new ConnectorOA(iLO);
        }

        return null;
    }

    /**
     * Builds RIBCL, then LOGIN, then SERVER_INFO, then the given command element. The credentials
     * go into LOGIN attributes, and MODE is "write" or "read" from the flag.
     */
    private Element BuildRIBCLRequest(String userName, String password, boolean write, Element internalXML) {
        Element ribcl = new Element("RIBCL");
        ribcl.setAttribute("VERSION", "2.22");

        Element login = new Element("LOGIN");
        login.setAttribute("PASSWORD", password);
        login.setAttribute("USER_LOGIN", userName);

        Element serverInfo = new Element("SERVER_INFO");
        serverInfo.setAttribute("MODE", (write) ? "write" : "read");

        serverInfo.addContent(internalXML);
        login.addContent(serverInfo);
        ribcl.addContent(login);

        return ribcl;
    }

    /**
     * Sends one request over a TLS socket and returns the parsed reply, after ThrowErrors has
     * checked each RIBCL block's status.
     */
    private Document XMLRequest(MxNode iLO, long port, Element requestXML) throws IOException, iLORIBCLException {
        Document response = null;
        ourDebug.enter("XMLRequest(MxNode iLO, long port, Element requestXML)");

        URL url = null;

        try {
            // The URL only joins the first IP address and the port; getHost and getPort below take
            // them back out for the socket.
            url = new URL("https://" + iLO.getIPAddress(0) + ":" + port);

            try {
                XMLOutputter outputter = new XMLOutputter();
                String requestString = "<?xml version=\"1.0\"?>" + outputter.outputString(requestXML);

                SSLSocketFactory sslSockFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // The default SSL socket factory uses the JVM's default TLS settings.
                Socket socket = sslSockFactory.createSocket(url.getHost(), url.getPort());
                String responseString = "";
                try {
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

                    bw.write(requestString);
                    // The request ends with a newline and is flushed before any reading starts.
                    bw.newLine();
                    bw.flush();

                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // Reads until the device closes the stream; the concatenation drops the line
                    // breaks.
                    while (true) {
                        String tmp = br.readLine();
                        if (tmp == null) break;
                        responseString = responseString + tmp;
                    }
                } finally {
                    // Closing the socket closes its streams too.
                    socket.close();
                }

                // iLO replies with several RIBCL documents; wrap them under a single ROOT element.
                responseString = responseString.replaceAll("<\\?xml version=\"1.0\"\\?>", "");
                // The regex dots match any four characters, so a self-closed RIBCL tag with any
                // four-character VERSION becomes an opening tag. The elements after it then parse
                // as its children.
                responseString = responseString.replaceAll("<RIBCL VERSION=\"....\"/>", "<RIBCL VERSION=\"x.xx\">");
                responseString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ROOT>" + responseString + "</ROOT>";

                SAXBuilder saxBuilder = new SAXBuilder();
                // External general entities, external parameter entities and external DTD loading
                // are turned off before parsing.
                saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                response = saxBuilder.build(new StringReader(responseString));

                // This runs only after a successful parse. A reply that fails to parse is logged
                // and throws status -1 without any status check.
                ThrowErrors(iLO, requestXML, response.getRootElement()); // Will throw an exception if there was an "internal" error...
            } catch (JDOMException ex1) {
                ourDebug.exception(ex1);
                throw new iLORIBCLException(Integer.valueOf(-1), "Malformed XML Return", requestXML, null);
            }
        } catch (MalformedURLException ex) {
            throw ex;
        }

        ourDebug.exit("XMLRequest(MxNode iLO, long port, Element requestXML)");
        return response;
    }

    /**
     * Throws on the first RIBCL block whose RESPONSE STATUS is nonzero, carrying that status, its
     * MESSAGE and both documents; blocks without RESPONSE are ignored. STATUS goes through
     * Integer.decode, so "0x0A" and "10" give the same value, and a RESPONSE without STATUS throws
     * NullPointerException.
     */
    private void ThrowErrors(MxNode iLO, Element requestXML, Element responseXML) throws iLORIBCLException {
        List listRIBCL = responseXML.getChildren("RIBCL");
        for (Iterator itRIBCL = listRIBCL.iterator(); itRIBCL.hasNext();) {
            Element ribcl = (Element) itRIBCL.next();

            Element response = ribcl.getChild("RESPONSE");
            if (response != null) {
                Integer status = Integer.decode(response.getAttributeValue("STATUS"));
                String message = response.getAttributeValue("MESSAGE");

                if (status != 0) {
                    int type = 0;
                    switch (status.intValue()) {
                        case 0x0A:
                            type = ConnectorException.AUTHORIZATION_FAILURE;
                            break;
                    }

                    throw new iLORIBCLException(status, message, requestXML, responseXML);
                }
            }
        }
    }

    /**
     * Finds the management-processor partner of a system through the "MgmtProcToServer_Ilo"
     * association. Returns null when the given node is itself a management processor, when the
     * partner is not one, or when the lookup throws either caught exception.
     */
    public static MxNode getiLOProxy(MxNode ownerSystem) {
        ourDebug.enter("getiLOProxy(MxNode ownerSystem)");

        MxNode iLOProxy = null;
        if (ownerSystem.getDeviceType().equals("MgmtProc") == true) {
            return null;
        }

        try {
            NodeAssociationsManager nodeAssociationsManager = NodeAssociationsManager.getDefaultManager();
            int associatedDeviceKey = nodeAssociationsManager.getAssociatedDeviceKey(ownerSystem.getDeviceKey(), "MgmtProcToServer_Ilo");
            MxNode partner = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(associatedDeviceKey);

            if (partner.getDeviceType().equals("MgmtProc") == true) {
                iLOProxy = partner;
            }
        } catch (NodeAssociationsPersistenceException napx) {
            iLOProxy = null;
        } catch (MxUndefinedNodeException unx) {
            iLOProxy = null;
        }

        ourDebug.exit("getiLOProxy(MxNode ownerSystem)");
        return iLOProxy;
    }

    /**
     * Fills iLODeviceKey lazily from the parent system, then resolves the key to a node on every
     * call.
     */
    private MxNode getiLOProxy() throws MxObjectPersistenceException, MxUndefinedNodeException {
        assert (parentSystemDeviceKey != null);

        if (iLODeviceKey == null) {
            iLODeviceKey = new MxNodeKey(getiLOProxy(parentSystemDeviceKey.toNode()));
        }

        return iLODeviceKey.toNode();
    }

    /**
     * Mirror of the static getiLOProxy: the same association is looked up from the
     * management-processor side. The partner is accepted only when it is not a management
     * processor.
     */
    private static MxNode getSystem(MxNode iLOProxy) {
        ourDebug.enter("getSystem(MxNode iLOProxy)");

        MxNode parent = null;

        if (iLOProxy.getDeviceType().equals("MgmtProc") == false) {
            return null;
        }

        try {
            NodeAssociationsManager nodeAssociationsManager = NodeAssociationsManager.getDefaultManager();
            int associatedDeviceKey = nodeAssociationsManager.getAssociatedDeviceKey(iLOProxy.getDeviceKey(), "MgmtProcToServer_Ilo");
            MxNode partner = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(associatedDeviceKey);

            if (partner.getDeviceType().equals("MgmtProc") == false) {
                parent = partner;
            }
        } catch (NodeAssociationsPersistenceException napx) {
            parent = null;
        } catch (MxUndefinedNodeException unx) {
            parent = null;
        }

        ourDebug.exit("getSystem(MxNode iLOProxy)");
        return parent;
    }

    /**
     * Fills parentSystemDeviceKey lazily from the management-processor node and resolves it to a
     * node on every call.
     */
    public MxNode GetSystem() throws MxObjectPersistenceException, MxUndefinedNodeException {
        assert (iLODeviceKey != null);

        if (parentSystemDeviceKey == null) {
            parentSystemDeviceKey = new MxNodeKey(getSystem(iLODeviceKey.toNode()));
        }

        return parentSystemDeviceKey.toNode();
    }

    /**
     * Same lazy fill as GetSystem, but returns the key without resolving it to a node.
     */
    public MxNodeKey GetSystemDeviceKey() throws MxObjectPersistenceException, MxUndefinedNodeException {
        assert (iLODeviceKey != null);

        if (parentSystemDeviceKey == null) {
            parentSystemDeviceKey = new MxNodeKey(getSystem(iLODeviceKey.toNode()));
        }

        return parentSystemDeviceKey;
    }

    /**
     * Creates the shared controller on first use. Because the method is static and synchronized,
     * concurrent callers create at most one. On failure the error is logged and the field stays
     * null, so the next call tries again.
     */
    private static synchronized void verifyCredentialController() {
        // REVIEW: Too many catch clauses?
        if (ourNodeAccessController == null) {
            try {
                MxNodeAccessControllerFactory ourMxNodeAccessControllerFactory = new MxNodeAccessControllerFactory();
                ourNodeAccessController = ourMxNodeAccessControllerFactory.getNodeAccessController();
            } catch (MxProtocolException e) {
                ourDebug.error(" -- no ribcl credential defined in the nodesecurity.xml file --" + '\n' + e);
                ourDebug.exception(e);
            } catch (Exception e) {
                ourDebug.error(" -- exception --" + '\n' + e);
                ourDebug.exception(e);
            }
        }
    }
}
