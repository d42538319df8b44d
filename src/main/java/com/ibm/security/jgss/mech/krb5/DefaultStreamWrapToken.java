/*
 * Wraps an input stream as a token to be unwrapped. The constructor hands the settings to the
 * WrapToken base and keeps the stream. unwrap, allowed only in mode 2, reads the token bytes from
 * that stream with unwrapToken and passes them to parseToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class DefaultStreamWrapToken extends WrapToken {
	/**
	 * Filled once at class load by decode. Index 0 is the error for a wrong mode in unwrap, and
	 * index 1 is the error for a null stream.
	 */
	private static final String[] messages;

	static {
		String[] encoded = { "", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			messages[i] = decode(encoded[i]);
	}

	// Message keys are stored masked with a repeating five-value XOR key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 71;
				break;
			case 1:
				mask = 10;
				break;
			case 2:
				mask = 29;
				break;
			case 3:
				mask = 93;
				break;
			default:
				mask = 95;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private InputStream stream;

	protected DefaultStreamWrapToken(int mode, InputStream inStream, MessageProp msgProp, int sequenceNumber,
			boolean initiator, EncryptionKey key, WrapAlgorithm algorithm) throws GSSException {
		super(mode, msgProp, sequenceNumber, initiator, key, algorithm);
		// A null stream is refused here, so unwrap can read from stream without checking it again.
		if (inStream != null)
			stream = inStream;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
	}

	@Override
	Krb5Token unwrap() throws GSSException {
		if (mode != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { new Integer(mode) });
		return parseToken(unwrapToken(stream));
	}
}
