package com.hp.mx.core.tools.powermgr.datatypes;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;

/**
 ********************************************************************************************
 * This class provides a simple replacement for the MxNode reference used in Data Access beans.
 * MxNode objects cannot be Hibernate persistent. Although they reference beans which are,
 * the MxNode objects are never cached in the session and are therefore going to show up
 * as transient in queries. This simple class gives a usable Bean class which remains
 * persistent.
 ********************************************************************************************
 */


public class MxNodeKey implements Comparable <MxNodeKey> {

    private int key;
    
    /**
     * Constructor from a MxNode reference
     */
    
    public MxNodeKey (MxNode node) {
        this.key = node.getDeviceKey();
    }
    
    /**
     * Set the key to the one from a new MxNode
     */
    
    public void set (MxNode node) {
        key = node.getDeviceKey();
    }
    
    public boolean is (MxNode node) {
        return (key == node.getDeviceKey());
    }
    
    /**
     * Get the MxNode reference from the key
     */
    
    public MxNode toNode () throws MxObjectPersistenceException, MxUndefinedNodeException {
        MxNodeController controller = MxNodeController.getDefaultController();
        return controller.getNodeByKey(key);
    }
    
    /**
     * Get the underlying device key value
     */
    
    public int toNodeKeyInt () {
        return key;
    }
    
    /**
     * Constructor from device key int
     */
    
    public MxNodeKey (int theKey) {
        key = theKey;
    }
    
    /**
     * Two keys are equal if they have the same device key 
     */
    
    public boolean equals (Object obj) {
        if (obj instanceof MxNodeKey) {
            return (key == ((MxNodeKey) obj).key);
        }
        else {
            return false;
        }
    }
    
    /**
     * Return hashCode as the int key value
     */
    
    public int hashCode () {
        return key;
    }
    
    /**
     * Comparison uses the comparison of the int values
     */
    
    public int compareTo (MxNodeKey anotherMxNodeKey) {
        
        int thisVal = key;
        int anotherVal = anotherMxNodeKey.key;
        return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
    }
}
