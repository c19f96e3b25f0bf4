package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.automation.ManagementAutomatableAdapter;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.connectors.GenericConnectorException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.portal.res.MxResourceBean;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxPathProperty;
import com.hp.mx.utilities.xml.MxXMLFilenameFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * <P>
 * Core of the power management tool.
 * PowerManagementCore polls each mxnode and runs the required commands.
 * 
 *
 * @see com.hp.mx.core.automation.ManagementAutomatableAdapter
 */
@SuppressWarnings("unchecked")
public class PowerManagementCore extends ManagementAutomatableAdapter {

	private static DebugSubsystem ourDebug = new DebugSubsystem(PowerManagementCore.class);
	/**
	 * Null until the first call to determineOutputState.
	 */
	public static MxResourceBean theResourceBean;

	private final static Boolean asapScheduling = false;	//when true, initial scheduling uses no delay instead of a random one
	/**
	 * 6 * 60 = 360 minutes, the upper bound of the random spread for first capabilities and power
	 * configuration queries.
	 */
	private final static int maxGetCapabilitiesDelayMinutes = 6 * 60;
	
	private static Object blockOnMe = new Object();		//sync Object used to prevent overlapping runs of determineOutputState
	
	private boolean firstTime = true;
	public static List<Class> connectorClasses = new ArrayList<Class>();
	public static final String IPM_CONNECTOR_DIR = "IPM/Connectors";
	
	private static Map<MxNodeKey,CommandMap> periodicCommands = new HashMap<MxNodeKey,CommandMap>();
		
	private static Calendar maintainanceTime = Calendar.getInstance();

	public static void setPeriodicCommand(MxNode system, Command cmd) {
		double now = Calendar.getInstance().getTimeInMillis();
		double then = cmd.executionTime.getTimeInMillis();
		double intervalHours = (then - now)/3600000;
		// A command with no recurrence repeats at the gap between now and its first run, rounded to
		// whole minutes.
		if (cmd.recurrence == null)
			cmd.setRecurrence(0, (int)Math.round(intervalHours * 60), 0);
		
		String s = String.format("SCHEDULING command %s on node %s to run %f hour(s) from now (time = %s) and recur every %d hours", 
				Command.formatVerb(cmd.verb), 
				system.getNameString(),  
				intervalHours,
				Command.formatCalendar(cmd.executionTime),
				cmd.getRecurrenceSeconds() / 60 / 60);
		ourDebug.fine(s);
		
		// scheduledTime is the reference scheduleFollowup uses to measure how long a capabilities
		// query waited before finishing.
		cmd.scheduledTime = Calendar.getInstance();
			
		MxNodeKey nodeKey = new MxNodeKey(system);
		CommandMap commandMap = periodicCommands.get(nodeKey);
		if (commandMap == null)
			commandMap = new CommandMap();
		commandMap.set(cmd);
		periodicCommands.put(nodeKey,commandMap);
	}
	
	/**
	 * Returns null when the node has no map or no command for the verb.
	 */
	public static Command getPeriodicCommand(MxNode system, int verb) {
		CommandMap cm = periodicCommands.get(new MxNodeKey(system));
		if (cm != null)
			return cm.get(verb);
		return null;
	}
	
	/**
	 * Empties the node's map but keeps it, so determineOutputState sees an empty map and schedules
	 * a new capabilities query.
	 */
	public static void clearPeriodicCommands(MxNode node) {
		MxNodeKey nk = new MxNodeKey(node);
		if (periodicCommands.get(nk) != null)
			periodicCommands.get(nk).clear();
	}

	/**
	 * Constructor
	 */
    public PowerManagementCore() {
     }
    /**
	 * Method ComponentName
	 * The function returns the 'name' of the component.
	 *
	 * @return name
	 */
	public String ComponentName() {
		return "PowerManagementCore";
	}

	/**
	 * Method destroy
	 *
	 */
	public void destroy() {
	}

	/**
	 * Method Start
	 */
    @Override
	public void start() {

		super.start();
	}

	/**
	 * Method Stop
	 */
    @Override
	public void stop() {

		super.stop();
	}
    
    /**
     * Returns the connector from the first class in {@link #connectorClasses} whose static
     * getConnector method reports a match for the given MxNode, or null if none matches.
     */
	public static Connector findValidConnector(MxNode node, Boolean isProxy) throws GenericConnectorException
	{
		ourDebug.enter("findValidConnector(MxNode node, Boolean isProxy)");
		try {
		Connector connector = null;
		// An empty list is an error, distinct from finding no match (null). determineOutputState
		// logs it per node, while runNow and testNodesForReadiness pass it to the caller.
		if (connectorClasses.size() == 0) {
			ourDebug.severe("findValidConnector cannot function because no valid connectors are loaded");
			throw new GenericConnectorException(GenericConnectorException.NO_CONNECTORS_LOADED);
		}
		// Classes are tried in load order, which follows the order in which listFiles returned the
		// plug-in files. The first match wins. Reflection failures on one class are logged and the
		// next class is tried.
		Iterator it = connectorClasses.iterator();
		while (it.hasNext())
		{
			Class connectorClass = (Class) it.next();
			try {
				Class[] paramType = {MxNode.class, Boolean.class};
				// getDeclaredMethod sees only methods declared by the class itself, not inherited
				// ones. Invoking with a null target requires getConnector to be static.
				Method getConnectorMethod = connectorClass.getDeclaredMethod("getConnector", paramType);
				if (getConnectorMethod != null)
				{
					try {
						Object[] args = new Object[2];
						args[0] = node;
						args[1] = isProxy;
						//call the connector class's static getConnector method, which returns an instance
						//of the class if it is a valid connector for the node, or null otherwise
						try
						{
							ourDebug.fine(String.format("Trying connector %s for node %s", connectorClass.toString(), node.getNameString()));
							connector = (Connector)getConnectorMethod.invoke(null, args);
							if (connector != null) {
								ourDebug.fine(String.format("Found connector %s for node %s", connectorClass.toString(), node.getNameString()));
								//stop on 1st match
								return connector;
							}
						}
						catch (IllegalArgumentException e) { ourDebug.exception(e); }
						catch (IllegalAccessException e) { ourDebug.exception(e); }
						catch (InvocationTargetException e) { ourDebug.exception(e); }
					}
					catch (SecurityException e) { ourDebug.exception(e); }
				}
			} catch (NoSuchMethodException e) { ourDebug.exception(e); }
		}
		ourDebug.fine("findValidConnector returning null");
		return connector;
		} catch (GenericConnectorException e) {
			ourDebug.severe("findValidConnector got to catch GenericConnectorException!");
			ourDebug.exception(e);
			throw e;
		} finally {
		ourDebug.exit("findValidConnector(MxNode node, Boolean isProxy)");
		}
	}
	
	/**
	 * Polls all nodes, runs the periodic commands that are due for each node with a valid
	 * connector, and runs maintenance when it is due.
	 * On the first call, loads resources, connector plug-ins and license settings.
	 *
	 * @param comingFromPath Flag that indicates if the method call came from the path isn't used.
	 * @return always true
	 */
	
	public synchronized boolean determineOutputState( boolean comingFromPath )
	{
		ourDebug.enter("determineOutputState");
		
		//this lock prevents overlapping polls
		synchronized (blockOnMe) { 

			if (firstTime)
			{
				ourDebug.fine("Begin 1st-time (since HP SIM started) init of IPM");
				
				theResourceBean = new MxResourceBean();
				theResourceBean.init(Locale.getDefault(), "com.hp.mx.portal.tools.powermgr.res.PowerMgrResources");
							
				loadPlugInConnectors();	
				
				IPMLicense license = IPMLicense.getLicenseManager();
				license.addIPMLicenseType();
				license.addIPMDefaultDemoLicenseKey();	
				firstTime = false;
				
				ourDebug.fine("End 1st-time (since HP SIM started) init of IPM");
			}
					
			//verify we're turned "on" - anything but "enabled" is "disabled"
			if (!GlobalSettings.getProperty("PwrMgrEnableState", "disabled").equalsIgnoreCase("enabled")) {
				// The first-time init above has already run even when the feature is disabled.
				ourDebug.fine("Exiting determineOutputState because feature disabled");
				return true;
			}
			
			try {
				//start a pool of threads.
				ExecutorService threadPool = Executors.newFixedThreadPool(10);
				assert(threadPool != null);
				
				Calendar executeNow = Calendar.getInstance();
				// A command runs on this poll if it falls due before now plus intervalMinutes, so
				// a poll at 10:00 runs everything due before 10:15.
				executeNow.add(Calendar.MINUTE, PowerManagementCore.intervalMinutes);
								
				List<Future<?>> runnableCommandSetResults = new ArrayList<Future<?>>();
				List<MxNode> nodes = MxNodeController.getDefaultController().getNodes();
				Iterator it = nodes.iterator();
				while (it.hasNext()) {
					MxNode node = (MxNode) it.next();
					if (node == null)
						continue;
					Connector connector = null;
					try {
						connector = findValidConnector(node, true);
					} catch (GenericConnectorException e) {
						ourDebug.exception(e);
					}
					if (connector != null) {
						MxNode system = null;
						try {
							system = connector.GetSystem();
						} catch (MxUndefinedNodeException e) {
							// ignore the system and continue
							ourDebug.exception(e);
							continue;
						}
						assert(system != null);
						MxNodeKey systemKey = new MxNodeKey(system);
						RunnableCommandSet runnableCommandSet = new RunnableCommandSet(connector);
						
						CommandMap recurrentCommands = periodicCommands.get(systemKey);
						
						//handle the case where there are no periodic commands defined for this system
						if (recurrentCommands== null || recurrentCommands.isEmpty()) {
							//resetScheduling() schedules the initial capabilities query
							resetScheduling(system, maxGetCapabilitiesDelayMinutes);
							recurrentCommands = periodicCommands.get(systemKey);
						}
						
						//there may still be nothing scheduled for this system
						if (recurrentCommands != null && !recurrentCommands.isEmpty()) {
							//determine if anything on the recurring command list is expired and add to the runnable list
							Set<Integer> keyset = recurrentCommands.keySet();
							Iterator<Integer> itkeys = keyset.iterator();
							while (itkeys.hasNext()) {
								Integer verbkey = itkeys.next();
								Command powerCommand = recurrentCommands.get(verbkey);
								if (powerCommand != null) {
									if (powerCommand.executionTime.before(executeNow))
										runnableCommandSet.add(powerCommand);
								}
							}
						}
						if (!runnableCommandSet.isEmpty()) {
							Future<?> result = threadPool.submit(runnableCommandSet);
							runnableCommandSetResults.add(result);
						}
					}
				}
				// maintainanceTime starts at class load time, so the first enabled poll submits
				// maintenance. Each run advances it one week from its previous value, so after a
				// long pause it is submitted on successive polls until it passes executeNow.
				if (maintainanceTime.before(executeNow)) {
					ourDebug.fine("Executing Maintainance");
					Command c = new Command(Command.MAINTAINANCE);
					threadPool.submit(c);
					//next maintenance one week later
					maintainanceTime.add(Calendar.WEEK_OF_YEAR, 1);
					// This only marks submission. The command runs in the pool and finishes during
					// awaitTermination or later.
					ourDebug.fine("Finished Maintainance");
				}
				
				//wait for all jobs to finish
				threadPool.shutdown();	
				// This waits at most intervalMinutes*60 = 900 seconds. Commands still running
				// after that keep running in this pool after the lock is released.
				threadPool.awaitTermination(PowerManagementCore.intervalMinutes*60, TimeUnit.SECONDS);
				
			} catch(MxObjectPersistenceException ex ){
				ourDebug.exception(ex);
			} catch (InterruptedException e) {
				ourDebug.exception(e);					
			}
		}
		ourDebug.exit("determineOutputState");
		return true;
	} //determineOutputState

	/**
	 * Each target with a connector gets its own list, preceded by a capabilities query when none
	 * is cached or it is stale. Targets with no connector are reported through
	 * GenericConnectorException after the other lists finish. Targets whose system or capabilities
	 * lookup fails are skipped without an error.
	 */
	public static void runNow(Collection<MxNode> targets, Collection<Integer> cmdverbs, Object param1, boolean waitForCompletion, long secTimeout) 
		throws GenericConnectorException, InterruptedException, ExecutionException, IOException, ConnectorException, InvalidCommandException 
	{
		ourDebug.enter("runNow(Collection<MxNode> targets, Collection<Integer> cmdverb, Object param1, boolean waitForCompletion, long secTimeout)");
		assert(targets != null);
		try {
			//start a pool of threads.
			ExecutorService localThreadPool = Executors.newCachedThreadPool();

			Vector<Future<RunnableCommandList>> submittedCommandLists = new Vector<Future<RunnableCommandList>>();
			
			Iterator<MxNode> itNodes = targets.iterator();
			List<GenericConnectorException> genericConnectorExceptions = new ArrayList<GenericConnectorException>();
			while (itNodes.hasNext()) {
				MxNode target = itNodes.next();
				assert(target != null);
				ourDebug.fine(String.format("runNow attempting to find valid connector for %s", target.getNameString()));
				Connector connector = findValidConnector(target, false);
				if (connector == null) {
					ourDebug.severe(String.format("runNow failed to find valid connector for %s", target.getNameString()));
					genericConnectorExceptions.add(new GenericConnectorException(ConnectorException.PROXY_ASSOCIATION_ERROR,target));
				} else {
					ourDebug.fine(String.format("runNow found valid connector for %s", target.getNameString()));
					try {
						RunnableCommandList commandList = new RunnableCommandList(connector);
						Capabilities caps = Capabilities.getCapabilities(connector.GetSystemDeviceKey());
						if ((caps == null) || caps.isStale()) {
							Command updatedCaps = new Command(Command.GET_CAPABILITIES);
							updatedCaps.continueOtherCommandsOnFailure = false;	//the other commands depend on fresh capabilities
							commandList.add(updatedCaps);
						}
						Iterator<Integer> itCmds = cmdverbs.iterator();
						while (itCmds.hasNext()) {
							Integer cmdInteger = itCmds.next();
							assert(cmdInteger != null);
							int cmdverb = cmdInteger.intValue();
							commandList.addCommand(cmdverb, param1);
						}
						// The list is also the future's result, so its result field can be read
						// after get().
						submittedCommandLists.add(localThreadPool.submit(commandList, commandList));
					} catch (MxUndefinedNodeException e) {
						ourDebug.exception(e);
					} catch (MxObjectPersistenceException e) {
						ourDebug.exception(e);
					}
				}
			}
			
			if (waitForCompletion) {
				try {
					//complete all pending jobs and shutdown
					localThreadPool.shutdown();
					// On timeout awaitTermination just returns, and the results loop below still
					// waits.
					localThreadPool.awaitTermination(secTimeout, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					ourDebug.exception(e);
				}
			}
			Iterator it = submittedCommandLists.iterator();
			while (it.hasNext()) {
				Future<RunnableCommandList> frcl = (Future<RunnableCommandList>)it.next();
				// get() blocks until each list has finished, so this loop waits for every
				// submitted list even when waitForCompletion is false or secTimeout has passed.
				// Only the first stored error, in submission order, is rethrown and later ones are
				// dropped.
				RunnableCommandList rcl = frcl.get();
				if (rcl.result != null) {
					if (rcl.result instanceof IOException) {
						throw((IOException)rcl.result);
					} else if (rcl.result instanceof ConnectorException) {
						throw((ConnectorException)rcl.result);
					} else if (rcl.result instanceof InvalidCommandException) {
						throw((InvalidCommandException)rcl.result);
					}
				}	
			}
			
			if (!genericConnectorExceptions.isEmpty()) {
				Iterator<GenericConnectorException> it2 = genericConnectorExceptions.iterator();
				while (it2.hasNext()) {
					GenericConnectorException gce = it2.next();
					ConnectorException.LogEvent(gce.getTarget(), gce);
				}
				// Every missing connector is logged as an event, but only the first is thrown.
				throw(genericConnectorExceptions.get(0));
			}

		} catch (GenericConnectorException e) {
			ourDebug.exception(e);
			throw e;
		} catch (InterruptedException e) {
			ourDebug.exception(e);
			throw e;
		} catch (ExecutionException e) {
			ourDebug.exception(e);
			throw e;
		} catch (IOException e) {
			ourDebug.exception(e);
			throw e;
		} catch (ConnectorException e) {
			ourDebug.exception(e);
			throw e;
		} catch (InvalidCommandException e) {
			ourDebug.exception(e);
			throw e;
		} finally {
			ourDebug.exit("runNow(Collection<MxNode> targets, Collection<Integer> cmdverb, Object param1, boolean waitForCompletion, long secTimeout)");
		}
	}
	
	public static void runNow(MxNode target, int cmdverb, Object param1, boolean waitForCompletion, long secTimeout) 
		throws InterruptedException, ExecutionException, IOException, ConnectorException, InvalidCommandException
	{
		ourDebug.enter("runNow(MxNode target, int cmdverb, Object param1, boolean waitForCompletion, long secTimeout)");
		Collection<MxNode> targets = new ArrayList<MxNode>();
		targets.add(target);
		Collection<Integer> cmdverbs = new ArrayList<Integer>();
		cmdverbs.add(cmdverb);
		runNow(targets, cmdverbs, param1, waitForCompletion, secTimeout);
		ourDebug.exit("runNow(MxNode target, int cmdverb, Object param1, boolean waitForCompletion, long secTimeout)");
	}
	
	public static void runNow(Collection<MxNode> targets, int cmdverb, Object param1, boolean waitForCompletion, long secTimeout) 
		throws InterruptedException, ExecutionException, IOException, ConnectorException, InvalidCommandException
	{
		ourDebug.enter("runNow(Collection<MxNode> targets, int cmdverb, Object param1, boolean waitForCompletion, long secTimeout)");
		Collection<Integer> cmdverbs = new ArrayList<Integer>();
		cmdverbs.add(cmdverb);
		runNow(targets, cmdverbs, param1, waitForCompletion, secTimeout);
		ourDebug.exit("runNow(Collection<MxNode> targets, int cmdverb, Object param1, boolean waitForCompletion, long secTimeout)");
	}
	
	public static Map<MxNode, List<ConnectorException>> testNodesForReadiness(Collection<MxNode> targets) throws GenericConnectorException {
		ourDebug.enter("testNodesForReadiness(Collection<MxNode> targets)");
		// TreeMap uses natural ordering here, so MxNode must be Comparable. Nodes with no
		// connector get no entry, and an empty list means no test threw.
		Map<MxNode, List<ConnectorException>> returnMap = new TreeMap<MxNode, List<ConnectorException>>();
		
		Iterator it = targets.iterator();
		while (it.hasNext()) {
			MxNode target = (MxNode) it.next();
			Connector connector = findValidConnector(target, false);
			if (connector != null) {
				if (returnMap.get(target) == null)
					returnMap.put(target, new ArrayList<ConnectorException>());
				
				try { connector.TestException(9); } catch (ConnectorException ce) { returnMap.get(target).add(ce); } 
				try { connector.TestException(7); } catch (ConnectorException ce) { returnMap.get(target).add(ce); } 
				try { connector.TestException(8); } catch (ConnectorException ce) { returnMap.get(target).add(ce); } 
				try { connector.TestException(5); } catch (ConnectorException ce) { returnMap.get(target).add(ce); } 
				try { connector.TestException(8); } catch (ConnectorException ce) { returnMap.get(target).add(ce); } 
			}
		}

		ourDebug.exit("testNodesForReadiness(Collection<MxNode> targets)");
		return returnMap;
	}
	
	
	public static final int intervalMinutes = 15;	//look-ahead and wait interval of each poll, in minutes
	
	/**
	 * 7,200,000 ms is 2 hours.
	 */
	static long timeoutInterval = 7200000;
	
	private static void resetScheduling(MxNode node, int maxSchedulingDelayMinutes) {
		ourDebug.enter("resetScheduling(MxNode node, int maxSchedulingDelayMinutes)");
		
		// The first delay is random in [intervalMinutes, max + intervalMinutes). With max 360 and
		// Math.random() 0.5 this gives 180 + 15 = 195 minutes.
		float m = (float)maxSchedulingDelayMinutes;
		m *= Math.random();
		m += intervalMinutes;
		int minutes = (int)m;
		if (asapScheduling)
			minutes = 0;
		Command getCapabilities = new Command(0, minutes, Command.GET_CAPABILITIES);
		getCapabilities.setRecurrence(24, 0, 0);	//once per day
		setPeriodicCommand(node, getCapabilities);
		ourDebug.exit("resetScheduling(MxNode node, int maxSchedulingDelayMinutes)");

	}
	
	/**
	 * Method to schedule the next recurrence for periodic Capabilities queries and GetPower and GetHistory followups
	 * After every successful capabilities query, we schedule: 
	 * 	a) the capabilities query again at its own recurrence
	 * 	b) the history query at 2/3rds of the history buffer capacity
	 * 	c) the power configuration query once per day
	 * @param system
	 * @param finishedCommand
	 * @param resetScheduling whether a finished non-recurrent command resets the scheduling
	 */
	public static void scheduleFollowup(MxNode system, Command finishedCommand, boolean resetScheduling) {
		ourDebug.enter(String.format("scheduleFollowup(MxNode %s, Command %s)", 
				system.getNameString(),
				Command.formatVerb(finishedCommand.verb)));
		
		try {
			Capabilities caps = Capabilities.getCapabilities(new MxNodeKey(system));
			
			// A failed command keeps its executionTime, so while it stays in the map it is due
			// again on the next poll. Only ConnectorException types 4 and 9 change the schedule.
			if (finishedCommand.errException != null) {
				ourDebug.fine(String.format("scheduleFollowup:  finished command has an exception:  %s",finishedCommand.errException.getMessage()));
				if (finishedCommand.errException instanceof IOException) {
					//IO failures leave the schedule unchanged
				} else if (finishedCommand.errException instanceof ConnectorException) {
					ConnectorException cx = (ConnectorException)finishedCommand.errException;
					switch (cx.getType())
					{
						// These types drop every periodic command for the node and leave a single
						// GET_CAPABILITIES command built with oneWeek (168) hours. Its recurrence is
						// then derived from that gap in setPeriodicCommand.
						case ConnectorException.AUTHORIZATION_FAILURE:
						case ConnectorException.PROXY_FW_VER_DEFICIENT:
							//clear ALL of the periodic commands, including Capabilities, for this node
							clearPeriodicCommands(system);
							//ensure this node isn't hit again for 1 week
							int oneWeek = 24*7;
							setPeriodicCommand(system, new Command(oneWeek, 0, Command.GET_CAPABILITIES));
							break;
						default:
							break;
					}
				}
				
			} else if (finishedCommand.recurrence != null) {
				
				ourDebug.fine(String.format("scheduleFollowup:  finished command %s is recurrent",
						Command.formatVerb(finishedCommand.verb)));

				float maxDelayMinutes;

				//if we've never executed the capabilities query for this node, schedule it, and nothing else
				//(and let future capabilities queries schedule follow-up commands)
				if (caps == null) {
					ourDebug.fine(String.format("scheduleFollowup:  no capabilities, resetting scheduling"));
					resetScheduling(system, maxGetCapabilitiesDelayMinutes);
				} else {
					//if the last command was a successful capabilities query,
					//schedule the history and power configuration queries in the random future
					if (finishedCommand.verb == Command.GET_CAPABILITIES) {
						ourDebug.fine(String.format("scheduleFollowup:  last command was GET_CAPABILITIES, scheduling GET_HISTORY and GET_SYSTEM_POWER_CONFIGURATION"));
						//history query at 2/3rds of the history capture capacity
						long millisecondsElapsedSinceScheduled = Calendar.getInstance().getTimeInMillis() - finishedCommand.scheduledTime.getTimeInMillis();
						// Worked example: with historyBufferIntervalSeconds 60 and
						// historyBufferSize 360 there are 360 minutes of history, so the
						// recurrence is 240 minutes. If 30 minutes passed since scheduling, the
						// first history query falls within 210 minutes. A negative delay is
						// clamped to 0.
						float minutesElapsedSinceScheduled = millisecondsElapsedSinceScheduled / 60000f;
						float minutesOfHistory = (float)caps.historyBufferIntervalSeconds * caps.historyBufferSize / 60;
						float recurrenceMinutes = 2 * minutesOfHistory / 3;
						maxDelayMinutes = recurrenceMinutes - minutesElapsedSinceScheduled;
						assert maxDelayMinutes + minutesElapsedSinceScheduled <= recurrenceMinutes;
						//if we've experienced a long delay, ensure we reschedule ASAP
						if (maxDelayMinutes < 0)
							maxDelayMinutes = 0;
						Command getHistory = getPeriodicCommand(system, Command.GET_HISTORY); 
						if (getHistory == null) {
							int minutes = (int)(Math.random() * maxDelayMinutes);
							if (asapScheduling) {minutes = 0;} 
							getHistory = new Command(0, minutes, Command.GET_HISTORY);
						}
						// The recurrence is reapplied to an existing history command too, so it
						// follows the latest capabilities after each successful query.
						getHistory.setRecurrence(0, (int)recurrenceMinutes, 0);
						setPeriodicCommand(system, getHistory);
						
						Command getPowerCfg = getPeriodicCommand(system, Command.GET_SYSTEM_POWER_CONFIGURATION);
						if (getPowerCfg == null) {
							// The first power configuration query is random in [15, 375) minutes.
							// An existing command keeps its time and only has its daily recurrence
							// reapplied.
							int minutes = (int)(Math.random() * maxGetCapabilitiesDelayMinutes + intervalMinutes);
							if (asapScheduling) {minutes = 0;} 
							getPowerCfg = new Command(0, minutes, Command.GET_SYSTEM_POWER_CONFIGURATION);
						}
						getPowerCfg.setRecurrence(24, 0, 0);
						setPeriodicCommand(system, getPowerCfg);
					}
					
					ourDebug.fine(String.format("scheduleFollowup:  bumping recurrence reschedule time"));
					assert finishedCommand.errException == null;
					assert finishedCommand.recurrence != null;
					
					//default case of an already scheduled recurrent command
					//finishing successfully:  simply bump its next recurrence
					finishedCommand.recurrence.addTo(finishedCommand.executionTime);
					setPeriodicCommand(system, finishedCommand);
				}
			} else {
				ourDebug.fine(String.format("scheduleFollowup:  finished command %s is not recurrent",
						Command.formatVerb(finishedCommand.verb)));

				// A non-recurrent command reschedules only when asked. resetScheduling then sets a
				// fresh random capabilities query.
				if (!resetScheduling)
					return;
				
				ourDebug.fine(String.format("scheduleFollowup:  no capabilities, resetting scheduling"));
				resetScheduling(system, maxGetCapabilitiesDelayMinutes);
			}
		} catch (Exception e) {
			ourDebug.exception(e);
			return;
		} catch (AssertionError e) {
			ourDebug.exception(e);
			return;			
		} finally {
			
		ourDebug.exit(String.format("scheduleFollowup(MxNode %s, Command %s)", 
				system.getNameString(),
				Command.formatVerb(finishedCommand.verb)));
		}	
		return;
	}
	
	private synchronized void loadPlugInConnectors(){
		try{
			ourDebug.fine("Loading Connector plug in files." );

			// Connector files are read from IPM/Connectors under the PLUGIN path. listFiles
			// returns null if the folder is missing or cannot be read.
			File mxPollingFilesDir=MxPathProperty.getExpandedFilePath("PLUGIN", IPM_CONNECTOR_DIR);
			FilenameFilter filter = new MxXMLFilenameFilter();			

			ourDebug.fine("Filter : " + mxPollingFilesDir.toString());			

			File xmlFiles[] = mxPollingFilesDir.listFiles( filter );
			if( xmlFiles != null )
			{
				for( int i = 0 ; i < xmlFiles.length ; i++)
				{	
					ourDebug.fine("File Name : " + xmlFiles[i].toString());				

					// A new builder is made for each file. With both entity features off, a
					// connector file cannot pull content from other files or URLs into the parsed
					// document.
					SAXBuilder saxBuilder = new SAXBuilder();
					//do not resolve external entities
					saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					try 
					{
						Document document = saxBuilder.build(xmlFiles[i]);
						Element rootElement = document.getRootElement();

						List connectorElements= rootElement.getChildren( "Connector" );

						ourDebug.fine("Size of nodes retrieved : " + connectorElements.size() );					

						// A Throwable here abandons the rest of this file's Connector elements,
						// but other files are still read.
						try{
							Iterator j= connectorElements.iterator();
							while (j.hasNext())
							{

								Element connectorElement=(Element)j.next();					

								String friendlyNameOfConnector=connectorElement.getChildTextTrim("Name");
								ourDebug.fine("Value of Connector Name " + friendlyNameOfConnector );

								if (friendlyNameOfConnector!=null)
								{             
									String classNameOfConnector=connectorElement.getChildTextTrim("Class");
									ourDebug.fine("Value of Connector Class Name " + classNameOfConnector );

									if (classNameOfConnector!=null)
									{
										//register the class; findValidConnector calls its static getConnector method
										try {
											// Class.forName loads and initializes the class. A
											// class named in more than one file is added again.
											Class connectorClass = Class.forName(classNameOfConnector);
											connectorClasses.add(connectorClass);
										} catch (ClassNotFoundException e) { ourDebug.exception(e); }
									}
								}
							}
						} 
						catch(Throwable ex)
						{
							ourDebug.exception(ex);
						}
					} 
					catch (JDOMException e) 
					{
						ourDebug.fine(" " + xmlFiles[i]+ " is not a well formed XML document." );
					} 
					catch (IOException e) 
					{
						ourDebug.fine(" " + xmlFiles[i]+ " IO Exception. " + e );
					}    
				}
			}
			else
			{
				ourDebug.fine("XML Files List is null");
			}
		}
		catch( Exception ioe){
			ourDebug.fine("Error loading Polling Plugins"+ioe);			
		}

	}	
}
