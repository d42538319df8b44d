package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.apache.kerby.kerberos.kerb.type.base.KrbError;

/**
 * A KRB-ERROR message (RFC 4120 section 5.9.1), decoded by Apache Kerby.
 */
public class KRBError {
	private final KrbError error = new KrbError();

	public KRBError(byte[] bytes) throws Asn1Exception {
		KrbMessages.decode(error, bytes);
	}

	public byte[] asn1Encode() throws Asn1Exception {
		return KrbMessages.encode(error);
	}
}
