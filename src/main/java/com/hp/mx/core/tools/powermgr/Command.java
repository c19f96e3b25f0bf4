package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.persistence.dataaccess.DataAccessException;
import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.datatypes.Capabilities;
import com.hp.mx.core.tools.powermgr.datatypes.HistorySample;
import com.hp.mx.core.tools.powermgr.datatypes.MxNodeKey;
import com.hp.mx.core.tools.powermgr.datatypes.SystemPowerConfiguration;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.HibernateException;

/**
 * A scheduled power-management action on one node, or a system-level maintenance task. Comparable
 * orders it by execution time inside a CommandSet. Runnable lets it run as a maintenance task.
 */
public class Command implements Comparable, Runnable
{
  private static DebugSubsystem ourDebug = new DebugSubsystem(PowerManagementCore.class);

  public static final int GET_CAPABILITIES = 1;
  public static final int GET_HISTORY = 2;

  public static final int ENABLE_POWER_REGULATOR = 3;
  public static final int DISABLE_POWER_REGULATOR = 4;

  public static final int POWER_ON = 5;
  public static final int POWER_OFF = 6;

  public static final int GET_SYSTEM_POWER_CONFIGURATION = 7;
  public static final int SET_SYSTEM_POWER_CONFIGURATION = 8;

  public static final int MAINTAINANCE = 9;


  /**
   * A pattern of recurrence in years, months, days, hours, minutes and
   * seconds, or any combination of those.  After a command is executed,
   * the intervals held here can be added to its execution time to get
   * the next execution time.
   */
  class Recurrence
  {
    /**
     * How many years will pass before triggering the command again on a recurrence.
     */
    public int years = 0;

    /**
     * How many months will pass before triggering the command again on a recurrence.
     */
    public int months = 0;

    /**
     * How many days will pass before triggering the command again on a recurrence.
     */
    public int days = 0;

    /**
     * How many hours will pass before triggering the command again on a recurrence.
     */
    public int hours = 0;

    /**
     * How many minutes will pass before triggering the command again on a recurrence.
     */
    public int minutes = 0;

    /**
     * How many seconds will pass before triggering the command again on a recurrence.
     */
    public int seconds = 0;

    /**
     * Constructor encapsulates a pattern of recurrence.
     * For intances, to set a recurrence every two days, three minutes, and 
     * 17 seconds later, we would:
     * Recurrence r = new Recurrence(0, 0, 2, 0, 3, 17);
     */
    Recurrence(int years, int months, int days, int hours, int minutes, int seconds)
    {
      this.years = years;
      this.months = months;
      this.days = days;
      this.hours = hours;
      this.minutes = minutes;
      this.seconds = seconds;
    }

    /** 
     * Adds the recurrence interval to Calendar c.
     */
    public void addTo(Calendar c)
    {
      // Fields are added from largest to smallest, so month-end clamping happens before days are
      // added. For example, Jan 31 plus 1 month and 1 day gives the last day of February, then the
      // 1st of March.
      c.add(Calendar.YEAR, years);
      c.add(Calendar.MONTH, months);
      c.add(Calendar.DAY_OF_YEAR, days);
      c.add(Calendar.HOUR, hours);
      c.add(Calendar.MINUTE, minutes);
      c.add(Calendar.SECOND, seconds);
    }
  };


  /**
   * Time when this command should be executed.
   */
  public Calendar executionTime = Calendar.getInstance();

  /**
   * Time when this command was executed.
   */
  public Calendar scheduledTime = null;

  /**
   * This is the recurrence, if any.
   */
  public Recurrence recurrence = null;


  /**
   * What command do we want to excute at the specified time?
   * This is a constant as defined above.
   */
  public int verb;

  /**
   * Parameterize the command.
   */
  public Map<Integer,Object> parameters = new HashMap<Integer,Object>();

  /**
   * Error from the last execution, if any.
   */
  public Exception errException;

  /** 
   * In a set, defines whether to continue with the next command on a failure
   * or not.  There are some sequences in which the set of commands have a dependency
   * upon successful completions of the previous.  In those cases, this parameter
   * should be set to false; otherwise, true or not found.
   */
  public boolean continueOtherCommandsOnFailure = true;


  /**
   * Static, so it lasts only for the life of the process. Each Execute(Connector) that gets past
   * the polling checks replaces the entry for its node, whether it succeeded or failed.
   */
  private static Map<MxNodeKey,Command> lastCommandbyNode = new HashMap<MxNodeKey,Command>();

  /**
   * Helper method to look up the most recently fired command for 
   * a node.
   * NB:  this mapping is cleared every time the backend server
   * process restarts.  
   * @param nodeKey - Key identifying the node, populate via something like
   * MxNodeKey nodeKey = new MxNodeKey( node);
   */
  public static Command getLastCommand(MxNodeKey nodeKey)
  {
    return lastCommandbyNode.get( nodeKey);
  }


  /**
   * Formats a calendar for log output.
   */
  public static String formatCalendar( Calendar c)
  {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss dd/MMM/yy");
    return f.format( c.getTime());
  }


  /**
   * Returns a String with the command name that matches the integer. For example,
   * formatVerb( 9) returns "MAINTAINANCE".
   */
  static String formatVerb(int verb)
  {
    if (verb == Command.GET_CAPABILITIES) return("GET_CAPABILITIES");
    if (verb == Command.GET_HISTORY) return("GET_HISTORY");

    if (verb == Command.ENABLE_POWER_REGULATOR) return("ENABLE_POWER_REGULATOR");
    if (verb == Command.DISABLE_POWER_REGULATOR) return("DISABLE_POWER_REGULATOR");
    if (verb == Command.POWER_ON) return("POWER_ON");
    if (verb == Command.POWER_OFF) return("POWER_OFF");
    if (verb == Command.GET_SYSTEM_POWER_CONFIGURATION) return("GET_SYSTEM_POWER_CONFIGURATION");
    if (verb == Command.SET_SYSTEM_POWER_CONFIGURATION) return("SET_SYSTEM_POWER_CONFIGURATION");
    if (verb == Command.MAINTAINANCE) return("MAINTAINANCE");
    // This stops only when assertions are enabled. Otherwise an unknown verb is logged as
    // "UNDEFINED".
    assert( false);
    return("UNDEFINED");
  }


  /**
   * Refuses a set as illegal at this time when no capabilities are known, and with
   * NO_SETS_ON_THIS_SYSTEM when the target reports a power manager.
   */
  private static void checkSetsAllowed(Capabilities capabilities) throws InvalidCommandException
  {
    if (capabilities == null) throw new InvalidCommandException(InvalidCommandException.ILLEGAL_AT_THIS_TIME);
    if (capabilities.hasPowerManager) throw new InvalidCommandException(InvalidCommandException.NO_SETS_ON_THIS_SYSTEM);
  }


  /**
   * Executes this command on the connector's system and reports errors,
   * e.g. those that occur over the wire.
   */
  public void Execute(Connector connector) throws InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException, InvalidCommandException, IOException, ConnectorException
  {
    ourDebug.enter("Command.Execute(Connector connector)");

    assert(connector != null);
    MxNode commandTarget = connector.GetSystem();
    MxNodeKey commandTargetKey = new MxNodeKey( commandTarget);
    // Read before the command runs, so it reflects what was known before this execution. It may be
    // null.
    Capabilities commandTargetCapabilities = Capabilities.getCapabilities( commandTargetKey); 

    boolean resetScheduling = false; 
    // These returns come before the try. A skipped node gets no follow-up scheduling, no
    // lastCommandbyNode entry and no change to errException.
    if (!commandTarget.canDeviceBePolled()) return;
    if (commandTarget.isDeviceDeleted()) return;


    try 
    {
      // Cleared so the finally block reports on this run only, not an earlier one.
      errException = null;

      ourDebug.fine("EXECUTING {0} on {1} at {2}", new Object[]{formatVerb(verb), commandTarget.getNetworkName(), formatCalendar(Calendar.getInstance())});

      SystemPowerConfiguration syscfg = new SystemPowerConfiguration();

      // Execute the command...
      switch (verb)
      {
      case Command.GET_CAPABILITIES:
      {
        assert(parameters.isEmpty());
        Capabilities caps = connector.QueryCapabilities( commandTarget);
        if (caps != null) 
        {
          // A non-recurring query whose capabilities were unknown or stale
          // asks for the follow-up commands to be rescheduled.
          if (recurrence == null &&
              (commandTargetCapabilities == null ||
               commandTargetCapabilities.isStale()))
          {
            resetScheduling=true;
          }
          // Stamped at storage time, which is what a later isStale() check is measured against.
          caps.validAsOf = Calendar.getInstance();
          Capabilities.setCapabilities( commandTargetKey, caps); 
        }
        break;
      }
      case Command.GET_HISTORY:
      {
        assert(parameters.isEmpty());
        List history = connector.GetHistory( commandTarget);
        // Persistence failures are only logged. errException stays null, so the run still counts
        // as successful for logging and follow-up.
        try
        {
          HistorySample.Serialize( commandTarget, history); 
        }
        catch (HibernateException he)
        {
          ourDebug.exception(he);
          break;
        }
        catch (DataAccessException ex2)
        {
          ourDebug.exception(ex2);
          break;
        }
        break;
      }
      case Command.ENABLE_POWER_REGULATOR:
      {
        assert(parameters.isEmpty());
        // These verbs need capabilities from an earlier GET_CAPABILITIES.
        assert( commandTargetCapabilities != null);
        checkSetsAllowed( commandTargetCapabilities);
        syscfg.efficiencyMode.setValue( SystemPowerConfiguration.EFFICIENCY_MODE_DYNAMIC);
        connector.SetPowerConfiguration( commandTarget,syscfg);
        break;
      }
      case Command.DISABLE_POWER_REGULATOR:
        assert(parameters.isEmpty());
        assert( commandTargetCapabilities != null);
        checkSetsAllowed( commandTargetCapabilities);
        syscfg.efficiencyMode.setValue( SystemPowerConfiguration.EFFICIENCY_MODE_DISABLED);
        connector.SetPowerConfiguration( commandTarget,syscfg);
        break;
      case Command.POWER_ON:
        assert(parameters.isEmpty());
        assert( commandTargetCapabilities != null);
        checkSetsAllowed( commandTargetCapabilities);
        syscfg.mainPowerEnabled.setValue( true);
        connector.SetPowerConfiguration( commandTarget,syscfg);
        break;
      case Command.POWER_OFF:
        assert(parameters.isEmpty());
        assert( commandTargetCapabilities != null);
        checkSetsAllowed( commandTargetCapabilities);
        syscfg.mainPowerEnabled.setValue( false);
        connector.SetPowerConfiguration( commandTarget,syscfg);
        break;
      case Command.GET_SYSTEM_POWER_CONFIGURATION:
        assert(parameters.isEmpty());
        // The fetched configuration is cached in a shared map keyed by node. It replaces any
        // earlier entry.
        SystemPowerConfiguration.powerConfigurations.put( commandTargetKey,
            connector.GetPowerConfiguration( commandTarget));
        break;
      case Command.SET_SYSTEM_POWER_CONFIGURATION:
        assert(!parameters.isEmpty());
        assert(parameters.size() == 1);
        assert( commandTargetCapabilities != null);
        checkSetsAllowed( commandTargetCapabilities);
        // SET_SYSTEM_POWER_CONFIGURATION expects exactly one parameter, a
        // SystemPowerConfiguration, under key 0.
        SystemPowerConfiguration spc = (SystemPowerConfiguration)this.getParameter( 0);
        connector.SetPowerConfiguration( commandTarget,spc);
        break;
      default:
        // MAINTAINANCE also lands here. It is handled only by the connectorless Execute().
        throw new InvalidCommandException(InvalidCommandException.ILLEGAL_COMMAND_VERB);
      }
    }
    catch (IOException ioException)
    {
      errException = ioException;
      ConnectorException.LogEvent( commandTarget, errException);
      throw ioException;
    }
    catch (ConnectorException connectorException)
    {
      errException = connectorException;
      ConnectorException.LogEvent( commandTarget, errException);
      throw connectorException;
    }
    catch (InvalidCommandException invalidCommandException)
    {
      errException = invalidCommandException;
      throw invalidCommandException;
    }
    finally
    {
      if (errException == null)
        ourDebug.fine("SUCCEEDED {0} on {1} at {2}", new Object[]{formatVerb(verb), commandTarget.getNetworkName(), formatCalendar(Calendar.getInstance())});
      else
        ourDebug.fine("FAILED {0} on {1} at {2}, cause:  {3}", new Object[]{formatVerb(verb), commandTarget.getNetworkName(), formatCalendar(Calendar.getInstance()), errException.getMessage()});

      // This runs on both success and failure, so a failed command still becomes the node's last
      // command and still triggers follow-up scheduling.
      Command.lastCommandbyNode.put( commandTargetKey, this);

      PowerManagementCore.scheduleFollowup(commandTarget, this, resetScheduling);

      ourDebug.exit("Command.Execute(Connector connector)");
    }
  }


  /**
   * Execute a command which was scheduled without a connector... this is
   * for system level tasks, which don't use the capabilities, history or other
   * information transmitted through a connector.
   * @throws InterruptedException 
   * @throws MxObjectPersistenceException 
   * @throws MxUndefinedNodeException 
   * 
   */
  public void Execute() throws InterruptedException, MxUndefinedNodeException, MxObjectPersistenceException, InvalidCommandException
  {
    ourDebug.enter("Command.Execute()");
    errException = null;

    ourDebug.fine("EXECUTING {0} at {1}", new Object[]{formatVerb(verb), formatCalendar(Calendar.getInstance())});

    try
    {
      switch (verb)
      {
      case Command.MAINTAINANCE:
        // The unit setting is used directly as a Calendar field number and the value as a count.
        // The default unit 1 is Calendar.YEAR. Unit 5 (Calendar.DATE) with value 30 purges history
        // older than 30 days.
        String dataExpirationUnit = GlobalSettings.getProperty("DataExpirationUnit", "1");
        int units = Integer.parseInt(dataExpirationUnit);
        String dataExpirationValue = GlobalSettings.getProperty("DataExpirationValue", "1");
        int value = Integer.parseInt(dataExpirationValue);
        // Negated so that add() moves the cutoff into the past.
        value *= -1;
        Calendar olderThan = Calendar.getInstance();
        olderThan.add(units,value);
        HistorySample.MaintainDB( olderThan);
        break;
      default:
        throw new InvalidCommandException(InvalidCommandException.ILLEGAL_COMMAND_VERB);
      }
    }
    catch (Exception ex)
    {
      // Every exception is logged and swallowed here, including a non-numeric setting. Callers
      // never see a failure from this method.
      errException = ex;
      ourDebug.exception(ex);
    }
    finally
    {
      if (errException == null)
        ourDebug.fine("SUCCEEDED {0} at {1}", new Object[]{formatVerb(verb), formatCalendar(Calendar.getInstance())});
      else
        ourDebug.fine("FAILED {0} at {1}", new Object[]{formatVerb(verb), formatCalendar(Calendar.getInstance())});

      ourDebug.exit("Command.Execute()");
    }
  }

  
  
  public Command( Calendar cmdtime, int cmdverb )
  {
    // The Calendar is stored, not copied. Changing it later moves this command in any sorted set
    // that holds it.
    executionTime = cmdtime;
    verb = cmdverb;
  }
  

  /**
   * The time is relative to now. For example, (2, 30, verb) runs two and a half hours from
   * construction.
   */
  public Command( int hours, int minutes, int cmdverb )
  {
    verb = cmdverb;
    executionTime = Calendar.getInstance();
    executionTime.add( Calendar.HOUR, hours);
    executionTime.add( Calendar.MINUTE, minutes);
  }

 
   /**
    * Specify a command that is to be executed immediately.
    */
  public Command(int verb)
  {
    executionTime = Calendar.getInstance();
    this.verb = verb;
  }

  public void setParameter(int parameterNumber, Object parameterValue)
  {
    parameters.put(parameterNumber,parameterValue);
  }

  public Object getParameter(int parameterNumber)
  {
    return(parameters.get(parameterNumber));
  }

  public void removeParameter(int parameterNumber)
  {
    parameters.remove(parameterNumber);
  }

  public void setRecurrence(int hours, int minutes, int seconds)
  {
    // Only hours, minutes and seconds can be set. This matches getRecurrenceSeconds, which ignores
    // years, months and days.
    this.recurrence = new Recurrence( 0,0,0,hours,minutes,seconds);
  }


  /**
   * Returns the hours, minutes and seconds of the recurrence interval in seconds.
   */
  public int getRecurrenceSeconds()
  {
    // This needs a recurrence to be set. For example, 1 h 30 min 15 s gives 3600 + 1800 + 15 =
    // 5415.
    return( ((recurrence.hours * 60) * 60) + (recurrence.minutes * 60) + recurrence.seconds); 
  }


  /**
   * Orders commands in a sorted set by the execution time they are
   * scheduled for. 
   */
  public int compareTo(Object o)
  {
    // A non-Command argument throws ClassCastException. Commands at the same time are ordered
    // by verb, and only the same time and verb compare as equal.
    Command p = (Command)o;
    // Same execution time object and same verb: the same command.
    if (this.executionTime == p.executionTime &&
        this.verb == p.verb)
    {
      return(0);
    }
    else if (this.executionTime.before(p.executionTime))
    {
      return(-1);
    }
    else if (this.executionTime.after(p.executionTime))
    {
      return(1);
    }
    // Equal times: the lower verb comes first.
    return(Integer.compare(this.verb, p.verb));
  }


  /**
   * Runs the scheduled maintenance command.
   */
  public void run()
  {
    ourDebug.enter("Command.run()");
    // The verb check is enforced only when assertions are enabled. For any other verb, Execute()
    // logs the InvalidCommandException itself.
    assert(verb == Command.MAINTAINANCE);

    try
    {
      this.Execute();
    }
    catch (MxUndefinedNodeException e)
    {
      ourDebug.exception(e);
    }
    catch (MxObjectPersistenceException e)
    {
      ourDebug.exception(e);
    }
    catch (InterruptedException e)
    {
      ourDebug.exception(e);
    }
    catch (InvalidCommandException e)
    {
      ourDebug.exception(e);
    }

    ourDebug.exit("Command.run()");
  }


  /**
   * This wraps up this command execution in a failed status. Generally
   * this is because we couldn't connect to where the destination of the command
   * when we were going to execute it.
   */
  public void markCancelled(Exception cancelcode)
  {
    // Only the error is recorded. No follow-up is scheduled and lastCommandbyNode is not updated.
    this.errException = cancelcode;
  }
}
