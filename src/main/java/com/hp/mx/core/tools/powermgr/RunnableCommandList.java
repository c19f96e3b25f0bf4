package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.tools.powermgr.connectors.Connector;

import java.util.ArrayList;

/**
 * Commands that run on one connector's system in the order they were added, as runNow submits
 * them. After the run, result holds the first exception, or null.
 */
public class RunnableCommandList extends ArrayList<Command> implements Runnable
{
  private Connector connector;

  public Exception result = null;

  public RunnableCommandList( Connector connector)
  {
    this.connector = connector;
  }

  public void addCommand( int cmdverb, Object param1)
  {
    Command c = new Command( cmdverb);
    // A null parameter is skipped, leaving parameters empty as the parameterless verbs require.
    if (param1 != null) c.setParameter( 0, param1);
    this.add( c);
  }

  public void run()
  {
    result = RunnableCommandSet.runCommands( connector, this);
  }
}
