/*
 * Holds the power-management features a managed node reports, and keeps one such record per node
 * in a class-wide map keyed by MxNodeKey. A caller builds an instance, describes its CPU execution
 * threads and then their Q-states and efficiency modes, sets validAsOf, and registers it with
 * setCapabilities. Later readers fetch the record by key and call isStale to see whether it is
 * older than hoursFresh. Adding a Q-state without a limit clears the CPU-information flag of the
 * owning instance.
 */
package com.hp.mx.core.tools.powermgr.datatypes;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Capabilities
{
    /**
     * Freshness window in hours; isStale converts it to minutes, so 24 becomes 1440.
     */
    public static final int hoursFresh = 24;
    
    /**
     * Shared by all callers; a later setCapabilities for the same key replaces the earlier record.
     */
    private static Map<MxNodeKey, Capabilities> capabilities = new HashMap<MxNodeKey, Capabilities>(); 

    public static void setCapabilities(MxNodeKey nodeKey, Capabilities newCaps)
    {
        // isStale reads validAsOf, so a record must carry its timestamp before it is registered.
        assert ( newCaps.validAsOf != null );
        capabilities.put(nodeKey, newCaps);
    }

    public static Capabilities getCapabilities(MxNodeKey nodeKey)
    {
        return capabilities.get(nodeKey);
    }

    public static boolean hasCapabilities(MxNodeKey nodeKey)
    {
        // True only when a non-null record has been registered for the key.
        return ( capabilities.get(nodeKey) != null );
    }

    public Calendar validAsOf = null;
    /**
     * Both flags start true. Only a Q-state added without a limit clears the CPU flag, and only
     * flagNoTemperatureInformationReporting clears the temperature flag.
     */
    private boolean supportsCPUInfo = true;
    private boolean supportsTempInfo = true;
    public boolean hasPowerManager = false;
    public int historyBufferSize = 0;
    public int historyBufferIntervalSeconds = 0;

    // -- Sub Classes
    
    public class CPUExecutionThread
    {
        public int id;
        public int socket;
        public int core;
        public int thread;
        
        public class QState
        {
            public int qstate;
            public int pstatealias;
            public int limit;
            
            public QState(int xqstate, int xpstatealias, int xlimit)
            {
                qstate = xqstate;
                pstatealias = xpstatealias;
                limit = xlimit;
            }

            public static final int unknownCPUCapacityLimit = -1;
            
            /**
             * Used when no capacity limit is known. It stores unknownCPUCapacityLimit and, through
             * the enclosing Capabilities instance, turns off CPU information reporting for the
             * whole record.
             */
            public QState(int xqstate, int xpstatealias)
            {
                qstate = xqstate;
                pstatealias = xpstatealias;
                limit = unknownCPUCapacityLimit;
                
                supportsCPUInfo = false;
            }
        }
        
        /**
         * Keyed by Q-state number, so adding the same number again replaces the earlier entry.
         */
        public Map<Integer,QState> qStates = new HashMap<Integer,QState>();
        
        public CPUExecutionThread(int xid, int xsocket, int xcore, int xthread)
        {
            id = xid;
            socket = xsocket;
            core = xcore;
            thread = xthread;
        }
        
        public void AddQState(int qstate, int pstatealias, int limit)
        {
            qStates.put(new Integer(qstate), new QState(qstate, pstatealias, limit));
        }
        
        public void AddQState(int qstate, int pstatealias)
        {
            qStates.put(new Integer(qstate), new QState(qstate, pstatealias));
        }
    }
    
    public Map<Integer,CPUExecutionThread> executionThreads = new HashMap<Integer,CPUExecutionThread>();
    
    public class CPUEfficiencyMode
    {
        public String name;
        public String friendlyName;
        
        public CPUEfficiencyMode(String xname, String xfriendlyName)
        {
            name = xname;
            friendlyName = xfriendlyName;
        }
    }
    
    public Map<Integer,CPUEfficiencyMode> cpuEfficiencyModes = new HashMap<Integer,CPUEfficiencyMode>();

    // -- Methods
    
    public void DescribeThread(int id, int socket, int core, int thread)
    {
        executionThreads.put(new Integer(id), new CPUExecutionThread(id, socket, core, thread));
    }
    
    public void DescribeThreadQState(int id, int qstate, int pstatealias, int limit)
    {
        // The thread must already have been added by DescribeThread; otherwise t is null and the
        // call fails with a NullPointerException.
        CPUExecutionThread t = executionThreads.get(new Integer(id));
        t.AddQState(qstate, pstatealias, limit);
    }
    
    public void DescribeThreadQState(int id, int qstate, int pstatealias)
    {
        CPUExecutionThread t = executionThreads.get(new Integer(id));
        t.AddQState(qstate, pstatealias);
    }

    public void DescribeEfficiencyMode(int id, String name, String friendlyName)
    {
        cpuEfficiencyModes.put(new Integer(id), new CPUEfficiencyMode(name, friendlyName));
    }
    
    public boolean supportsCPUInformationReporting()
    {
        return supportsCPUInfo;
    }
    
    public boolean supportsTemperatureInformationReporting()
    {
        return supportsTempInfo;
    }
    
    public void flagNoTemperatureInformationReporting()
    {
        supportsTempInfo = false;
    }
    
    /**
     * Returns true once more than hoursFresh hours have passed since validAsOf; validAsOf must be
     * set first.
     */
    public boolean isStale()
    {
        Calendar currentTime = Calendar.getInstance();
        assert ( validAsOf != null );

        // Elapsed time in minutes
        float elapsed = currentTime.getTimeInMillis() - validAsOf.getTimeInMillis();
        elapsed /= 1000f;
        elapsed /= 60f;

        // Example: a validAsOf 25 hours ago gives 1500 minutes, which is over 1440, so the record
        // is stale; exactly 24 hours gives 1440 and still counts as fresh.
        if ( elapsed > ( 60 * hoursFresh ) )
        {
            return true;
        }
        
        return false;
    }
}
