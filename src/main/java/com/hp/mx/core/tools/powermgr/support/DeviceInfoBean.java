/*
 * Looks up the processor records stored for a node and reports a clock speed. getCpuSpeed2 calls
 * Unserialize, which opens a data session, queries CIM_Processor rows whose nodeID matches the
 * node's device key and releases the session before returning the list; getCpuSpeed2 then returns
 * the first non-null current clock speed, or 0.
 */
package com.hp.mx.core.tools.powermgr.support;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.persistence.dataaccess.DataAccessException;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.persistence.databean.CIM_Processor;
import com.hp.mx.utilities.DebugSubsystem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.expression.Expression;

public class DeviceInfoBean {

  private static DebugSubsystem ourDebug = new DebugSubsystem(DeviceInfoBean.class);

  private synchronized List Unserialize(MxNode node) throws HibernateException, DataAccessException {
    ourDebug.enter("Unserialize(MxNode node)");
    DataOperations dop = new DataOperations();
    List cpuInfoList;
    try {
      Session s = dop.getSession();
      Criteria crit = s.createCriteria(CIM_Processor.class);
      Set collection = new HashSet();
      // The device key is wrapped as a Long in a one-element set, so the in-expression matches
      // only rows for this node.
      collection.add(new Long(node.getDeviceKey()));
      crit.add(Expression.in("nodeID", collection));
      ourDebug.fine("Criteria Set");
      cpuInfoList = crit.list();
      ourDebug.fine("List complete");
    } finally {
      // The session is released even when the query throws; the exception then propagates to
      // getCpuSpeed2.
      dop.releaseSession();
    }
    ourDebug.exit("Unserialize(MxNode node)");
    return cpuInfoList;
  }

  public int getCpuSpeed2(MxNode node) {
    try {
      List cpulist = Unserialize(node);
      ourDebug.fine("about to iterate CIM_Processor list");
      Iterator it = cpulist.iterator();
      ourDebug.fine("got iterator for CIM_Processor list");
      while (it.hasNext()) {
        CIM_Processor cpu = (CIM_Processor)it.next();
        ourDebug.fine("got a CIM_Processor record");
        Integer speed = cpu.getCurrentClockSpeed();
        // Null speeds are skipped and the first non-null one wins, e.g. null, 2400, 3000 yields
        // 2400.
        if (speed != null) {
          ourDebug.fine("speed = " + speed.toString());
          return speed.intValue();
        }
      }
    } catch (HibernateException e) {
      ourDebug.exception(e);
    } catch (DataAccessException e) {
      ourDebug.exception(e);
    }
    ourDebug.fine("returning 0");
    // Reached on an empty list, all-null speeds or a logged query error, so 0 stands for an
    // unknown speed.
    return 0;
  }
}
