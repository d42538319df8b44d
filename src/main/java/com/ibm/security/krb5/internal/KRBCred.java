/*
 * Decodes a KRB-CRED message from DER bytes into a Kerby message type defined here, and can encode
 * it back. Only the four top-level fields are declared, and the tickets and the still-encrypted
 * part are kept as Kerby types.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.apache.kerby.asn1.Asn1FieldInfo;
import org.apache.kerby.asn1.EnumType;
import org.apache.kerby.asn1.ExplicitField;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessageType;
import org.apache.kerby.kerberos.kerb.type.ticket.Tickets;

/**
 * A KRB-CRED message (RFC 4120 section 5.8.1), decoded with Apache Kerby's
 * ASN.1 types.
 */
public class KRBCred {
	private final Message cred = new Message();

	public KRBCred(byte[] bytes) throws Asn1Exception {
		KrbMessages.decode(cred, bytes);
	}

	public byte[] asn1Encode() throws Asn1Exception {
		return KrbMessages.encode(cred);
	}

	// KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0], msg-type [1], tickets [2], enc-part [3] }
	private static final class Message extends KrbMessage {
		/**
		 * Each field's context tag is its ordinal, from PVNO as [0] to ENC_PART as [3], so
		 * reordering the constants would change the tags.
		 */
		private enum Field implements EnumType {
			PVNO, MSG_TYPE, TICKETS, ENC_PART;

			public int getValue() {
				return ordinal();
			}

			public String getName() {
				return name();
			}
		}

		/**
		 * The entries follow the SEQUENCE order of the message, one per Field constant.
		 */
		private static final Asn1FieldInfo[] FIELDS = {
				new ExplicitField(Field.PVNO, Asn1Integer.class),
				new ExplicitField(Field.MSG_TYPE, Asn1Integer.class),
				new ExplicitField(Field.TICKETS, Tickets.class),
				new ExplicitField(Field.ENC_PART, EncryptedData.class) };

		Message() {
			super(KrbMessageType.KRB_CRED, FIELDS);
		}
	}
}
