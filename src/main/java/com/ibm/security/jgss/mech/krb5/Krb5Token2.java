package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 MIC tokens (token id 04 04) of an AES key.
 * Token types: 1 a message to sign, 2 a received token, 3 a received token
 * ready to verify.
 */
abstract class Krb5Token2 extends Krb5Token {

	protected int type;
	// true on the context initiator's side
	protected boolean initiator;
	protected EncryptionKey key;
	protected int sequenceNumber;
	protected byte[] iv;
	// the received header and MIC
	protected byte[] receivedHeader;
	protected byte[] checksum;

	Krb5Token2(int tokenType, MessageProp msgProp, int sequenceNumber, boolean initiator,
			EncryptionKey sk, byte[] signBuf) {
		this.type = tokenType;
		this.sequenceNumber = sequenceNumber;
		this.initiator = initiator;
		this.key = sk;
		this.checksum = signBuf;
	}

	Krb5Token2(int tokenType, MessageProp msgProp, int sequenceNumber, boolean initiator,
			EncryptionKey sk, byte[] signBuf, byte[] header, byte[] iv) {
		this(tokenType, msgProp, sequenceNumber, initiator, sk, signBuf);
		this.receivedHeader = header;
		this.iv = iv;
	}

	abstract Krb5Token decode() throws GSSException;

	abstract void verify(byte[] data, int offset, int len) throws GSSException;

	abstract byte[] getPayload() throws GSSException;

	@Override
	Krb5Token copy() throws GSSException {
		return decode();
	}

	/**
	 * @return token id, flags (SentByAcceptor, 0x01, on the acceptor's side), filler and the
	 *         8 sequence number bytes
	 */
	byte[] getHeader() throws GSSException {
		byte[] header = { 0x04, 0x04, (byte) (initiator ? 0 : 0x01), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] seq = new Krb5ChecksumHelper().makeSequenceNumberBytes(sequenceNumber, initiator, key);
		System.arraycopy(seq, 0, header, 8, 8);
		return header;
	}

	/**
	 * @return the keyed checksum of the data followed by the header
	 */
	byte[] keyedChecksum(byte[] header, byte[] data, EncryptionKey key, int usage, boolean keyed)
			throws GSSException {
		try {
			return Krb5Token3.keyedChecksum(header, data, 0, data.length, usage, key);
		} catch (KrbCryptoException e) {
			throw new GSSException(GSSException.FAILURE, e.returnCode(), e.getMessage());
		}
	}

	Krb5UnwrapResult parseMicToken(byte[] token) throws GSSException {
		if (token.length < 16 || token[0] != 0x04 || token[1] != 0x04) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not an RFC 4121 MIC token");
		}
		byte[] header = new byte[16];
		byte[] seq = new byte[8];
		byte[] signBuf = new byte[token.length - 16];
		System.arraycopy(token, 0, header, 0, 16);
		System.arraycopy(token, 8, seq, 0, 8);
		System.arraycopy(token, 16, signBuf, 0, signBuf.length);
		return new Krb5UnwrapResult(header, seq, signBuf, iv);
	}

	/**
	 * @return all the bytes of the stream: an RFC 4121 token has no framing
	 */
	byte[] readToken(InputStream is) throws GSSException {
		try {
			return is.readAllBytes();
		} catch (IOException e) {
			throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
		}
	}
}
