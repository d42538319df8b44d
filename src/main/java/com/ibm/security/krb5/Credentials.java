/*
 * Bundles a service ticket with its client and server principals and its session key, all read
 * back through getters.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Ticket;

/**
 * A service ticket with its client, server and session key.
 */
public class Credentials {
	private final Ticket ticket;
	private final PrincipalName client;
	private final PrincipalName server;
	private final EncryptionKey sessionKey;

	/**
	 * Keeps the four references as given, without copying or checking them, so a null value passes
	 * straight through to its getter.
	 */
	public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey) {
		this.ticket = ticket;
		this.client = client;
		this.server = server;
		this.sessionKey = sessionKey;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public PrincipalName getClient() {
		return client;
	}

	public PrincipalName getServer() {
		return server;
	}

	public EncryptionKey getSessionKey() {
		return sessionKey;
	}
}
