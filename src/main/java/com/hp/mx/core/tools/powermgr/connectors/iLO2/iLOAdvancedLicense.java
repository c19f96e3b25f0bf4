/*
 * Gives LicenseManager one product's codes and presentation name, then answers licensed and
 * expired checks for a node by passing the node's device key to the inherited checks. One shared
 * instance is created lazily by getLicenseManager. The constructor is private, so that method is
 * the only way to obtain it.
 */
package com.hp.mx.core.tools.powermgr.connectors.iLO2;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.LicenseManager;
import com.hp.mx.portal.lm.lmBean;
import com.hp.mx.utilities.DebugSubsystem;

public class iLOAdvancedLicense extends LicenseManager {

  private static DebugSubsystem ourDebug = new DebugSubsystem ( iLOAdvancedLicense.class );
  private final String ILOADV_PRODUCT_CODE    = "1";
  private final String ILOADV_PRO_VER_CODE    = "1";
  private final String ILOADV_PRONAME_PRESENTATION = "Insight Power Manager";
  private final String ILOADV_PRO_VER_PRESENCODE = "1";
  private static iLOAdvancedLicense m_iLOLicManager;

  private iLOAdvancedLicense() {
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

  public static iLOAdvancedLicense getLicenseManager(){
    // The instance is built on the first call and the same one is returned on every later call.
    if(m_iLOLicManager == null){
        m_iLOLicManager = new iLOAdvancedLicense();
    }
    return m_iLOLicManager;
  }

}
