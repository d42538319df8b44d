/*
 * Holds the state and header handling shared by wrap tokens, and picks which concrete token class
 * to build. The create factories turn a MessageProp's QOP and the key's encryption type into a
 * WrapAlgorithm through selectAlgorithm. They then build a byte-array or stream token for
 * algorithm types 6, 8 or 9, or an RC4 one for type 7. When sending, write emits the 8-byte header
 * from getHeader; when receiving, parseHeader splits a raw token into its fields. copy depends on
 * unwrap returning a token whose savedBytes are set, so verifyMic has data to check.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken3 extends Krb5Token {
	private static Debug debug = new Debug();
	private static final String[] messages;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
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
				mask = 2;
				break;
			case 1:
				mask = 103;
				break;
			case 2:
				mask = 97;
				break;
			case 3:
				mask = 53;
				break;
			default:
				mask = 81;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * The header is built from these pairs plus two sign-algorithm bytes. emptySealHeader takes
	 * the place of the seal bytes when no privacy is asked for.
	 */
	protected static final byte TOKEN_ID[] = { 2, 1 };
	protected static final byte[] fillerBytes = { -1, -1 };
	protected static final byte[] emptySealHeader = { -1, -1 };

	protected int sequenceNumber = 0;
	protected WrapAlgorithm algorithm = null;
	protected MessageProp msgProp = null;
	protected boolean initiator = true;
	protected EncryptionKey key = null;
	/**
	 * Data of a received token kept for a later verifyMic, set by the unwrapped-token constructor.
	 * copy reads its length, so it must be set on the token that unwrap returns.
	 */
	protected byte[] savedBytes = null;
	protected int mode;
	protected byte[] tokenHeader = null;
	protected byte[] checksum = null;

	protected WrapToken3(int mode, MessageProp msgProp, int sequenceNumber, boolean initiator, EncryptionKey key,
			WrapAlgorithm wrapAlg) throws GSSException {
		// Only modes 1, 2 and 3 pass. After that, msgProp, wrapAlg and key are each checked, and a
		// null one fails with BAD_QOP or FAILURE.
		if (mode != 1 && mode != 2 && mode != 3)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new Integer[] { new Integer(mode) });
		else
			this.mode = mode;
		if (msgProp == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11]);
		if (wrapAlg == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13]);
		if (key == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12]);
		this.msgProp = msgProp;
		algorithm = wrapAlg;
		this.sequenceNumber = sequenceNumber;
		this.initiator = initiator;
		this.key = key;
	}

	/**
	 * Leaves every field at its default and skips the checks the other constructors make.
	 */
	protected WrapToken3() {
	}

	/**
	 * Makes an unwrapped token (mode 3) that keeps the checksum and the data of
	 * the received token, for verifyMic.
	 */
	protected WrapToken3(int mode, MessageProp msgProp, int sequenceNumber, boolean initiator, EncryptionKey key,
			byte[] encryptedData, byte[] decryptedData, WrapAlgorithm wrapAlg) throws GSSException {
		this(mode, msgProp, sequenceNumber, initiator, key, wrapAlg);
		checksum = encryptedData;
		savedBytes = decryptedData;
	}

	// The key usage the data of a DES3 wrap token is sealed with
	static int getKeyUsage() {
		return Des3EType.KD_GSS_DES_WRAP;
	}

	// The algorithm that a received token's sign algorithm names
	static WrapAlgorithm createAlgorithm(int signAlgorithm, EncryptionKey key) {
		// Maps the sign algorithm to a type: 5 gives 8, 4 gives 7, and any other value gives 6. So
		// a received sign algorithm of 2 yields WrapAlgorithm(2, 6), and the key is not used.
		return new WrapAlgorithm(signAlgorithm, signAlgorithm == 5 ? 8 : signAlgorithm == 4 ? 7 : 6);
	}

	abstract byte[] wrap() throws GSSException;

	abstract Krb5Token unwrap() throws GSSException;

	/**
	 * Checks the checksum of an unwrapped token against the data it was
	 * received with.
	 */
	abstract void verifyMic(byte[] b, int off, int len) throws GSSException;

	byte[] encode() throws GSSException {
		return wrap();
	}

	// Unwraps the token and checks its checksum
	Krb5Token copy() throws GSSException {
		// unwrap yields a new token. verifyMic then runs over the whole of that token's
		// savedBytes, not this token's, before the new token is returned.
		WrapToken3 token = (WrapToken3) unwrap();
		token.verifyMic(token.savedBytes, 0, token.savedBytes.length);
		return token;
	}

	/**
	 * Types 8, 6 and 9 share the WrapToken class, and only type 7 gets the RC4 class. Any other
	 * type ends in a BAD_QOP error.
	 */
	static WrapToken3 create(int mode, byte inBuf[], int offset, int len, MessageProp msgProp, int sequenceNumber,
			boolean initiator, EncryptionKey key) throws GSSException {
		WrapAlgorithm wrapAlgorithm = selectAlgorithmFor(msgProp, key);
		switch (wrapAlgorithm.getType()) {
		case 8:
		case 6:
		case 9:
			return new WrapToken(mode, inBuf, offset, len, msgProp, sequenceNumber, initiator, key,
					wrapAlgorithm);

		case 7:
			return new RC4WrapToken(mode, inBuf, offset, len, msgProp, sequenceNumber, initiator, key, wrapAlgorithm);
		}
		I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[21], new Integer[] { new Integer(wrapAlgorithm.getType()) });
		return null;
	}

	static WrapToken3 create(int mode, InputStream is, MessageProp msgProp, int sequenceNumber, boolean initiator,
			EncryptionKey key) throws GSSException {
		// Makes the same choice by type as the byte-array create, but builds tokens that read
		// their bytes from the stream.
		WrapAlgorithm wrapAlgorithm = selectAlgorithmFor(msgProp, key);
		switch (wrapAlgorithm.getType()) {
		case 8:
		case 6:
		case 9:
			return new DefaultStreamWrapToken(mode, is, msgProp, sequenceNumber, initiator, key, wrapAlgorithm);

		case 7:
			return new RC4StreamWrapToken(mode, is, msgProp, sequenceNumber, initiator, key, wrapAlgorithm);
		}
		I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9], new Integer[] { new Integer(wrapAlgorithm.getType()) });
		return null;
	}

	static WrapAlgorithm selectAlgorithm(int qop, EncryptionKey key) throws GSSException {
		WrapAlgorithm wrapAlgorithm = null;
		int signAlgorithm = 0;
		// QOP 0 lets the key decide. Encryption type 16 gives WrapAlgorithm(5, 8), an RC4-HMAC
		// type gives (4, 7), and any other type gives (2, 6).
		if (qop == 0) {
			if (key == null)
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17]);
			int keyEType = key.getEType();
			if (keyEType == 16)
				wrapAlgorithm = new WrapAlgorithm(5, 8);
			else if (EncryptedData.isRc4HMacEncType(keyEType))
				wrapAlgorithm = new WrapAlgorithm(4, 7);
			else
				wrapAlgorithm = new WrapAlgorithm(2, 6);
			debug.out(6, messages[14] + wrapAlgorithm + messages[15] + keyEType);
		} else {
			// A non-zero QOP fixes the sign algorithm and is passed on as the second argument. QOP
			// 8 maps to 5, 6 to 2 and 7 to 4. QOP 9 picks by key type as QOP 0 does, so QOP 9 with
			// a type-16 key gives WrapAlgorithm(5, 9).
			if (qop == 8)
				signAlgorithm = 5;
			else if (qop == 6)
				signAlgorithm = 2;
			else if (qop == 7)
				signAlgorithm = 4;
			else if (qop == 9) {
				int keyEType = key.getEType();
				if (keyEType == 16)
					signAlgorithm = 5;
				else if (EncryptedData.isRc4HMacEncType(keyEType))
					signAlgorithm = 4;
				else
					signAlgorithm = 2;
			} else
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[18], new Integer[] { new Integer(qop) });
			wrapAlgorithm = new WrapAlgorithm(signAlgorithm, qop);
			debug.out(6, messages[16] + wrapAlgorithm);
		}
		return wrapAlgorithm;
	}

	private static WrapAlgorithm selectAlgorithmFor(MessageProp msgProp, EncryptionKey key) throws GSSException {
		// A null MessageProp is refused before its QOP is read.
		if (msgProp == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[8]);
		return selectAlgorithm(msgProp.getQOP(), key);
	}

	protected byte[] getHeader() throws GSSException {
		// Two bytes each for the ID, sign, seal and filler fields make 8. The check catches the
		// constant arrays changing size, since parseHeader reads the same fixed 8-byte layout.
		byte header[] = new byte[TOKEN_ID.length + 2 + 2 + fillerBytes.length];
		if (header.length != 8)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19],
					new Integer[] { new Integer(header.length), new Integer(8) });
		System.arraycopy(TOKEN_ID, 0, header, 0, TOKEN_ID.length);
		int offset = TOKEN_ID.length;
		byte temp[] = algorithm.getSignBytes();
		System.arraycopy(temp, 0, header, offset, temp.length);
		offset += temp.length;
		// Without privacy, the seal field is filled with emptySealHeader instead of the
		// algorithm's seal bytes.
		if (msgProp.getPrivacy())
			temp = algorithm.getSealBytes();
		else
			temp = emptySealHeader;
		System.arraycopy(temp, 0, header, offset, temp.length);
		offset += temp.length;
		System.arraycopy(fillerBytes, 0, header, offset, fillerBytes.length);
		return header;
	}

	protected void write(ByteArrayOutputStream os) throws GSSException {
		if (os == null)
			I18NException.throwIllegalArgumentException(messages[20]);
		byte header[] = getHeader();
		os.write(header, 0, header.length);
	}

	// Splits a token into header, sequence number, checksum and data
	protected ParsedToken2 parseHeader(byte message[]) throws Exception {
		// 16 bytes is the 8-byte header plus the 8-byte sequence number, the least a token can
		// have before its checksum.
		if (message == null || message.length < 16)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[5]);
		byte originalHeader[] = new byte[8];
		System.arraycopy(message, 0, originalHeader, 0, 8);
		int offset = 0;
		byte extractedId[] = new byte[TOKEN_ID.length];
		System.arraycopy(message, offset, extractedId, 0, TOKEN_ID.length);
		debug.out(10, messages[6]);
		debug.out(10, extractedId);
		if (!Arrays.equals(extractedId, TOKEN_ID))
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[7], new String[] {
					Byte.toString(extractedId[0]) + Byte.toString(extractedId[1]) });
		offset += TOKEN_ID.length;
		byte temp[] = new byte[2];
		System.arraycopy(message, offset, temp, 0, 2);
		// The sign field is read little-endian, while the seal field below is read big-endian.
		int signAlgorithm = WrapAlgorithm.readShortLittleEndian(temp);
		debug.out(10, messages[1] + signAlgorithm);
		offset += 2;
		temp = new byte[2];
		System.arraycopy(message, offset, temp, 0, 2);
		int sealAlgorithm = WrapAlgorithm.readShortBigEndian(temp);
		debug.out(10, messages[2] + sealAlgorithm);
		offset += 2;
		offset += fillerBytes.length;
		byte sequence[] = new byte[8];
		System.arraycopy(message, offset, sequence, 0, 8);
		debug.out(10, messages[3]);
		debug.out(10, sequence);
		offset += 8;
		// The checksum is 20 bytes when the seal algorithm is 8, or is 9 while this token's own
		// algorithm type is 8; otherwise it is 8 bytes. For example, a 30-byte message with seal 8
		// needs 16 + 20 = 36 bytes, so it is rejected as defective.
		int checksumSize = 8;
		if (sealAlgorithm == 8)
			checksumSize = 20;
		else if (sealAlgorithm == 9 && algorithm.getType() == 8)
			checksumSize = 20;
		if (message.length < offset + checksumSize)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[5]);
		temp = new byte[checksumSize];
		System.arraycopy(message, offset, temp, 0, temp.length);
		debug.out(10, messages[0]);
		debug.out(10, temp);
		offset += temp.length;
		// Whatever follows the checksum is the data, which is empty when the message ends right
		// after the checksum.
		int len = message.length - offset;
		byte data[] = new byte[len];
		System.arraycopy(message, offset, data, 0, len);
		debug.out(10, messages[4]);
		debug.out(10, data);
		return new ParsedToken2(signAlgorithm, sealAlgorithm, originalHeader, sequence, temp, data);
	}

	abstract byte[] getPayload() throws GSSException;

	int getSequenceNumber() {
		return sequenceNumber;
	}

}
