/*
 * Supplies a job formatter whose target table lists each target's name and status through a
 * ConfigPRTableEntry built for the caller's locale.
 */
package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.jobmanager.MxDefaultJobFormatter;
import com.hp.mx.portal.taskandjob.MxTargetTableEntry;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.Locale;

public class ConfigPRJobFormatter extends MxDefaultJobFormatter
{
  private static final DebugSubsystem myDebug = new DebugSubsystem(PowerManagementCore.class);


  public MxTargetTableEntry getTargetTableFormatter( Locale locale)
  {
    // A new entry is built on each call, so each call loads the resource bundle for the given
    // locale.
    return new ConfigPRTableEntry( locale);
  }
}
