/* Stand-in for the management server's debug log: writes through java.util.logging. */
package com.hp.mx.utilities;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugSubsystem {
	private final Logger logger;

	public DebugSubsystem(Class owner) {
		logger = Logger.getLogger(owner.getName());
	}

	public void fine(String message) {
		logger.fine(message);
	}

	public void fine(String pattern, Object[] args) {
		if (logger.isLoggable(Level.FINE))
			logger.fine(MessageFormat.format(pattern, args));
	}

	public void enter(String method) {
		logger.fine("enter " + method);
	}

	public void exit(String method) {
		logger.fine("exit " + method);
	}

	public void severe(String message) {
		logger.severe(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void exception(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}
}
