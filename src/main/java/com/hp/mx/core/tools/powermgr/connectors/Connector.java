package com.hp.mx.core.tools.powermgr.connectors;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;

import java.io.IOException;
import java.util.List;

/**
 * Abstracts a mechanism by which PowerManagement might retrieve
 * data from, and update information on, a target system 
 */
public interface Connector {

    /**
     * used for testing 
     * @param type
     * @throws ConnectorException
     */
    public void TestException(int type) throws ConnectorException;
	
	/**
	 * create the abstract MxNode for the system based on firmwarename and
	 * vendor, etc.  this work is essential for firmware versions which don't
	 * support a 'get system devicekey' query
	 */
	public MxNode GetSystem() throws MxObjectPersistenceException,
	MxUndefinedNodeException;
	
	/**
	 * retrieve the MxDeviceKey of the remote system
	 * this may be (theoretically) a lower level that platform-generic MxDevice
	 * which could be restrictive of interoperability across platforms
	 */
	
	public MxNodeKey GetSystemDeviceKey() throws MxObjectPersistenceException, MxUndefinedNodeException;
	
	/**
	 * MxNode to be passed into the method
	 * return a Capabilities object for the node
	 */
	public Capabilities QueryCapabilities(MxNode node) throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException;
	
	/**
	 * GetHistory
	 * 
	 * GetHistory will return any information pertaining to the system's
	 * historical, absolute power usage.
	 * 
	 * @param node - Represents the node to communicate to.
	 * @return A list of HistoricPower objects.
	 */
	public List GetHistory(MxNode node) throws ConnectorException, IOException, InterruptedException, MxObjectPersistenceException, MxUndefinedNodeException;
	
	/**
     * The SetPowerConfiguration method is used call the 'real' (i.e. specific
     * to the connector implementation) method of setting the target system's
     * configuration.
     * 
     * @param node
     * @param configuration
     */
    public void SetPowerConfiguration(MxNode node,
        SystemPowerConfiguration configuration) throws ConnectorException,
        IOException, InterruptedException, MxObjectPersistenceException,
        MxUndefinedNodeException;
    
    /**
     * Retrieves the power configuration of the target system.
     * 
     * @param node
     * @throws ConnectorException
     */
    public SystemPowerConfiguration GetPowerConfiguration(MxNode node)
        throws ConnectorException, IOException, InterruptedException,
        MxObjectPersistenceException, MxUndefinedNodeException;
    
}
