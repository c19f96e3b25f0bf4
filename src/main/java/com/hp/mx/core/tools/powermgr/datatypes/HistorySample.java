/*
 * Persists timestamped power, temperature and CPU-utilization samples for managed nodes through
 * Hibernate, and reads, exports and prunes them. Serialize works out which samples in a new batch
 * are not yet stored. It uses an in-memory record of the newest time written for each node or,
 * when that is absent, a query of stored samples in the batch's time span, then inserts the rest
 * in one transaction. Unserialize queries by node device keys and an inclusive time range, and
 * GetCSV turns that result into a report. DeleteRecords and MaintainDB remove rows in batches of
 * 100 by node, by time, or for nodes the controller no longer knows. Serialize, Unserialize,
 * DeleteRecords and MaintainDB are synchronized on the class, so they run one at a time.
 */
package com.hp.mx.core.tools.powermgr.datatypes;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxIdentifiable;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.persistence.dataaccess.DataAccessException;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.persistence.dataaccess.PersistencePlugIn;
import com.hp.mx.core.persistence.databean.DataBean;
import com.hp.mx.core.tools.powermgr.Command;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.portal.ui.MxDateAndTime;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.expression.Expression;

public class HistorySample extends DataBean implements MxIdentifiable, PersistencePlugIn
{
    private static DebugSubsystem ourDebug = new DebugSubsystem(PowerManagementCore.class);
    
    /**
     * These lists are shared by every instance. getPrimaryKeys fills primaryKeys on first use,
     * while the alternate and foreign key lists stay empty here.
     */
    private static ArrayList primaryKeys = new ArrayList(5);
    private static ArrayList alternateKeys = new ArrayList(5);
    private static ArrayList foreignKeys = new ArrayList(5);

    // Persistence plug in methods
    
    private static int classID;
    /**
     * classID and classIndexID are static, so the instance setters change the value seen by every
     * HistorySample.
     */
    private static String classIndexID;

    public void setClassID(int id)
    {
        classID = id;
    }

    public void setClassIndexID(String id)
    {
        classIndexID = id;
    }

    public int getClassID()
    {
        return classID;
    }

    public String getClassIndexId()
    {
        return classIndexID;
    }

    public ArrayList getPrimaryKeys()
    {
        // Adds ID only once, so repeated calls return the same one-element list.
        if ( primaryKeys.isEmpty() )
        {
            primaryKeys.add("ID");
        }

        return primaryKeys;
    }

    public ArrayList getAlternateKeys()
    {
        return alternateKeys;
    }

    public ArrayList getForeignKeys()
    {
        return foreignKeys;
    }

    public String generatedKeyField()
    {
        return("ID");
    }

    public ArrayList getNotNullFields()
    {
        return null;
    }
    
    /**
     * This is the key column that generatedKeyField and getPrimaryKeys report as ID.
     */
    private Long id;
    
    public Long getId()
    {
        return id;
    }
    
    public void setId(Long newid)
    {
        id = newid;
    }

    // Constants 

    public static final long ONE_POINT_TWENTY_ONE_GIGAWATTS = 1210000000L;
    public static final long INVALID_EFFICIENCY_INDEX = 0xCDCDCDCD;

    // Data Items
    
    public Calendar timeStamp = Calendar.getInstance();
    public int nodeID;
    public long ambientTemperature = 0;
    public long averagePower = 0;
    public long peakPower = 0;
    public long powerCap = ONE_POINT_TWENTY_ONE_GIGAWATTS;
    
    /**
     * Each mode carries a numeric code. getEfficiencyMode and setEfficiencyMode convert between
     * the enum and that code for storage; for example, STATIC_HIGH is stored as 3.
     */
    public enum EfficiencyMode {
        UNKNOWN(-1),
        DISABLED(0),
        STATIC_LOW(1),
        DYNAMIC(2),
        STATIC_HIGH(3);
        
        private long value;
        
        EfficiencyMode(long value)
        {
            this.value = value;
        }
    }
    
    /**
     * Stays UNKNOWN (code -1) until set.
     */
    public EfficiencyMode efficiencyMode = EfficiencyMode.UNKNOWN;
    
    /**
     * Per-thread utilization and time spent in each Q-state. Unlike the scalar fields below,
     * threadInfo has no getter or setter.
     */
    public class ThreadDetails
    {
        public String id;
        public float percentUtilization;
        
        public class QState
        {
            public int q;
            public float percentInQState;
        }

        public List<QState> qstates = new ArrayList<QState>();
    }
    
    public List<ThreadDetails> threadInfo = new ArrayList<ThreadDetails>();
    public float averageCPUCapacityUtilization = 0;
    public float averageCPUCapacityLimit = 0;
    public float percentMaxPower = 0;

    // Static data items
    
    private static Map<MxNodeKey, Calendar> latestTime = new HashMap<MxNodeKey,Calendar>();
    
    // Static methods
    
    public static synchronized void Serialize(MxNode node, List samples) throws DataAccessException, HibernateException
    {
        // Filters samples against what is already stored for node and inserts the remainder; every
        // element must be a HistorySample.
        ourDebug.enter("Serialize(MxNode node, List samples)");

        if ( samples == null )
        {
            // No new samples; keep the existing value of "latest".
            return;
        }
        
        if ( samples.isEmpty() )
        {
            // No new samples; keep the existing value of "latest".
            return;
        }

        // rangeFrom is the oldest time among the new samples, adjusted later up for potential
        // overlaps with stored samples.
        
        Calendar rangeFrom = Calendar.getInstance();
        ourDebug.fine("rangeFrom = " + Command.formatCalendar(rangeFrom));

        // rangeThru is the newest time among the new samples

        Calendar rangeThru = Calendar.getInstance();
        // Stays at the current time when latestTime already has this node; only the first call for
        // a node narrows it to the newest sample. latestTime takes the newest sample written.
        ourDebug.fine("rangeThru = " + Command.formatCalendar(rangeThru));
        
        // A sample stamped exactly at rangeFrom is new only while rangeFrom is the oldest new sample;
        // once it comes from stored data, that sample is already stored.
        boolean rangeFromIsNew = true;

        // Without a known latest time for this node, derive the range from the samples and the stored sample set
        
        if ( !latestTime.containsKey(new MxNodeKey(node)) )
        {
            // First write for this node since latestTime was filled. rangeFrom becomes the oldest
            // sample earlier than now, or stays at now if none is earlier, and rangeThru becomes
            // the newest sample.
            ourDebug.fine("Finding time range of new samples");
            
            // Start from the epoch so any sample is later
            
            rangeThru.setTimeInMillis(0);
            ourDebug.fine("rangeThru = " + Command.formatCalendar(rangeThru));

            // Set reasonable end points from the samples to insert
            
            for ( Iterator it = samples.iterator(); it.hasNext(); )
            {
                HistorySample hs = (HistorySample)it.next();

                if ( hs.timeStamp.before(rangeFrom) )
                {
                    rangeFrom = hs.timeStamp;

                    ourDebug.fine("rangeFrom = " + Command.formatCalendar(rangeFrom));
                }
                
                if ( hs.timeStamp.after(rangeThru) )
                {
                    rangeThru = hs.timeStamp;

                    ourDebug.fine("rangeThru = " + Command.formatCalendar(rangeThru));
                }
            }
            
            // Fetch stored sample set for quick comparison.
            
            ourDebug.fine("New samples span this time range:  rangeFrom = " +
                Command.formatCalendar(rangeFrom) +
                "rangeThru = " +
                Command.formatCalendar(rangeThru));

            ourDebug.fine("Fetching stored samples in this time range:  rangeFrom = " +
                Command.formatCalendar(rangeFrom) +
                "rangeThru = " +
                Command.formatCalendar(rangeThru));
            
            List conflictingRange = null;
            
            try
            {
                // Both ends of the query are inclusive. The class lock is already held and is
                // reentrant, so this nested synchronized call does not block. Query failures are
                // swallowed and leave conflictingRange null, which is treated as no overlap.
                conflictingRange = HistorySample.Unserialize(node, rangeFrom, rangeThru);
            }
            catch ( HibernateException ex )
            {
            }
            catch ( DataAccessException ex )
            {
            }
            
            // Adjust rangeFrom up for overlaps with existing samples
            
            ourDebug.fine("Adjusting rangeFrom up for overlaps");

            if ( ( conflictingRange != null ) && ( !conflictingRange.isEmpty() ) )
            {
                // With stored rows in the span, rangeFrom ends on a timestamp that is already
                // stored, so the filter below must exclude samples equal to it.
                rangeFromIsNew = false;

                for ( Iterator overlapIterator = conflictingRange.iterator();
                    overlapIterator.hasNext();
                    )
                {
                    HistorySample hs = (HistorySample)overlapIterator.next();

                    // Moves rangeFrom to the newest stored sample in the range, so only new
                    // samples after that time are kept. Example: new samples at 10:00, 10:05 and
                    // 10:10, with one stored at 10:05, leave 10:10.
                    if ( hs.timeStamp.after(rangeFrom) )
                    {
                        rangeFrom = hs.timeStamp;
                        
                        ourDebug.fine("rangeFrom = " + Command.formatCalendar(rangeFrom));
                    }
                }
            }
        }
        else
        {
            // Use the latest stored timestamp for this node.
            
            rangeFrom = latestTime.get(new MxNodeKey(node));
            // latestTime holds a timestamp that was already written, so equality excludes it.
            // rangeThru stays at the current time, so samples stamped later than now are dropped.
            rangeFromIsNew = false;

            ourDebug.fine("rangeFrom = " + Command.formatCalendar(rangeFrom));
        }

        ourDebug.fine("Building reduced sample set in time range:  rangeFrom = " +
            Command.formatCalendar(rangeFrom) +
            "rangeThru = " +
            Command.formatCalendar(rangeThru));
        
        // Iterate through the new samples making a set for persistence

        List reducedSamples = new Vector();
        // Starts at rangeFrom; if no sample qualifies, the insert is skipped and latestTime is
        // left as it was.
        Calendar newestWritten = rangeFrom;
        
        for ( Iterator it = samples.iterator(); it.hasNext(); )
        {
            HistorySample hs = (HistorySample)it.next();

            // The upper bound is inclusive, so a sample stamped exactly at rangeThru is kept; the
            // lower bound is inclusive only for a new rangeFrom.
            if (
                ( rangeFromIsNew && hs.timeStamp.equals(rangeFrom) )
                ||
                ( hs.timeStamp.after(rangeFrom) )
                )
            {
                if (
                    ( hs.timeStamp.equals(rangeThru) )
                    ||
                    ( hs.timeStamp.before(rangeThru) )
                    )
                {
                    // Example with no latestTime and no stored rows: samples at 10:00 and 10:05
                    // give rangeFrom 10:00, kept by the equality test, and rangeThru 10:05, kept
                    // by the inclusive bound. Both are written and newestWritten becomes 10:05.
                    reducedSamples.add(hs);

                    if ( hs.timeStamp.after(newestWritten) )
                    {
                        newestWritten = hs.timeStamp;
                    }

                    ourDebug.fine("found a sample at time " + Command.formatCalendar(hs.timeStamp) + " to store");
                }
            }
        }
        
        // Write the reduced set to persistent storage
        
        ourDebug.fine("Writing reduced sample set");
        
        if ( !reducedSamples.isEmpty() )
        {
            DataOperations dop = new DataOperations();

            Set setClassesToAdd = new HashSet();

            setClassesToAdd.add(HistorySample.class);

            // Registers HistorySample with DataOperations only when it is not yet configured.
            if ( !dop.isConfiguredClass(HistorySample.class) )
            {
                dop.addClasses(setClassesToAdd);
            }
        
            try
            {
                dop.beginTransaction();

                // All kept samples go in one transaction. Either all are written, or on failure
                // none are and latestTime keeps its old value.
                dop.insert(reducedSamples);

                dop.commitTransaction();

                // Remember the time point at which the stored samples end for this node.
                
                latestTime.put(new MxNodeKey(node), newestWritten);
            }
            catch ( Exception ex )
            {
                // The exception is not rethrown, so the caller sees a normal return. Because
                // latestTime was not advanced, a later call with the same samples considers them
                // again.
                dop.rollbackTransaction();
            }
        }

        ourDebug.exit("Serialize(MxNode node, List samples)");
    }

    /**
     * Returns the stored samples whose nodeID is the device key of one of nodes and whose
     * timeStamp lies between oldestTime and newestTime, with both ends inclusive. The session is
     * released even when the query throws.
     */
    public static synchronized List<HistorySample> Unserialize(Collection nodes, Calendar oldestTime, Calendar newestTime)
        throws HibernateException, DataAccessException
    {
        ourDebug.enter("Unserialize(Collection nodes, Calendar oldestTime, Calendar newestTime)");
        
        DataOperations dop = new DataOperations();
            
        List<HistorySample> samples;

        try
        {
            Session session = dop.getSession();

            Criteria crit = session.createCriteria(HistorySample.class);

            // nodes must hold MxNode objects; repeated nodes collapse into one ID.
            crit.add(Expression.in("nodeID", getNodeIDsFromCollection(nodes)));

            crit.add(Expression.ge("timeStamp", oldestTime));
            crit.add(Expression.le("timeStamp", newestTime));

            samples = crit.list();
        }
        finally
        {
            dop.releaseSession();
        }
        
        ourDebug.exit("Unserialize(Collection nodes, Calendar oldestTime, Calendar newestTime)");
        
        return samples;
    }

    /**
     * Single-node form: wraps node in a one-element collection and delegates.
     */
    public static synchronized List<HistorySample> Unserialize(MxNode node, Calendar oldestTime, Calendar newestTime)
        throws HibernateException, DataAccessException
    {
        Collection theNode = new Vector();

        theNode.add(node);

        return Unserialize(theNode, oldestTime, newestTime);
    }
    
    /**
     * Returns null if the query or the controller lookup fails. Otherwise it returns a header line
     * followed by one line per sample whose node can still be found.
     */
    public static String GetCSV(Collection nodes, Calendar oldestTime, Calendar newestTime)
    {
        ourDebug.enter("GetCSV(Collection nodes, Calendar oldestTime, Calendar newestTime)");

        String csv = null;
        List<HistorySample> samples = null;
        
        try
        {
            samples = HistorySample.Unserialize(nodes, oldestTime, newestTime);
        }
        catch ( HibernateException e )
        {
            ourDebug.exception(e);
            return null;
        }
        catch ( DataAccessException e )
        {
            ourDebug.exception(e);
            return null;
        }
        
        MxNodeController controller;

        try
        {
            controller = MxNodeController.getDefaultController();
        }
        catch ( MxObjectPersistenceException e )
        {
            ourDebug.exception(e);
            return null;
        }
                
        // Every EfficiencyMode value has an entry here, so each row gets a label rather than null.
        EnumMap<EfficiencyMode,String> friendlyNameEfficiencyMode =
            new EnumMap<EfficiencyMode,String>(EfficiencyMode.class);
        
        friendlyNameEfficiencyMode.put(EfficiencyMode.DISABLED, "OS Control");
        friendlyNameEfficiencyMode.put(EfficiencyMode.DYNAMIC, "Dynamic");
        friendlyNameEfficiencyMode.put(EfficiencyMode.STATIC_HIGH, "Static High");
        friendlyNameEfficiencyMode.put(EfficiencyMode.STATIC_LOW, "Static Low");
        friendlyNameEfficiencyMode.put(EfficiencyMode.UNKNOWN, "Unknown");
        
        csv = "";
        
        csv += "Name,Model,Time,Ambient Temperature (C),Average Power (Watts),Peak Power (Watts)";
        csv += ",Power Regulator Mode,Average CPU Utilization,Average CPU Capacity Limit,Percent CPU Max Power\n";
            
        for ( Iterator<HistorySample> it = samples.iterator(); it.hasNext();  )
        {
            HistorySample sample = it.next();
            
            try
            {
                // This call throws before anything of the row is appended, so a missing node drops
                // the whole row and the loop moves on.
                MxNode node = controller.getNodeByKey(sample.nodeID);

                csv += node.getNetworkName();
                csv += ",";
                csv += node.getModel();
                csv += ",";
               
                MxDateAndTime simTime = new MxDateAndTime();
                
                simTime.setDate(sample.timeStamp.getTimeInMillis());
                
                String strTime = simTime.getDateAndTimeFormatString(3);
                        
                // A comma in the formatted time would split the field, so commas become spaces.
                strTime = strTime.replace(',',' ');
                
                csv += strTime;
                csv += ",";
                csv += sample.getAmbientTemperature();
                csv += ",";
                csv += sample.getAveragePower();
                csv += ",";
                csv += sample.getPeakPower();
                csv += ",";
                
                csv += friendlyNameEfficiencyMode.get(sample.efficiencyMode);
                csv += ",";
                csv += sample.getAverageCPUCapacityUtilization();
                // The percent sign is appended as text; for example, 42.5 is written as 42.5%.
                csv += "%,";
                csv += sample.getAverageCPUCapacityLimit();
                csv += "%,";
                csv += sample.getPercentMaxPower();
                csv += "%\n";
            }
            catch ( MxUndefinedNodeException e )
            {
                ourDebug.exception(e);
            }
        }

        ourDebug.exit("GetCSV(Collection nodes, Calendar oldestTime, Calendar newestTime)");

        return csv;
    }
    
    /**
     * Deletes in batches. Each pass reads up to 100 rows for the nodes and inclusive time range,
     * deletes them, and repeats with a fresh DataOperations until a query returns none. Exceptions
     * propagate after the session is released.
     */
    public static synchronized void DeleteRecords(Collection nodes, Calendar oldestTime, Calendar newestTime)
        throws DataAccessException, HibernateException
    {
        ourDebug.enter("DeleteRecords(Collection nodes, Calendar oldestTime, Calendar newestTime");
        
        boolean finished = false;
        
        while ( !finished )
        {        
            DataOperations dop = new DataOperations();

            try
            {
                Session session = dop.getSession();

                Criteria crit = session.createCriteria(HistorySample.class);

                crit.add(Expression.in("nodeID", getNodeIDsFromCollection(nodes)));
                crit.add(Expression.ge("timeStamp", oldestTime));
                crit.add(Expression.le("timeStamp", newestTime));
            
                // Example: 250 matching rows take passes of 100, 100 and 50, and then an empty
                // pass ends the loop.
                crit.setMaxResults(100);

                List<HistorySample> historyList = crit.list();
         
                if ( historyList.isEmpty() )
                {
                    finished = true;
                }
                else
                {
                    dop.delete(historyList);
                }
            }
            finally
            {
                dop.releaseSession();
            }
        }

        ourDebug.exit("DeleteRecords(Collection nodes, Calendar oldestTime, Calendar newestTime");
    }

    /**
     * Covers all rows of the nodes by spanning from the epoch to ten years after now.
     */
    public static synchronized void DeleteRecords(Collection nodes)
        throws DataAccessException, HibernateException
    {
        ourDebug.enter("DeleteRecords(Collection nodes");

        Calendar from = Calendar.getInstance();
        Calendar thru = Calendar.getInstance();
        
        from.setTimeInMillis(0);
        thru.add(Calendar.YEAR, 10);        

        DeleteRecords(nodes, from, thru);
        
        ourDebug.exit("DeleteRecords(Collection nodes");
    }

    /**
     * Same batching as the node form but across every node. It reuses one DataOperations and takes
     * and releases a session on each pass.
     */
    public static synchronized void DeleteRecords(Calendar oldestTime, Calendar newestTime)
        throws DataAccessException, HibernateException
    {
        ourDebug.enter("DeleteRecords(Calendar oldestTime, Calendar newestTime");
        
        DataOperations dop = new DataOperations();

        boolean finished = false;
        
        while ( !finished )
        {        
            try
            {
                Session session = dop.getSession();

                Criteria crit = session.createCriteria(HistorySample.class);

                crit.add(Expression.ge("timeStamp", oldestTime));
                crit.add(Expression.le("timeStamp", newestTime));
            
                crit.setMaxResults(100);

                List<HistorySample> historyList = crit.list();
         
                if ( historyList.isEmpty() )
                {
                    finished = true;
                }
                else
                {
                    dop.delete(historyList);
                }
            }
            finally
            {
                dop.releaseSession();
            }
        }
        
        ourDebug.exit("DeleteRecords(Calendar oldestTime, Calendar newestTime");
    }
    
    /**
     * Removes rows for nodes the controller no longer knows by scanning day by day back to
     * oldestTime, then removes every row older than oldestTime. A controller failure is rethrown
     * wrapped in DataAccessException.
     */
    public static synchronized void MaintainDB(Calendar oldestTime)
        throws DataAccessException, HibernateException
    {
        ourDebug.enter("MaintainDB(Calendar oldestTime)");
        
        MxNodeController controller = null;
        
        try
        {
            controller = MxNodeController.getDefaultController();
        }
        catch ( MxObjectPersistenceException e )
        {
            ourDebug.exception(e);
            throw new DataAccessException(e);
        }

        Calendar from = Calendar.getInstance();
        Calendar thru = Calendar.getInstance();
        
        // The first window is the last day up to now.
        from.add(Calendar.DAY_OF_YEAR, -1);
        
        Set<Integer> invalidNodeIDs = new TreeSet<Integer>();

        // Walk back one day at a time collecting IDs of nodes that no longer exist
        while ( thru.after(oldestTime) )
        {        
            DataOperations dop = new DataOperations();

            try
            {
                Session session = dop.getSession();

                Criteria crit = session.createCriteria(HistorySample.class);

                // Both ends are inclusive, so a row exactly on a day boundary is read in two
                // windows; the TreeSet keeps each ID once.
                crit.add(Expression.ge("timeStamp", from));
                crit.add(Expression.le("timeStamp", thru));

                List<HistorySample> samples = crit.list();
            
                for ( Iterator it = samples.iterator(); it.hasNext(); )
                {
                    HistorySample hs = (HistorySample)it.next();
                
                    assert ( hs != null );
                
                    try
                    {
                        MxNode node = controller.getNodeByKey(hs.nodeID);

                        // Either a null node or an MxUndefinedNodeException marks the ID as gone.
                        if ( node == null )
                        {
                            invalidNodeIDs.add(new Integer(hs.nodeID));
                        }
                    }
                    catch ( MxUndefinedNodeException ex )
                    {
                        invalidNodeIDs.add(new Integer(hs.nodeID));
                    }
                }
            }
            finally
            {
                dop.releaseSession();
            }
            
            // Both ends move back a day, and the loop runs while thru is after oldestTime.
            // Example: with oldestTime 2.5 days ago, windows end at now, one day back and two days
            // back; thru then reaches three days back and stops the loop, so the scan covers three
            // days.
            from.add(Calendar.DAY_OF_YEAR, -1);
            thru.add(Calendar.DAY_OF_YEAR, -1);
        }

        // Delete all records associated with those invalid nodes
        
        if ( !invalidNodeIDs.isEmpty() )
        {
            boolean finished = false;
            
            while ( !finished )
            {        
                DataOperations dop = new DataOperations();

                try
                {
                    Session session = dop.getSession();

                    Criteria crit = session.createCriteria(HistorySample.class);

                    // Matches on node ID alone, so rows of removed nodes are deleted whatever
                    // their age.
                    crit.add(Expression.in("nodeID", invalidNodeIDs));
                
                    crit.setMaxResults(100);

                    List<HistorySample> historyList = crit.list();
             
                    if ( historyList.isEmpty() )
                    {
                        finished = true;
                    }
                    else
                    {
                        dop.delete(historyList);
                    }
                }
                finally
                {
                    dop.releaseSession();
                }
            }
        }
        
        // Delete all records with time stamps prior to oldestTime specified
        
        Calendar expiredFrom = Calendar.getInstance();
        // Cloned so that moving it back does not change the caller's oldestTime.
        Calendar expiredThru = (Calendar)oldestTime.clone();
        
        expiredFrom.setTimeInMillis(0);
        // Stopping one millisecond before oldestTime makes the inclusive range end short of it, so
        // a row stamped exactly at oldestTime is kept.
        expiredThru.add(Calendar.MILLISECOND, -1);        

        DeleteRecords(expiredFrom, expiredThru);
        
        ourDebug.exit("MaintainDB(Calendar oldestTime)");
    }

    /**
     * Maps each MxNode to its device key, the value stored in nodeID, and the HashSet drops
     * duplicates. Every element must be an MxNode or the cast fails.
     */
    private static Collection getNodeIDsFromCollection(Collection nodes)
    {
        Set nodeIds = new HashSet();

        for ( Iterator it = nodes.iterator(); it.hasNext(); )
        {
            MxNode node = (MxNode)it.next();

            nodeIds.add(new Integer(node.getDeviceKey()));
        }

        return nodeIds;
    }
    
    // Methods provided for persistence
    
    public long getAmbientTemperature()
    {
        return ambientTemperature;
    }

    public void setAmbientTemperature(long ambientTemperature)
    {
        this.ambientTemperature = ambientTemperature;
    }

    public long getAveragePower()
    {
        return averagePower;
    }

    public void setAveragePower(long averagePower)
    {
        this.averagePower = averagePower;
    }

    /**
     * Returns the numeric code of the mode; for example, DYNAMIC gives 2.
     */
    public long getEfficiencyMode()
    {
        return efficiencyMode.value;
    }

    /**
     * Inverse of getEfficiencyMode. A code matching no mode fails the assertion when assertions
     * are enabled, and otherwise leaves the current mode unchanged.
     */
    public void setEfficiencyMode(long efficiencyMode)
    {
        if ( efficiencyMode == EfficiencyMode.DISABLED.value )
        {
            this.efficiencyMode = EfficiencyMode.DISABLED;
        }
        else if ( efficiencyMode == EfficiencyMode.DYNAMIC.value )
        {
            this.efficiencyMode = EfficiencyMode.DYNAMIC;
        }
        else if ( efficiencyMode == EfficiencyMode.STATIC_HIGH.value )
        {
            this.efficiencyMode = EfficiencyMode.STATIC_HIGH;
        }
        else if ( efficiencyMode == EfficiencyMode.STATIC_LOW.value )
        {
            this.efficiencyMode = EfficiencyMode.STATIC_LOW;
        }
        else if ( efficiencyMode == EfficiencyMode.UNKNOWN.value )
        {
            this.efficiencyMode = EfficiencyMode.UNKNOWN;
        }
        else
        {
            assert ( false );
        }
    }

    public int getNodeID()
    {
        return nodeID;
    }

    public void setNodeID(int nodeID)
    {
        this.nodeID = nodeID;
    }

    public long getPeakPower()
    {
        return peakPower;
    }

    public void setPeakPower(long peakPower)
    {
        this.peakPower = peakPower;
    }

    public long getPowerCap()
    {
        return powerCap;
    }

    public void setPowerCap(long powerCap)
    {
        this.powerCap = powerCap;
    }

    public Calendar getTimeStamp()
    {
        return this.timeStamp;
    }

    /**
     * Stores the given Calendar object itself, so later changes to it through the caller's
     * reference show up in this sample.
     */
    public void setTimeStamp(Calendar timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public void setAverageCPUCapacityLimit(float averageCPUCapacityLimit)
    {
        this.averageCPUCapacityLimit = averageCPUCapacityLimit;
    }

    public float getAverageCPUCapacityLimit()
    {
        return averageCPUCapacityLimit;
    }

    public void setAverageCPUCapacityUtilization(float averageCPUCapacityUtilization)
    {
        this.averageCPUCapacityUtilization = averageCPUCapacityUtilization;
    }

    public float getAverageCPUCapacityUtilization()
    {
        return averageCPUCapacityUtilization;
    }

    public void setPercentMaxPower(float percentMaxPower)
    {
        this.percentMaxPower = percentMaxPower;
    }

    public float getPercentMaxPower()
    {
        return percentMaxPower;
    }

}
