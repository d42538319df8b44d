package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket (RFC 4120 section 5.3), indexed by bit number.
 */
public class TicketFlags {
	private final boolean[] flags;

	public TicketFlags(boolean[] flags) {
		this.flags = flags.clone();
	}

	public boolean[] toBooleanArray() {
		return flags.clone();
	}

	/**
	 * @return true when the ticket has every flag the options ask for
	 */
	public boolean match(LoginOptions loginOptions) {
		for (int i = 0; i < loginOptions.options.length; i++) {
			if (loginOptions.options[i] && (i >= flags.length || !flags[i]))
				return false;
		}
		return true;
	}
}
