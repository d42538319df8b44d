package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Platform checks.
 */
public final class c {
	private c() {
	}

	/**
	 * @return true when the platform's default charset is EBCDIC
	 */
	public static boolean a() {
		return "A".getBytes(Charset.defaultCharset())[0] == (byte) 0xC1;
	}
}
