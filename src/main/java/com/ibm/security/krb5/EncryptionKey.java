package com.ibm.security.krb5;

/**
 * A Kerberos key: its encryption type and key bytes.
 */
public class EncryptionKey {
	private final int eType;
	private final byte[] bytes;

	public EncryptionKey(int eType, byte[] bytes) {
		this.eType = eType;
		this.bytes = bytes.clone();
	}

	public int getEType() {
		return eType;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
