package com.hp.mx.core.tools.powermgr;

import com.hp.mx.dtf.MxTargetStatus;
import com.hp.mx.portal.taskandjob.MxTargetTableEntry;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class ConfigPRTableEntry extends MxTargetTableEntry
{
  private static final DebugSubsystem myDebug = new DebugSubsystem(PowerManagementCore.class);

	// instance of resources
	public static final String RES_FILE = "com.hp.mx.portal.tools.powermgr.res.PowerMgrResources";

	ResourceBundle tableEntryRB = null;

	public ConfigPRTableEntry( Locale locale)
	{
		super( locale);
		// getBundle throws MissingResourceException if the resource file cannot be found for the
		// locale.
		tableEntryRB = ResourceBundle.getBundle( RES_FILE, locale);
	}


@Override
public List formatTargetTableLine(MxTargetStatus targetObj, boolean filesCopied, int fileCopyCount) {
  // The superclass result is discarded. The line is rebuilt with name then status, matching the
  // column order from getTargetTableCols. A null target gives an empty list.
  super.formatTargetTableLine(targetObj, filesCopied, fileCopyCount);
  List targetInfo = new ArrayList();
  if (targetObj != null) {
    targetInfo.add(getTargetName(targetObj));
    targetInfo.add(getTargetStatus(targetObj));
  }
  return targetInfo;
}


public List getTargetTableCols(boolean filesCopied) {
  List cols = new Vector();
  // Column headers come from the inherited myRB. The reboot status text comes from tableEntryRB.
  cols.add(myRB.getString("TARGET_NAME"));
  cols.add(myRB.getString("STATUS"));
  return cols;
}


/**
 * get the target status
 * @param,  MxTargetStatus objet to process
 * @return the target status
 */
protected String getTargetStatus ( MxTargetStatus targetObj ) {
  // Any failure, including a null targetObj, yields an empty status.
  String status = "";

  try {
    // check for reboot status
    int tState = targetObj.getExitCode();
    if ( tState == ConfigPowerMgr.REBOOTREQUIRED ) {
      status = tableEntryRB.getString( "RebootStatusTag");
    } else {
      // use default method otherwise
      status = getStatusDisplayObject().getTargetStatus( targetObj.getState(), false);
    }
  } catch ( Exception e ) { /* no biggie */ }

  return status;
}
}
