/*
 * Reports connector failures as a resource key plus an ordered list of parameters. The text is
 * produced only when getMessage looks the key up in PowerManagementCore.theResourceBean and
 * formats it. One constructor wraps a raw status and message with the request and response
 * elements under type RAW_PROXY_FAILURE. The other picks a key and parameters from a given failure
 * type and the iLO and system nodes. Both constructors log getMessage at severe level as their
 * last step, and createXMLAlertDetail emits the same key and parameters unformatted.
 */
package com.hp.mx.core.tools.powermgr.connectors.iLO2;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class iLORIBCLException extends ConnectorException {

  private static DebugSubsystem ourDebug = new DebugSubsystem ( iLORIBCLException.class );
  
  public int exType = 0;
  public String messageResource;
  /**
   * Filled in place by the constructors; field initialisers run before a constructor body, so the
   * list exists when they add to it.
   */
  public List messageParameters = new ArrayList();
  public Integer rawStatus = null;
  public String rawMessage = null;
  public Element rawResponseMsg = null;
  public Element rawRequestMsg = null;
  
  public iLORIBCLException(Integer rawStatus, String rawMessage,
                              Element rawRequest, Element rawResponse) {
    this.exType = RAW_PROXY_FAILURE;
    this.messageResource = "Error.iLO2.RawFailure";
    // Order matters: String.format in getMessage consumes the list in this order, status first and
    // message second.
    this.messageParameters.add(rawStatus);
    this.messageParameters.add(rawMessage);
    
    this.rawStatus = rawStatus;
    this.rawMessage = rawMessage;
    this.rawResponseMsg = rawResponse;
    this.rawRequestMsg = rawRequest; 
    // Logged last, after messageResource and messageParameters are set, since getMessage reads
    // both.
    ourDebug.severe(getMessage());
  }

  /**
   * The type picks the resource key and its parameters. Types 3, 5 and 6 use only system, so iLO
   * is not read for them. Types 4, 7, 8 and 9 add the iLO name first and then the system name. An
   * unlisted type trips the assert and leaves messageResource null.
   */
  public iLORIBCLException(int exType, MxNode iLO, MxNode system) {
    this.exType = exType;
    switch(exType) {
        case PROXY_LICENSING_FAILURE :
            this.messageResource = "Error.iLO2.LicenseFailure";
            this.messageParameters.add(iLO.getNameString());
            this.messageParameters.add(system.getNameString());
            break;
        case SYSTEM_LICENSING_FAILURE :
            this.messageResource = "Error.ServerNotLicensed";
            this.messageParameters.add(system.getNameString());
            break;
        case SYSTEM_LICENSE_EXPIRED_FAILURE :
            this.messageResource = "Error.ServerLicenseExpiredFailure";
            this.messageParameters.add(system.getNameString());
            break;
        case PROXY_LICENSE_EXPIRED_FAILURE :
            this.messageResource = "Error.iLO2.LicenseExpiredFailure";
            this.messageParameters.add(iLO.getNameString());
            this.messageParameters.add(system.getNameString());
            break;
        case NON_IPM_SYSTEM:
            this.messageResource = "Error.NonIPMSystem";
            this.messageParameters.add(system.getNameString());
            break;
        case PROXY_FW_VER_DEFICIENT:
            this.messageResource = "Error.iLO2.FirmwareRevFailure";
            this.messageParameters.add(iLO.getNameString());
            this.messageParameters.add(system.getNameString());
            break;
        case AUTHORIZATION_FAILURE:
            this.messageResource = "Error.iLO2.AuthorizationFailure";
            this.messageParameters.add(iLO.getNameString());
            this.messageParameters.add(system.getNameString());

            break;
        default:
            assert(false);
            break;
    }
    ourDebug.severe(getMessage());
  }
  
  public String getMessage() {
    // Without a resource bean the fixed text below is returned, and messageResource is not read.
    if(PowerManagementCore.theResourceBean != null){
        assert(PowerManagementCore.theResourceBean != null);
        assert( messageResource != null );
        assert( messageParameters != null );
        // Parameters go to String.format as varargs in list order. If the looked-up text has fewer
        // specifiers the extra parameters are ignored, and more specifiers than parameters throw
        // MissingFormatArgumentException.
        return String.format(PowerManagementCore.theResourceBean.get(messageResource),
                             messageParameters.toArray());
    }
    else{
        return "Error:  PowerManagementCore.theResourceBean is null (shouldn't happen)";
    }
  }
  
  /**
   * Routes to getMessage so both methods give the same text.
   */
  public String getLocalizedMessage() {
      return getMessage();
  }
  
  public int getType() {
      return exType;
  }

  /**
   * Holds the resource key and each raw parameter in order, not the formatted text. For example,
   * type 5 gives <detail><res>Error.ServerNotLicensed</res><prm>name</prm></detail>. Markup
   * characters in a parameter are escaped.
   */
  public String createXMLAlertDetail() {
    String xml = "<detail>";
    xml += String.format("<res>%s</res>",messageResource);
    for(int i=0; i<messageParameters.size(); i++) {
        xml += String.format("<prm>%s</prm>", escapeXml(String.valueOf(messageParameters.get(i))));
    }
    xml += "</detail>";
    return xml;
  }
}
