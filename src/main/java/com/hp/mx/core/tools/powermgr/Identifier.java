package com.hp.mx.core.tools.powermgr;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.daemon.MxCoreTransaction;
import com.hp.mx.core.daemon.MxInvalidTransactionException;
import com.hp.mx.core.nodemanager.MxDuplicateNodeException;
import com.hp.mx.core.nodemanager.MxInvalidNodeOperationException;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxNodeIsLockedException;
import com.hp.mx.core.nodemanager.MxNodeIsNotLockedException;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.tools.identification.BaseIdentifier;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugSubsystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Identifier extends BaseIdentifier {
	
	private static DebugSubsystem ourDebug = new DebugSubsystem(Identifier.class);	

	// ID plugin entry points
	public static List<Method> identifyNodeEntryPoints = new ArrayList<Method>();
	
	/**
	 * When a node is marked, this attribute holds "true". When it is unmarked, the attribute is
	 * removed.
	 */
	public static final String clientAttrIPMEnabled = "Insight.Power.Manager.Supported";
	
	// The following methods are used to mark a given node as being IPM compatible
	public static void markIPMEnabled (MxNode node, Boolean enabled) {
		ourDebug.enter("markIPMEnabled(MxNode node, Boolean enabled)");
		// enabled is unboxed here, so passing null throws NullPointerException.
		if (enabled) {
			node.setClientAttribute(Identifier.clientAttrIPMEnabled, enabled.toString());
			ourDebug.fine(node.getNameString() + " is marked as IPM compatible");
		}
		else {
			node.removeClientAttribute(Identifier.clientAttrIPMEnabled);
			ourDebug.fine(node.getNameString() + " is NOT marked as IPM compatible");			
		}
		ourDebug.exit("markIPMEnabled(MxNode node, Boolean enabled)");
	}
	
	public static void markIPMEnabledWithCommit (MxNode node, Boolean enabled) 
		throws MxUndefinedNodeException, MxNodeIsLockedException, 
		MxInvalidTransactionException, MxDuplicateNodeException, 
		MxInvalidNodeOperationException, MxObjectPersistenceException,
		MxNodeIsNotLockedException {
		
		// The node is fetched fresh inside a new transaction, marked, and then written back.
		// Exceptions from getNode reach the caller, and an MxException from modifyNode is logged
		// and then reaches the caller too.
		MxNodeController controller = MxNodeController.getDefaultControllerNoEx();
		MxCoreTransaction transaction = new MxCoreTransaction();
		MxNode workingNode = controller.getNode(transaction, node.getObjectID(), true);
		markIPMEnabled(workingNode, enabled);
		try {
			controller.modifyNode(transaction, workingNode, false);
		}
		catch (MxException e) {
			ourDebug.exception(e);
			throw e;
		}
	}	
	
	public static boolean isMarkedIPMEnabled (MxNode node) {
		String s = node.getClientAttribute(Identifier.clientAttrIPMEnabled);
		// Boolean.valueOf returns true only for "true", ignoring case. A missing (null) attribute
		// therefore reads as not enabled.
		return Boolean.valueOf(s);
	}
	
	/**
	 * Calls the static identifyNode(Identifier, MxNode, DeviceIdentificationData) on every
	 * registered connector class. A failure in one connector is logged and the loop moves on to
	 * the next.
	 */
	public void identifyNode (MxNode deviceObject,  DeviceIdentificationData stateObject) {
		ourDebug.enter("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
			
			@SuppressWarnings("rawtypes")
			Iterator i = PowerManagementCore.connectorClasses.iterator();
			while (i.hasNext()) {
				@SuppressWarnings("rawtypes")
				Class connectorClass = (Class)i.next();
				try {
					Class[] paramType = {Identifier.class,MxNode.class,DeviceIdentificationData.class};
					// Get the static method in this plugin that we expect at runtime
					Method identifyNodeMethod = connectorClass.getDeclaredMethod("identifyNode", paramType);
					if (identifyNodeMethod != null)
					{
						try {
							Object[] args = new Object[3];
							args[0] = this;
							args[1] = deviceObject;
							args[2] = stateObject;
							try {
								// The receiver is null, so the method must be static.
								identifyNodeMethod.invoke(null, args);
							}
							catch (IllegalArgumentException e) {
								ourDebug.exception(e); }
							catch (IllegalAccessException e) {
								ourDebug.exception(e); }
							catch (InvocationTargetException e) {
								// Wraps whatever the connector's identifyNode threw. It is logged,
								// and identification continues with the remaining connectors.
								ourDebug.exception(e); }
						} catch (SecurityException e) {
							ourDebug.exception(e);
						}
					} // end if method identifyNode() exists on target class
				} catch (NoSuchMethodException e) {
					// not every connector provides identifyNode(), so this is not an error
				}
			}
		ourDebug.exit("identifyNode(Identifier identifier, MxNode deviceObject, DeviceIdentificationData stateObject)");
	}

}
