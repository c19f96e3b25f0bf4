package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.tools.powermgr.connectors.Connector;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.Collection;
import java.util.Iterator;

/**
 * A CommandSet that runs, in execution-time order, on one connector's system. The poll submits
 * one per system to its thread pool.
 */
public class RunnableCommandSet extends CommandSet implements Runnable
{
  private static DebugSubsystem ourDebug = new DebugSubsystem(PowerManagementCore.class);

  private Connector connector;

  public RunnableCommandSet( Connector connector)
  {
    this.connector = connector;
  }

  public void run()
  {
    runCommands( connector, this);
  }

  /**
   * Executes each command in turn. A failure is recorded in the command by Execute itself and the
   * next command runs, unless the failed command may not be followed: then every remaining
   * command is cancelled and not run.
   * @return the first exception, or null when every command succeeded
   */
  static Exception runCommands( Connector connector, Collection<Command> commands)
  {
    ourDebug.enter("RunnableCommandSet.runCommands(Connector connector, Collection<Command> commands)");
    Exception firstException = null;
    boolean cancelRemaining = false;
    Iterator<Command> it = commands.iterator();
    while (it.hasNext())
    {
      Command command = it.next();
      if (cancelRemaining)
      {
        command.markCancelled( new InvalidCommandException( InvalidCommandException.CANCELLED_DUE_TO_PRIOR_FAILURE));
        continue;
      }
      try
      {
        command.Execute( connector);
      }
      catch (Exception e)
      {
        ourDebug.exception(e);
        if (firstException == null)
          firstException = e;
        if (!command.continueOtherCommandsOnFailure)
          cancelRemaining = true;
      }
    }
    ourDebug.exit("RunnableCommandSet.runCommands(Connector connector, Collection<Command> commands)");
    return firstException;
  }
}
