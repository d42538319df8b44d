/*
 * Builds an AP-REQ from options, a ticket and an already encrypted authenticator, or decodes one
 * from DER bytes; either way asn1Encode encodes the Kerby message it holds.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;

import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * An AP-REQ message (RFC 4120 section 5.5.1), encoded and decoded by Apache Kerby.
 */
public class APReq {
	private final ApReq request = new ApReq();

	public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
		request.setApOptions(options.options);
		request.setTicket(ticket.ticket);
		org.apache.kerby.kerberos.kerb.type.base.EncryptedData encrypted =
				new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
		// The encryption type number is mapped to Kerby's enum and the cipher bytes are copied, so
		// the authenticator must already be encrypted when this constructor runs.
		encrypted.setEType(EncryptionType.fromValue(authenticator.getEType()));
		encrypted.setCipher(authenticator.getBytes());
		request.setEncryptedAuthenticator(encrypted);
	}

	public APReq(byte[] bytes) throws Asn1Exception {
		KrbMessages.decode(request, bytes);
	}

	public byte[] asn1Encode() throws Asn1Exception {
		return KrbMessages.encode(request);
	}
}
