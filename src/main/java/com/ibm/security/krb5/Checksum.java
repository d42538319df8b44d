package com.ibm.security.krb5;

/**
 * A Kerberos checksum: its type and bytes.
 */
public class Checksum {
	private final byte[] bytes;
	private final int type;

	public Checksum(byte[] bytes, int type) {
		this.bytes = bytes.clone();
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
