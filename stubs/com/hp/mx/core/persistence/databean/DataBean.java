/* Stand-in for the management server's base of persistent beans. */
package com.hp.mx.core.persistence.databean;

public class DataBean {
}
