/*
 * Holds authorization data entries in order, copying the array on the way in and on the way out.
 */
package com.ibm.security.krb5.internal;

/**
 * The authorization data of a ticket.
 */
public class AuthorizationData {
	private final AuthorizationDataEntry[] entries;

	public AuthorizationData(AuthorizationDataEntry[] entries) {
		this.entries = entries.clone();
	}

	public AuthorizationDataEntry[] getEntries() {
		return entries.clone();
	}
}
