package com.hp.mx.core.tools.powermgr.datatypes;

import java.util.HashMap;
import java.util.Map;

/********************************************************************************************
 * This class has descriptions of the various power configuration elements of a HP MX
 * system. It uses an inner class to manage the definedness of each attribute. Besides
 * the generic attribute class, boolean and long attribute types are defined here as
 * their own classes.
 * 
 * An additional method is provided to merge a new SystemPowerConfiguration bean into
 * this one.
 ********************************************************************************************
 */


public class SystemPowerConfiguration {
    
    
    /**
     * Table of configurations maintained internally.
     */
    
    public static Map <MxNodeKey, SystemPowerConfiguration> powerConfigurations = new HashMap<MxNodeKey, SystemPowerConfiguration>();
    

    /**
     * Generic attribute class
     */
    
    public class attribute <T> {
        
        /**
         * An attribute is valid when it knows about a value
         */
        
        private boolean valid = false;
        public boolean isValid () {
            return valid;
        }
        public void markNotValid () {
            valid = false;
        }
        
        /**
         * Manage the value
         */
        
        private T value;
        public T getValue () {
            assert (this.isValid());
            return value;
        }
        public void setValue (T newValue) {
            value = newValue;
            valid = true;
        }
        
        /**
         * Copy the value from another attribute object, if that one has a value
         * @param src - the source of information
         */
        
        public void Merge (attribute <T> src) {
            
            if (src.isValid())  {
                value = src.value;
                valid = true;
            }
        }
    }
    
    /**
     * Boolean Attribute.
     */
    
    public class booleanAttribute {
        
        /**
         * An attribute is valid when it knows about a value
         */
        
        private boolean valid = false;
        public boolean isValid () {
            return valid;
        }
        public void markNotValid () {
            valid = false;
        }
        
        /**
         * Manage the value
         */
        
        private boolean value;
        public boolean getValue () {
            assert (this.isValid());
            return value;
        }
        public void setValue (boolean newValue) {
            value = newValue;
            valid = true;
        }
        
        /**
         * Copy the value from another attribute object, if that one has a value
         * @param src - the source of information
         */
        
        public void Merge (booleanAttribute src) {
            
            if (src.isValid())  {
                value = src.value;
                valid = true;
            }
        }
    }
    
    /**
     * Long Attribute.
     */
    
    public class longAttribute {
        
        /**
         * An attribute is valid when it knows about a value
         */
        
        private boolean valid = false;
        public boolean isValid () {
            return valid;
        }
        public void markNotValid () {
            valid = false;
        }
        
        /**
         * Manage the value
         */
        
        private long value;
        public long getValue () {
            assert (this.isValid());
            return value;
        }
        public void setValue (long newValue) {
            value = newValue;
            valid = true;
        }
        
        /**
         * Copy the value from another attribute object, if that one has a value
         * @param src - the source of information
         */
        
        public void Merge (longAttribute src) {
            
            if (src.isValid())  {
                value = src.value;
                valid = true;
            }
        }
    }
    
    /**
     * Main Power on or off
     */
    
    public booleanAttribute mainPowerEnabled = new booleanAttribute();
    
    /**
     * Efficiency mode may be on, off or dynamic. If on, it may be
     * set to static high or low. To implement this constraint, we
     * create a sub class of longAttribute which checks the value.
     */

    static public long EFFICIENCY_MODE_DISABLED = 0;
    static public long EFFICIENCY_MODE_STATIC_LOW = 1;
    static public long EFFICIENCY_MODE_DYNAMIC = 2;
    static public long EFFICIENCY_MODE_STATIC_HIGH = 3;
    
    public class efficiencyModeEnumAttribute extends longAttribute {
        
        public void setValue (long newValue) {
            assert ( (newValue == EFFICIENCY_MODE_DISABLED) ||
                     (newValue == EFFICIENCY_MODE_STATIC_LOW) ||
                     (newValue == EFFICIENCY_MODE_STATIC_HIGH) ||
                     (newValue == EFFICIENCY_MODE_DYNAMIC));
            super.setValue(newValue); 
        }
    }
    
    public efficiencyModeEnumAttribute efficiencyMode = new efficiencyModeEnumAttribute();
    
    /**
     * Copy the value from another SystemPowerConfiguration.
     * @param src - the source of the information to be copied.
     */
    
    public void Merge (SystemPowerConfiguration src) {
        
        mainPowerEnabled.Merge (src.mainPowerEnabled);
        efficiencyMode.Merge (src.efficiencyMode);
        
    }
}
