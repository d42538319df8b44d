/*
 * Holds one credential of a credentials cache. Its fields are package-private, so CacheWriter
 * reads them directly, while the public getters expose only the client, server, key, end time and
 * ticket.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache.
 */
public class CCacheCredential {
	final PrincipalName client;
	final PrincipalName server;
	final EncryptionKey key;
	/**
	 * CacheWriter writes all four times as whole seconds, so any milliseconds are lost when the
	 * credential is written.
	 */
	final KerberosTime authTime;
	final KerberosTime startTime;
	final KerberosTime endTime;
	final KerberosTime renewTill;
	final boolean isEncInSKey;
	final TicketFlags ticketFlags;
	final HostAddresses addresses;
	final AuthorizationData authData;
	final Ticket ticket;
	/**
	 * May be null, and then CacheWriter writes it as zero-length data; addresses and authData may
	 * also be null and are written as a zero count.
	 */
	final Ticket secondTicket;

	public CCacheCredential(PrincipalName client, PrincipalName server, EncryptionKey key,
			KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
			boolean isEncInSKey, TicketFlags ticketFlags, HostAddresses addresses,
			AuthorizationData authData, Ticket ticket, Ticket secondTicket) {
		// References are kept as given, without copies or checks.
		this.client = client;
		this.server = server;
		this.key = key;
		this.authTime = authTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.renewTill = renewTill;
		this.isEncInSKey = isEncInSKey;
		this.ticketFlags = ticketFlags;
		this.addresses = addresses;
		this.authData = authData;
		this.ticket = ticket;
		this.secondTicket = secondTicket;
	}

	public PrincipalName getClient() {
		return client;
	}

	public PrincipalName getServer() {
		return server;
	}

	public EncryptionKey getKey() {
		return key;
	}

	public KerberosTime getEndTime() {
		return endTime;
	}

	public Ticket getTicket() {
		return ticket;
	}
}
