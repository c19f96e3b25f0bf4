/* Stand-in for the management server's transaction: the in-memory stand-ins need no state. */
package com.hp.mx.core.daemon;

public class MxCoreTransaction {
}
