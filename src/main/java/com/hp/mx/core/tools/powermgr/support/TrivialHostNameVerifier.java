package com.hp.mx.core.tools.powermgr.support;

import com.sun.net.ssl.HostnameVerifier;

/**
 * Simple implementation of the host name verifier. This verifier bypasses host name
 * checking.
 */

public class TrivialHostNameVerifier implements HostnameVerifier {

    public boolean verify (String hostname, String certHostname) {
        return true;
    }

}
