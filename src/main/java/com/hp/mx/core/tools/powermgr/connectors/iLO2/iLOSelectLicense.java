/*
 * Gives LicenseManager a second product's codes and presentation name. It answers licensed and
 * expired checks for a node by passing the node's device key to the inherited checks. This class
 * keeps its own lazily created single instance, separate from iLOAdvancedLicense, and it is
 * reachable only through getLicenseManager because the constructor is private.
 */
package com.hp.mx.core.tools.powermgr.connectors.iLO2;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.LicenseManager;
import com.hp.mx.portal.lm.lmBean;
import com.hp.mx.utilities.DebugSubsystem;

public class iLOSelectLicense extends LicenseManager {

  private static DebugSubsystem ourDebug = new DebugSubsystem ( iLOAdvancedLicense.class );
  private final String ILOADV_PRODUCT_CODE    = "29";
  private final String ILOADV_PRO_VER_CODE    = "1";
  private final String ILOADV_PRONAME_PRESENTATION = "HP iLO 2 Select Pack";
  private final String ILOADV_PRO_VER_PRESENCODE = "1";
  private static iLOSelectLicense m_iLOLicManager;

  private iLOSelectLicense() {
    super();
    m_lmBean = new lmBean();
    m_proCode = ILOADV_PRODUCT_CODE;
    m_proVerCode = ILOADV_PRO_VER_CODE;
    m_proPresName = ILOADV_PRONAME_PRESENTATION;
    m_proPresVerCode = ILOADV_PRO_VER_PRESENCODE;
  }

  public boolean isNodeiLOLicensed(MxNode proxy) {
    // proxy must be non-null; only its device key is passed on.
    return isNodeLicensed(proxy.getDeviceKey());
  }

  public boolean isNodeILOLicenseExpired(MxNode proxy) {
    return isNodeLicenseExpired(proxy.getDeviceKey());
  }

  public static iLOSelectLicense getLicenseManager(){
    // The instance is built on the first call and the same one is returned on every later call.
    if(m_iLOLicManager == null){
        m_iLOLicManager = new iLOSelectLicense();
    }
    return m_iLOLicManager;
  }

}
