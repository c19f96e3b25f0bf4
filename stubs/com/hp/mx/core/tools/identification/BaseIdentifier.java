/* Stand-in for the management server's base of identification plug-ins. */
package com.hp.mx.core.tools.identification;

public class BaseIdentifier {
}
