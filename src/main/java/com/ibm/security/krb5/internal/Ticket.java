package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

/**
 * A Kerberos ticket, decoded from its DER bytes by Apache Kerby.
 */
public class Ticket {
	final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket =
			new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();

	public Ticket(byte[] bytes) throws Asn1Exception {
		KrbMessages.decode(ticket, bytes);
	}

	public byte[] asn1Encode() throws Asn1Exception {
		return KrbMessages.encode(ticket);
	}
}
