package com.hp.mx.core.tools.powermgr;

import java.util.HashMap;

/**
 * A map from a command verb to a Command object.
 */
public class CommandMap extends HashMap<Integer,Command>
{
  /**
   * Add a command, always replacing what is in there.
   */
  public void set( Command cmd )
  {
	  // The verb is the key, so a map holds at most one command per verb.
	  super.put( cmd.verb, cmd);
  }
  
  public Command get(int verb)
  {
	  // Returns null when no command is stored for the verb.
	  return super.get(verb);
  }
  
}
