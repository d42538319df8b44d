/*
 * Decodes a wrap token that arrives on an input stream. The constructor keeps the stream and
 * passes everything else to WrapToken2. decode() checks that the token is type 2, reads the token
 * bytes from the stream with readToken, and hands them to the inherited decrypt, which returns a
 * parsed type-3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken2
{
	private InputStream ins;

	// messages are stored XOR-scrambled and decoded when the class is loaded
	private static final String[] MESSAGES = {
		decode(""), decode("")
	};

private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	int index = 0;
	while (index < chars.length) {
		int mask;
		switch (index % 5) {
			case 0:
				mask = 109;
				break;
			case 1:
				mask = 20;
				break;
			case 2:
				mask = 41;
				break;
			case 3:
				mask = 96;
				break;
			default:
				mask = 118;
				break;
		}
		chars[index] = (char) (chars[index] ^ mask);
		index++;
	}
	return new String(chars).intern();
}

protected StreamWrapToken(int tokenType, InputStream ins, MessageProp msgProp, int sequenceNumber,
		boolean initiator, EncryptionKey sk, byte signBuf[]) throws GSSException
{
	super(tokenType, msgProp, sequenceNumber, initiator, sk, signBuf);

	// A null stream raises a FAILURE GSSException here, so decode never reads from a missing
	// stream.
	if (ins != null) 
		this.ins = ins;
	else
		I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[0]);

}

@Override
Krb5Token decode() throws GSSException {

	// Only received (type 2) tokens can be decoded; any other type raises FAILURE before the
	// stream is touched.
	if (type != 2) {
		I18NException.throwGSSException(GSSException.FAILURE, 0,
				MESSAGES[1], new Integer[] {new Integer(type)});
	}

	byte [] token = readToken(ins);
		
	return decrypt(token);
    }
}
