/*
 * Signals a failed connector operation with fixed wording. getMessage and the XML alert detail
 * always give the same fixed text, the text passed to the constructor is kept only in rawMessage,
 * and getType always reports UNCATEGORIZED_FAILURE.
 */
package com.hp.mx.core.tools.powermgr.connectors.DummyConnector;

import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;

public class DummyConnectorException extends ConnectorException {
  
 public String rawMessage = null; 
  
 public DummyConnectorException(String rawMessage){
   this.rawMessage = rawMessage;
 }

  @Override
  public String getMessage() {
    return "Dummy connector exception";
  }

  @Override
  public int getType() {
    return UNCATEGORIZED_FAILURE;
  }

  @Override
  public String createXMLAlertDetail() {
    return "<detail>"+ 
                         "<msg>" +
                           this.getMessage() +
                         "</msg>" +
                      "</detail>";
  }

}
