package com.ibm.security.krb5.internal.crypto;

/**
 * Sets DES key parity.
 */
public final class DesKeyParity {
	private DesKeyParity() {
	}

	/**
	 * Gives each of the 8 bytes at off odd parity, changing its lowest bit.
	 */
	public static void setOddParity(byte[] key, int off) {
		for (int i = off; i < off + 8; i++) {
			int b = key[i] & 0xfe;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}
