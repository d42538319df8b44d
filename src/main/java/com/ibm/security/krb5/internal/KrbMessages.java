package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

import org.apache.kerby.asn1.type.Asn1Type;

/**
 * Decodes and encodes the Apache Kerby types the Kerberos messages and tickets hold.
 */
final class KrbMessages {
	private KrbMessages() {
	}

	static void decode(Asn1Type message, byte[] bytes) throws Asn1Exception {
		try {
			message.decode(bytes);
		} catch (IOException | RuntimeException e) {
			throw new Asn1Exception("Invalid Kerberos message: " + e);
		}
	}

	static byte[] encode(Asn1Type message) throws Asn1Exception {
		try {
			return message.encode();
		} catch (IOException e) {
			throw new Asn1Exception(e.toString());
		}
	}
}
