/*
 * Carries a failure from a device exchange. It holds a caller-chosen type, which getType returns,
 * along with the raw status and message and the request and response XML elements. getMessage
 * combines status and message, so rawStatus must be non-null when it is called, because it is
 * unboxed there.
 */
package com.hp.mx.core.tools.powermgr.connectors.cClassOA;

import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;

import org.jdom.Element;

public class ConnectorOAException extends ConnectorException {

  public int exType = 0;
  public Integer rawStatus = null;
  public String rawMessage = null;
  public Element rawResponseMsg = null;
  public Element rawRequestMsg = null;

  public ConnectorOAException(int exType, Integer rawStatus, String rawMessage,
                                 Element rawRequest, Element rawResponse) {
    this.exType = exType;
    this.rawStatus = rawStatus;
    this.rawMessage = rawMessage;
    this.rawResponseMsg = rawResponse;
    this.rawRequestMsg = rawRequest;
  }

  @Override public String getMessage() {
    return "iLO RIBCL Error Response:  " + rawStatus.intValue() + " (" + rawMessage + ")";
  }

  @Override public int getType() {
    return exType;
  }

  @Override public String createXMLAlertDetail() {
    // TODO
    return "TODO";
  }
}
