/*
 * A checked exception that carries an integer reason code. getMessage turns the code into
 * localized text via PowerManagementCore.theResourceBean. When that bean is null, it returns a
 * fixed error string.
 */
package com.hp.mx.core.tools.powermgr;

/**
 * InvalidCommandException -- The exception thrown to indicate bad
 * commands or inappropriate times to run a command.
 */
public class InvalidCommandException extends Exception {
	
	/**
	 * Field initializers run before this body, so the value passed here overwrites the
	 * UNDEFINED_REASON default.
	 */
	public InvalidCommandException(int reason) {
		super();
		this.reason = reason;
	}
	
	public static final int UNDEFINED_REASON = 1;
	public static final int ILLEGAL_COMMAND_VERB = 2;
	public static final int NO_SETS_ON_THIS_SYSTEM = 3;
	public static final int ILLEGAL_AT_THIS_TIME = 4;
	public static final int CANCELLED_DUE_TO_PRIOR_FAILURE = 5;

	public int reason = UNDEFINED_REASON;
	
	@Override
	public String getMessage() {
		
		if (PowerManagementCore.theResourceBean != null) {
			assert PowerManagementCore.theResourceBean != null;

		// Each known code maps to one resource key; for example, reason 3 (NO_SETS_ON_THIS_SYSTEM)
		// returns the text for "Error.Command.NoSets". UNDEFINED_REASON and any unlisted value
		// fall through to "Undefined reason".
		switch (reason) {
		
		case ILLEGAL_COMMAND_VERB:
			return PowerManagementCore.theResourceBean.get("Error.Command.Illegal");
		case NO_SETS_ON_THIS_SYSTEM:
			return PowerManagementCore.theResourceBean.get("Error.Command.NoSets");
		case ILLEGAL_AT_THIS_TIME:
			return PowerManagementCore.theResourceBean.get("Error.Command.IllegalAtThisTime");
		case CANCELLED_DUE_TO_PRIOR_FAILURE: {
			return PowerManagementCore.theResourceBean.get("Error.Command.CancelledDueToPriorFailure");
		}
		default:
			break;
		}
		
		return "Undefined reason";
		}
		
		else {
			return "Error:  PowerManagementCore.theResourceBean is null (shouldn't happen)";
		}
	}
}
