/*
 * Defines the base for failures raised while talking to a managed system. It maps each numeric
 * failure code to a fixed user-facing message and turns a failure into an alert. Subclasses supply
 * the code through getType and their own XML detail through createXMLAlertDetail; getMessage and
 * createAlertFromException both switch on that code. LogEvent is the entry point: it calls
 * createAlertFromException, which looks up or registers the alert type with the default
 * AlertController and builds an active, minor alert for the node, then hands that alert to the
 * controller. renderXMLAlertDetail reads such detail XML back into a label-to-text map for
 * display.
 */
package com.hp.mx.core.tools.powermgr.connectors;

import com.hp.mx.core.alertmanager.AlertObject;
import com.hp.mx.core.alertmanager.AlertPersistenceException;
import com.hp.mx.core.alertmanager.AlertSeverity;
import com.hp.mx.core.alertmanager.AlertState;
import com.hp.mx.core.alertmanager.AlertTypeObject;
import com.hp.mx.core.alertmanager.DuplicateAlertTypeException;
import com.hp.mx.core.alertmanager.InvalidAlertTypeNameException;
import com.hp.mx.core.alertmanager.UndefinedAlertTypeException;
import com.hp.mx.core.controllers.AlertController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Failure codes are plain ints, so subclasses can add their own beyond this list; any code not
 * handled by the switches below yields a null message and no alert.
 */
public abstract class ConnectorException extends Exception {
	/**
	 * Codes shared with subclasses through getType; UNCATEGORIZED_FAILURE has no message or alert
	 * mapping here.
	 */
	public static final int UNCATEGORIZED_FAILURE		= 0;
	public static final int RAW_PROXY_FAILURE			= 1;
	public static final int NON_IPM_SYSTEM 				= 3;
	public static final int AUTHORIZATION_FAILURE 		= 4;
	public static final int SYSTEM_LICENSING_FAILURE 	= 5;
	public static final int SYSTEM_LICENSE_EXPIRED_FAILURE 	= 6;
	public static final int PROXY_LICENSING_FAILURE 		= 7;
	public static final int PROXY_LICENSE_EXPIRED_FAILURE 	= 8;
	public static final int PROXY_FW_VER_DEFICIENT		= 9;
	public static final int PROXY_ASSOCIATION_ERROR			= 10;
	
   	
	/**
	 * Alert type identifiers under which each failure kind is registered and looked up in the
	 * alert controller; each pairs with one short and one long description below.
	 */
	private final static String eventTypeIOFailure = "com.hp.mx.core.tools.powermgr.alert.iofailure";
	private final static String eventTypeAuthorizationFailure = "com.hp.mx.core.tools.powermgr.alert.authorizationfailure";
	private final static String eventTypeNonIPMSystem = "com.hp.mx.core.tools.powermgr.alert.nonipm";
	private final static String eventTypeProxyFWDeficient = "com.hp.mx.core.tools.powermgr.alert.oldproxyfw";
	private final static String eventTypeProxyLicExpired = "com.hp.mx.core.tools.powermgr.alert.proxylicenseexpired";

	private final static String eventTypeProxyLicFailure = "com.hp.mx.core.tools.powermgr.alert.proxylicensefailure";
	private final static String eventTypeRawProxyFailure = "com.hp.mx.core.tools.powermgr.alert.rawproxyfailure";
	private final static String eventTypeLicExpired = "com.hp.mx.core.tools.powermgr.alert.licenseexpired";
	private final static String eventTypeLicFailure = "com.hp.mx.core.tools.powermgr.alert.licensefailure";
	private final static String eventTypeProxyAssocFailure = "com.hp.mx.core.tools.powermgr.alert.proxyassocfailure";
	
	private static final String shortDescIOFailure 		= "Insight Power Manager could not connect to managed system.";
	private static final String shortDescAuthorizationFailure 		= "Insight Power Manager was unable to log in the managed system's iLO 2 due to incorrect or missing credentials.  Please ensure correct credentials are entered on the Insight Power Manager options page.";
	private static final String shortDescNonIPMSystem 		= "Managed system is not compatible with Insight Power Manager.";
	private static final String shortDescProxyFWDeficient   = "Insight Power Manager is unable to communicate with managed system because its iLO 2 firmware is not at least version 1.20.  Please ensure iLO 2 firmware revision is 1.20 or higher.";
	private static final String shortDescProxyLicExpired 		= "Unable to communicate with managed system because it's iLO Advanced or Select license has expired.  Please ensure the iLO 2 is licensed.";
	
	private static final String shortDescProxyLicFailure 		= "Unable to communicate with managed system because it does not have an iLO Advanced or Select license.  Please ensure the iLO 2 is licensed.";
	private static final String shortDescRawProxyFailure 		= "Insight Power Manager recieved an error message from iLO 2";
	private static final String shortDescLicExpired 		= "System's Insight Power Manager license has expired.";
	private static final String shortDescLicFailure 		= "System is not licensed for Insight Power Manager.";
	private static final String shortDescAssocFailure		= "Insight Power Manager could not communicate with this systems' management processor.  Please verify the system and its management processor are discovered and correctly associated.";
	              
	private static final String longDescIOFailure 		= "Insight Power Manager could not connect to managed system.";
	private static final String longDescAuthorizationFailure 		= "Insight Power Manager was unable to log in the managed system's iLO 2 due to incorrect or missing credentials.  Please ensure correct credentials are entered on the Insight Power Manager options page.";
	private static final String longDescNonIPMSystem 		= "Managed system is not compatible with Insight Power Manager.";
	private static final String longDescProxyFWDeficient   = "Insight Power Manager is unable to communicate with managed system because its iLO 2 firmware is not at least version 1.20.  Please ensure iLO 2 firmware revision is 1.20 or higher.";
	private static final String longDescProxyLicExpired 		= "Unable to communicate with managed system because it's iLO Advanced or Select license has expired.  Please ensure the iLO 2 is licensed.";
	
	private static final String longDescProxyLicFailure 		= "Unable to communicate with managed system because it does not have an iLO Advanced or Select license.  Please ensure the iLO 2 is licensed.";
	private static final String longDescRawProxyFailure 		= "Insight Power Manager recieved an error message from iLO 2";
	private static final String longDescLicExpired 		= "System's Insight Power Manager license has expired.";
	private static final String longDescLicFailure 		= "System is not licensed for Insight Power Manager.";
	private static final String longDescAssocFailure		= "Insight Power Manager could not communicate with this systems' management processor.  Please verify the system and its management processor are discovered and correctly associated.";

	/**
	 * Chooses text purely from getType and ignores any message passed to Exception; for example a
	 * subclass returning 4 gets the authorization text, while 0 or an unknown code returns null.
	 */
	public String getMessage() {
		switch (getType()) {
		case RAW_PROXY_FAILURE:
			return shortDescRawProxyFailure;
		case NON_IPM_SYSTEM:
			return shortDescNonIPMSystem;
		case AUTHORIZATION_FAILURE:
			return shortDescAuthorizationFailure;
		case SYSTEM_LICENSING_FAILURE:
			return shortDescLicFailure;
		case SYSTEM_LICENSE_EXPIRED_FAILURE:
			return shortDescLicExpired;
		case PROXY_LICENSING_FAILURE:
			return shortDescProxyLicFailure;
		case PROXY_LICENSE_EXPIRED_FAILURE:
			return shortDescProxyLicExpired;
		case PROXY_FW_VER_DEFICIENT:
			return shortDescProxyFWDeficient;
		case PROXY_ASSOCIATION_ERROR:
			return shortDescAssocFailure;
		}
		return null;
	}

	/**
	 * Delegates so callers of either method see the same text; no per-locale lookup is done.
	 */
	public String getLocalizedMessage() {
		return getMessage();
	}
	
	public abstract int getType();

	/**
	 * Must return XML whose root holds msg, res or prm children, in the form renderXMLAlertDetail
	 * reads.
	 */
	public abstract String createXMLAlertDetail();

	// escapes markup characters so text can be embedded in the alert detail XML
	protected static String escapeXml(String text) {
		// String.valueOf turns a null message into the text null instead of throwing. The
		// ampersand is replaced first so the entities added afterwards are not escaped again:
		// a<b&c becomes a&lt;b&amp;c, whereas replacing < first would give a&amp;lt;b&amp;c.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	

	  /**
	   * Returns a map from the resource-bean label labelDetail to display text; the map is empty
	   * when the XML fails to parse, since those exceptions are swallowed.
	   */
	  public static HashMap renderXMLAlertDetail(String xml) {
		    HashMap xmlValues = new HashMap();

		    //set up to parse the XML
		    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    try {
		      // Rejects documents that declare a DOCTYPE; a parser lacking this feature throws,
		      // which is ignored, leaving only the entity-expansion setting below in effect.
		      docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException pe) {}
		    docFactory.setExpandEntityReferences(false);
		    DocumentBuilder docBuilder = null;
		    Document doc = null;
		    ByteArrayInputStream xmlStream = null;
		    try {
		      xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		      docBuilder = docFactory.newDocumentBuilder();
		      doc = docBuilder.parse(xmlStream);

		      // Only direct children of the root element are read, so msg, res and prm must sit
		      // one level below it.
		      NodeList nl = doc.getChildNodes().item(0).getChildNodes();

		      //retrieve the message literal and message resource from
		      //the extended data
		      //parse each occurance of the <msg>, <res> or <prm> tag
		      String messageLiteral = null;
		      String messageResource = null;
		      List messageParameters = new ArrayList();
		      Element e = null;
		      // A repeated msg or res keeps the last one; prm values accumulate in document order
		      // to become format arguments.
		      for (int i = 0; i < nl.getLength(); i++) {
		        e = (Element)nl.item(i);
		        if (e.getNodeName().equals("msg"))
		          messageLiteral = e.getTextContent();
		        if (e.getNodeName().equals("res"))
		          messageResource = e.getTextContent();
		        if (e.getNodeName().equals("prm")) {
		          messageParameters.add(e.getTextContent());
		        }
		      }

		      // Both branches store under the same label key, so a resolved resource message
		      // replaces the literal when both are present.
		      if(messageLiteral != null)
		    	  xmlValues.put(PowerManagementCore.theResourceBean.get("labelDetail"), messageLiteral);
		      
		      //if the parms contain a resource key, then try to retrieve the resource
		      if ((messageResource != null) &&
		          (PowerManagementCore.theResourceBean != null)) {
		        assert (PowerManagementCore.theResourceBean != null);
		        assert (messageResource != null);
		        assert (messageParameters != null);
		        // The res text names a resource-bean entry used as a format pattern; for example
		        // res x with prm a then b formats the bean text for x with arguments a and b, so
		        // %s placeholders take them in order.
		        String msg = String.format(PowerManagementCore.theResourceBean.get(messageResource),
		                                   messageParameters.toArray());
		        xmlValues.put(PowerManagementCore.theResourceBean.get("labelDetail"), msg);
		      }
		    } catch (UnsupportedEncodingException ue) {} catch (ParserConfigurationException pe) {} catch (SAXException se) {} catch (IOException ie) {}
		    return xmlValues;
		  }
	
	  /**
	   * Builds the alert and stores it through the default controller; every storage failure is
	   * swallowed and a null alert stores nothing, so this never throws a checked exception back
	   * to the connector.
	   */
	  public static void LogEvent(MxNode target, Exception exception) {
		     	 
		     AlertObject alert = createAlertFromException(target, exception);
		    	    	 
		     if(alert != null) { 
		    	 
		    	 try {
					AlertController.getDefaultController().addAlert(alert);
				} catch (AlertPersistenceException e) {
				} catch (MxObjectPersistenceException e) {
				} catch (InvalidAlertTypeNameException e) {
				} catch (UndefinedAlertTypeException e) {
				}
		     }		     
		     
		 }
	  
	  
	/**
	 * Returns null when the failure code has no mapping, when the alert type cannot be found or
	 * registered, or on a persistence failure; otherwise the alert is active, of minor severity
	 * and bound to the target's device key.
	 */
	public static AlertObject createAlertFromException(MxNode target, Exception exception) {
		String alertTypeString = null;
        String shortDescr = null;
        String longDescr = null;
        
        
        // Any IOException, whatever its subtype or message, maps to the single connection-failure
        // alert type.
        if(exception instanceof IOException) {
    		alertTypeString = eventTypeIOFailure;
    		shortDescr = shortDescIOFailure;
    		longDescr = longDescIOFailure;
        } else if(exception instanceof ConnectorException)	{
        	ConnectorException cEx = (ConnectorException)exception;
        	switch(cEx.getType()) {
    		case ConnectorException.RAW_PROXY_FAILURE:
        		alertTypeString = eventTypeRawProxyFailure;
        		shortDescr = shortDescRawProxyFailure;
        		longDescr = longDescRawProxyFailure;
        		break;
    		case ConnectorException.NON_IPM_SYSTEM:
        		alertTypeString = eventTypeNonIPMSystem;
        		shortDescr = shortDescNonIPMSystem;
        		longDescr = longDescNonIPMSystem;   
        		break;
    		case ConnectorException.AUTHORIZATION_FAILURE:
        		alertTypeString = eventTypeAuthorizationFailure;
        		shortDescr = shortDescAuthorizationFailure;
        		longDescr = longDescAuthorizationFailure;
            	break;
    		case ConnectorException.SYSTEM_LICENSING_FAILURE:
        		alertTypeString = eventTypeLicFailure;
        		shortDescr = shortDescLicFailure;
        		longDescr = longDescLicFailure;
        		break;
    		case ConnectorException.SYSTEM_LICENSE_EXPIRED_FAILURE:
        		alertTypeString = eventTypeLicExpired;
        		shortDescr = shortDescLicExpired;
        		longDescr = longDescLicExpired;
        		break;
    		case ConnectorException.PROXY_LICENSING_FAILURE:
        		alertTypeString = eventTypeProxyLicFailure;
        		shortDescr = shortDescProxyLicFailure;
        		longDescr = longDescProxyLicFailure;
        		break;
    		case ConnectorException.PROXY_LICENSE_EXPIRED_FAILURE:
        		alertTypeString = eventTypeProxyLicExpired;
        		shortDescr = shortDescProxyLicExpired;
        		longDescr = longDescProxyLicExpired;
        		break;    	
    		case ConnectorException.PROXY_FW_VER_DEFICIENT:
        		alertTypeString = eventTypeProxyFWDeficient;
        		shortDescr = shortDescProxyFWDeficient;
        		longDescr = longDescProxyFWDeficient;
        		break;      		
    		case ConnectorException.PROXY_ASSOCIATION_ERROR:
        		alertTypeString = eventTypeProxyAssocFailure;
        		shortDescr = shortDescAssocFailure;
        		longDescr = longDescAssocFailure;
            	break;
            	// Codes without an alert type, such as UNCATEGORIZED_FAILURE or subclass-specific
            	// codes, produce no alert.
            	default:
            		return null;
        	}
        }
        
    	        
    	try {
        	AlertObject theAlert = null;            	
        	AlertTypeObject theAlertType = null;
        	 
        	try {
				// The type is looked up before use; only an undefined type triggers registration,
				// while persistence or name errors give up with null.
				theAlertType = AlertController.getDefaultController().getAlertType(alertTypeString);
			} catch (MxObjectPersistenceException e1) {
				theAlertType = null;
			} catch (InvalidAlertTypeNameException e1) {
				theAlertType = null;
			} catch (UndefinedAlertTypeException e) {
				   
			    // if we were not found, then attempt to add the alert type		                         
			     addAlertType(alertTypeString, shortDescr, longDescr);	
			     
			     try {
					// A persistence failure here is not caught locally and falls through to the
					// outer handler, which returns null.
					theAlertType = AlertController.getDefaultController().getAlertType(alertTypeString);
				} catch (UndefinedAlertTypeException e1) {
					theAlertType = null;
				} catch (InvalidAlertTypeNameException e1) {
					theAlertType = null;
				}                       
			}
			
			if( theAlertType == null) 
				return null;	 
			
			theAlert = new AlertObject();
			theAlert.setType(theAlertType.getKey());
			theAlert.setAlertTypeObj(theAlertType);
			theAlert.setState(AlertState.ACTIVE.getEventStateId());
			theAlert.setSeverity(AlertSeverity.MINOR);
			theAlert.setDeviceKey(target.getDeviceKey());
			// Connector failures supply their own detail XML; other exceptions get their message
			// escaped and wrapped in detail and msg so renderXMLAlertDetail can read it back.
			if(exception instanceof ConnectorException) {
				theAlert.setExtendedDataXML(((ConnectorException)exception).createXMLAlertDetail());
			} else {
				theAlert.setExtendedDataXML("<detail><msg>" + escapeXml(exception.getMessage()) + "</msg></detail>");
			}
			
			return theAlert;

        } catch ( MxObjectPersistenceException e ) { 
        	return null;
        }	    	
	}
	
	/**
	 * Registers an English alert type with the display handler class and category text from the
	 * resource bean. DuplicateAlertTypeException is ignored, so when the type was registered
	 * earlier the caller's re-lookup finds the existing one; other failures are also dropped
	 * silently.
	 */
	private static void addAlertType(String alertTypeString, String shortDescr, String longDescr) {
		
		AlertTypeObject	alertType = new AlertTypeObject();
		alertType.setLocale(Locale.ENGLISH);
		alertType.setHandlerClassName("com.hp.mx.core.tools.powermgr.alert.AlertDisplayHandler");
		alertType.setAlertCategory(PowerManagementCore.theResourceBean.get("Error.Event.AlertCategory"));
		alertType.setAlertCategoryForUI(PowerManagementCore.theResourceBean.get("Error.Event.AlertCategory"));
												
		try {
			
			alertType.setTypeIdStr(alertTypeString);							
			alertType.setLongDescription(longDescr); 
			alertType.setShortDescription(shortDescr);			
			
			alertType.setFormattingString("None");
			try {						
				AlertController.getDefaultController().addAlertType(alertType);
			} catch (MxObjectPersistenceException e) {
			} catch (DuplicateAlertTypeException e) {
			} catch (ClassNotFoundException e) { 
			}
		} catch (InvalidAlertTypeNameException e) {
		}
	}
}
