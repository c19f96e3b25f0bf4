/*
 * Supplies the Insight Power Manager product codes to the LicenseManager checks and answers
 * per-node license questions by passing the node's device key to them. A single shared instance
 * comes from getLicenseManager. On that instance, addIPMLicenseType registers the product with the
 * license bean and addIPMDefaultDemoLicenseKey adds a demo key.
 */
package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.portal.lm.lmBean;
import com.hp.mx.utilities.DebugSubsystem;

/**
 * A class used to assist with licensing IPM "Advanced" features.
 */
public class IPMLicense extends LicenseManager {
	private static DebugSubsystem ourDebug= new DebugSubsystem(IPMLicense.class);
	
	private final String IPMADV_PRODUCT_CODE = "31";
	private final String IPMADV_PRO_VER_CODE = "1";
	private final String IPMADV_PRONAME_PRESENTATION = "Insight Power Manager";
	private final String IPMADV_PRO_VER_PRESENCODE = "1";		
	
	private static IPMLicense m_IPMLicManager = null;
	
	/**
	 * The constructor is private, so getLicenseManager is the only way to get an instance; it
	 * fills the inherited fields that isNodeLicensed and isNodeLicenseExpired pass to the bean.
	 */
	private IPMLicense(){
		m_lmBean = new lmBean();
		m_proCode = IPMADV_PRODUCT_CODE;
		m_proVerCode = IPMADV_PRO_VER_CODE;
		m_proPresName = IPMADV_PRONAME_PRESENTATION;		
		m_proPresVerCode = IPMADV_PRO_VER_PRESENCODE;		
	}
	
	public boolean isNodeIPMLicensed(MxNode proxy){	
		return isNodeLicensed(proxy.getDeviceKey());
	}
	
	public boolean isNodeIPMLicenseExpired(MxNode proxy){
		return isNodeLicenseExpired(proxy.getDeviceKey());
		
	}
	
	/**
	 * The instance is created lazily on the first call, and later calls return that same object.
	 */
	public static IPMLicense getLicenseManager(){

		if(m_IPMLicManager == null){
			m_IPMLicManager = new IPMLicense();
		}

		return m_IPMLicManager;
	}

	//----------------------------------------------------------------------------------
	/**
	 * Register the IPM license type
	 *
	 */
	public void addIPMLicenseType(){
		// Registers using the product fields set in the constructor, so it works only on an
		// instance obtained from getLicenseManager.
		m_lmBean.lmRegisterProductA(m_proCode, m_proVerCode, m_proPresName, m_proPresVerCode, "3");
	}

	//----------------------------------------------------------------------------------
	/**
	 * Add a default demo key for IPM.
	 *
	 */
	public void addIPMDefaultDemoLicenseKey(){
		m_lmBean.lmAddKey(m_proCode, m_proVerCode, "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");
	}
}
