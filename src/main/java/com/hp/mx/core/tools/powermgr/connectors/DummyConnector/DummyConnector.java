/*
 * Answers power-management queries for a node with fixed values and contacts no device. It reports
 * capabilities of 288 samples at 300 second spacing, a matching 24 hour synthetic history, and a
 * configuration with main power on and efficiency mode disabled. Setting a configuration is
 * refused with DummyConnectorException. Instances come from getConnector, which uses the node
 * constructor to store the node's key for GetSystem and GetSystemDeviceKey, so an instance built
 * with the no-argument constructor must not be asked for its system.
 */
package com.hp.mx.core.tools.powermgr.connectors.DummyConnector;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.powermgr.Identifier;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.HistorySample;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Connector for a node for which there is no real connector.
 */
public class DummyConnector implements Connector {
  
  // Debug information
  static private DebugSubsystem ourDebug = new DebugSubsystem(DummyConnector.class);

  // Private Data 
  private MxNodeKey parentSystemDeviceKey = null;
  
  /**
   * Connector Constructor
   */
  DummyConnector(MxNode node) {
    // The assert is only checked when assertions are enabled; otherwise a null node reaches
    // MxNodeKey unchecked.
    assert node != null;
    parentSystemDeviceKey = new MxNodeKey(node);
  }

  /**
   * Alternate Constructor
   */
  DummyConnector(){ }
  
  /* (non-Javadoc)
   * @see com.hp.mx.core.tools.powermgr.connectors.Connector#TestException()
   */
  public void TestException(int exceptionType) throws ConnectorException {  
  }
  
  /**
   * The two values describe the buffer GetHistory fills: 288 samples times 300 seconds is 86400
   * seconds, exactly 24 hours. The system argument is not read.
   */
  public Capabilities QueryCapabilities(MxNode system) 
  throws DummyConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
    ourDebug.enter("QueryCapabilities(MxNode system)");
    
    Capabilities capabilities = new Capabilities();
    capabilities.historyBufferSize = 288; 
    capabilities.historyBufferIntervalSeconds = 300;
    ourDebug.exit("QueryCapabilities(MxNode system)");
    return capabilities;
  }

  /**
   * Builds 288 samples from one Calendar that starts 24 hours back and moves forward 5 minutes per
   * sample. The first sample is at now minus 24 hours and the last at now minus 5 minutes, since
   * 287 steps of 5 minutes is 1435 minutes. Every sample carries the same readings and only the
   * timestamp differs. system must be non-null, because its device key is read on each pass.
   */
  public List GetHistory(MxNode system) 
  throws DummyConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
    ourDebug.enter("GetHistory(MxNode system)");
    
    // Fixed sample data: the last 24 hours at 5 minute intervals
    List<HistorySample> history = new ArrayList<HistorySample>();
    
    Calendar c = Calendar.getInstance();
    c.add(Calendar.HOUR,-24);
    for(int i = 0; i < 288; i++){
      HistorySample h = new HistorySample();
      h.setNodeID(system.getDeviceKey());
      // Cloned because c keeps moving; storing c itself would leave all 288 samples sharing one
      // Calendar that ends at the current time.
      h.setTimeStamp((Calendar)c.clone());
      h.setAmbientTemperature(27L);
      h.setAverageCPUCapacityLimit(100.0F);
      h.setAverageCPUCapacityUtilization(50.0F);
      h.setEfficiencyMode(SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED);
      h.setPeakPower(300L);
      h.setAveragePower(250L);
      history.add(h);
      c.add(Calendar.MINUTE, 5);
    }
    ourDebug.exit("GetHistory(MxNode system)");
    return history;
  }

  public void SetPowerConfiguration(MxNode system, SystemPowerConfiguration systemPowerConfiguration) 
  throws DummyConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
    // Always thrown; callers see only the fixed text of DummyConnectorException.getMessage, while
    // this text is kept in its rawMessage field.
    throw new DummyConnectorException("SetPowerConfiguration is not supported on this device");
  }

  public SystemPowerConfiguration GetPowerConfiguration(MxNode node) 
  throws ConnectorException, IOException, InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException {
    ourDebug.enter("GetPowerConfiguration(MxNode node)");
    // A new object is built on each call, so a caller changing it does not affect later results;
    // the node argument is not read.
    SystemPowerConfiguration systemPowerConfiguration = new SystemPowerConfiguration();
    
    systemPowerConfiguration.mainPowerEnabled.setValue(true);

    systemPowerConfiguration.efficiencyMode.setValue(SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED);
    
    ourDebug.exit("GetPowerConfiguration(MxNode node)");
    return systemPowerConfiguration;
  }

  /**
   * isProxy is not read; each call returns a new connector bound to the key of node.
   */
  static public Connector getConnector(MxNode node,Boolean isProxy){
    ourDebug.enter("getConnector(MxNode iLO)");
    
    ourDebug.exit("getConnector(MxNode iLO)");
    return new DummyConnector(node);
    
  }

  /**
   * Only logs entry and exit; none of the arguments are read or changed.
   */
  public static void identifyNode(Identifier identifier, MxNode deviceObject,
      DeviceIdentificationData stateObject) {
    ourDebug.enter("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
    
    ourDebug.exit("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
  }

  /* (non-Javadoc)
   * @see com.hp.mx.core.tools.powermgr.connectors.Connector#GetSystem()
   */
  public MxNode GetSystem() throws MxObjectPersistenceException, MxUndefinedNodeException {
    // Rebuilds the node from the stored key on each call.
    assert parentSystemDeviceKey != null;

    return parentSystemDeviceKey.toNode();
  }

  /* (non-Javadoc)
   * @see com.hp.mx.core.tools.powermgr.connectors.Connector#GetSystemDeviceKey()
   */
  public MxNodeKey GetSystemDeviceKey() throws MxObjectPersistenceException, MxUndefinedNodeException {
    assert parentSystemDeviceKey != null;
    return parentSystemDeviceKey;
  }
}
