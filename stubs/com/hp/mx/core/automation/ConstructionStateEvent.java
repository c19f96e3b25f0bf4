/* Stand-in for the management server's construction event. */
package com.hp.mx.core.automation;

public class ConstructionStateEvent {
}
