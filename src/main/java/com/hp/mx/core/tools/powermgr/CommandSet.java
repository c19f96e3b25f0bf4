package com.hp.mx.core.tools.powermgr;

import java.util.TreeSet;

/**
 * A set of commands to execute, sorted by execution time.
 */
public class CommandSet extends TreeSet<Command>
{
  public void addCommand( int cmdverb)
  {
    // Each command gets its own Calendar. Same-instant commands are kept when their verbs differ.
    Command c = new Command( cmdverb); 
    this.add( c);
  }


  public void addCommand( int cmdverb, Object param1)
  {
    Command c = new Command( cmdverb); 
    // A null parameter is skipped, leaving parameters empty as the parameterless verbs require.
    if (param1 != null) c.setParameter( 0, param1);
    this.add( c);
  }
}
