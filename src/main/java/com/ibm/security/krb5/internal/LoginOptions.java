package com.ibm.security.krb5.internal;

/**
 * The ticket options asked for at login, indexed like the ticket flags
 * (1 forwardable, 3 proxiable, 5 may-postdate, 8 renewable).
 */
public class LoginOptions {
	final boolean[] options;

	public LoginOptions(boolean[] options) {
		this.options = options.clone();
	}
}
