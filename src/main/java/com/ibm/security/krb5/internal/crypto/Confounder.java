/*
 * Fills each new array from one shared SecureRandom, so every call returns n fresh random bytes.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes random confounders.
 */
public final class Confounder {
	private static final SecureRandom random = new SecureRandom();

	private Confounder() {
	}

	/**
	 * @return n random bytes
	 */
	public static byte[] bytes(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}
}
