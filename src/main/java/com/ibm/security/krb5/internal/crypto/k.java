package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes random confounders.
 */
public final class k {
	private static final SecureRandom random = new SecureRandom();

	private k() {
	}

	/**
	 * @return n random bytes
	 */
	public static byte[] a(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		return bytes;
	}
}
