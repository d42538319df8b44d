package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token.
 */
class Krb5UnwrapResult {

	private final byte[] header;
	private final byte[] sequenceNumberBytes;
	private final byte[] signBuf;
	private final byte[] iv;

	Krb5UnwrapResult(byte[] header, byte[] sequenceNumberBytes, byte[] signBuf, byte[] iv) {
		this.header = header;
		this.sequenceNumberBytes = sequenceNumberBytes;
		this.signBuf = signBuf;
		this.iv = iv;
	}

	/** @return the 16-byte header */
	byte[] getHeader() {
		return header;
	}

	/** @return the 8 sequence number bytes */
	byte[] getSequenceNumberBytes() {
		return sequenceNumberBytes;
	}

	/** @return the checksum after the header */
	byte[] getSignBuf() {
		return signBuf;
	}

	byte[] getIv() {
		return iv;
	}
}
