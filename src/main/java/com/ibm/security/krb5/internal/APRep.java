package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.apache.kerby.kerberos.kerb.type.ap.ApRep;

/**
 * An AP-REP message (RFC 4120 section 5.5.2), decoded by Apache Kerby.
 */
public class APRep {
	private final ApRep reply = new ApRep();

	public APRep(byte[] bytes) throws Asn1Exception {
		KrbMessages.decode(reply, bytes);
	}

	public byte[] asn1Encode() throws Asn1Exception {
		return KrbMessages.encode(reply);
	}
}
