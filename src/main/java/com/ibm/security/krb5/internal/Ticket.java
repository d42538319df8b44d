package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

/**
 * A Kerberos ticket, decoded from its DER bytes by Apache Kerby.
 */
public class Ticket {
	final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket =
			new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();

	public Ticket(byte[] bytes) throws Asn1Exception {
		try {
			ticket.decode(bytes);
		} catch (IOException | RuntimeException e) {
			throw new Asn1Exception("Not a Kerberos ticket: " + e);
		}
	}

	public byte[] asn1Encode() throws Asn1Exception {
		try {
			return ticket.encode();
		} catch (IOException e) {
			throw new Asn1Exception(e.toString());
		}
	}
}
