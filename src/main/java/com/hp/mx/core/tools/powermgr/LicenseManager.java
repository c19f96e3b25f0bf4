package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.tools.powermgr.connectors.iLO2.ConnectoriLORIBCL;
import com.hp.mx.portal.lm.lmBean;
import com.hp.mx.utilities.DebugSubsystem;

//---------------------------------------------------------------------------------
/**
 * This class is extended to provide license checking abilities to Power Management products.
 *
 */
abstract public class LicenseManager {

	private static DebugSubsystem ourDebug= new DebugSubsystem(ConnectoriLORIBCL.class);	
	/**
	 * Static, so it is shared by every subclass. It serializes all isNodeLicensed calls across all
	 * license managers. isNodeLicenseExpired does not take it.
	 */
	private static Object lock = new Object();
	
	protected lmBean m_lmBean;
	
	//Just make places to store them

	protected 	String 	m_proCode;
	protected 	String 	m_proVerCode;
	protected 	String   m_proPresName;
	protected 	String 	m_proPresVerCode;

	/**
	 * These fixed arguments are passed unchanged to every lmIsLicensed call.
	 */
	private String m_sUseSeats = "0";
	private String m_sKeyDisp = "3";
	private String m_sLock = "0";
	private String m_sAcceptKeyType = "1";

	//----------------------------------------------------------------------------------
	
	/**
	 * Perform the generic licensing checking.
	 * @param deviceKey The key of the node the query functions need to be run on
	 * @return - whether or not the node is licensed for the appropriate license types
	 */
	@SuppressWarnings("unused")
	protected boolean isNodeLicensed(int deviceKey) {
		synchronized (lock) {
			ourDebug.enter(String.format("LicenseManager.isNodeLicensed(int deviceKey)"));
	
			boolean isLicensed = false;
			String[] lRet;
	
			try {
				// This can throw, use if/try/catch to exit safely
				MxNode devNode = MxNodeController.getDefaultControllerNoEx().getNodeByKey(deviceKey);
	
	
				// Only the first element of the result is used. A non-numeric value throws
				// NumberFormatException, which this method does not catch.
				lRet = m_lmBean.lmIsLicensed(devNode.getNameString(), devNode.getSerialNumber(), m_proCode, m_proVerCode, m_proPresName, m_proPresVerCode, m_sUseSeats, m_sKeyDisp, m_sLock, m_sAcceptKeyType);
	
				int retVal = Integer.parseInt(lRet[0]);

	            switch (retVal)
	            {
	
	            // codes 31..38 mean the node holds a usable license
	            case 31:
	            case 32:
	            case 33:
	            case 34:
	            case 35:
	            case 36:
	            case 37:
	            case 38:
	            	isLicensed = true;
	                break;
	
	            default: // License Lookup Failure (All others)
	            	isLicensed = false;
	            	//Check if it is a dependent license
	            	retVal = m_lmBean.lmUseDeployedKey(devNode.getNameString(), devNode.getSerialNumber(), m_proCode, m_proVerCode, m_proPresName, m_proPresVerCode, "1", m_sKeyDisp, "1", m_sAcceptKeyType);

	            	// This second lookup uses lmUseDeployedKey, passing "1" where m_sUseSeats and
	            	// m_sLock are normally passed. The same 31..38 range counts as licensed.
	            	switch (retVal)
	            	{
		            case 31:
		            case 32:
		            case 33:
		            case 34:
		            case 35:
		            case 36:
		            case 37:
		            case 38:

		            	isLicensed = true;
		                break;

		            default: // License Lookup Failure (All others)

		            	isLicensed = false;
		            	break;
	            	}
	            	break;
	            }
	       } catch (MxUndefinedNodeException e) {
		        // A node key that matches no node is reported as not licensed.
		        isLicensed = false;
		        ourDebug.exception(e);
	       }
			ourDebug.exit(String.format("LicenseManager.isNodeLicensed(int deviceKey)"));
			return isLicensed;
		}
	}

	/**
	 * Returns true only for result codes 42, 43, 44 and 48. Every other code returns false,
	 * including licensed nodes and failed lookups, so false does not mean the node is licensed.
	 */
	protected boolean isNodeLicenseExpired(int deviceKey) {
		boolean isExpired = false;
		String[] lRet;

		ourDebug.enter(String.format("LicenseManager.isNodeLicenseExpired(int deviceKey)"));


		try {
			// This can throw, use if/try/catch to exit safely
			MxNode devNode = MxNodeController.getDefaultControllerNoEx().getNodeByKey(deviceKey);


			lRet = m_lmBean.lmIsLicensed(devNode.getNameString(), devNode.getSerialNumber(), m_proCode, m_proVerCode, m_proPresName, m_proPresVerCode, m_sUseSeats, m_sKeyDisp, m_sLock, m_sAcceptKeyType);

			int retVal = Integer.parseInt(lRet[0]);

            switch (retVal)
            {

            // codes that mean the license has expired
            case 42:
            case 43:
            case 44:
            case 48:

            	isExpired = true;
                break;

            default: // License Lookup Failure (All others)
            	isExpired = false;
            	break;
            }
       } catch (MxUndefinedNodeException e) {
	        // A node key that matches no node is reported as not expired.
	        isExpired = false;
	        ourDebug.exception(e);
       }
		ourDebug.exit(String.format("LicenseManager.isNodeLicenseExpired(int deviceKey)"));
		return isExpired;
	}

}
