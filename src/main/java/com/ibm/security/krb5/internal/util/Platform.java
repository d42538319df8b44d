package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Platform checks.
 */
public final class Platform {
	private Platform() {
	}

	/**
	 * @return true when the platform's default charset is EBCDIC
	 */
	public static boolean isEbcdic() {
		return "A".getBytes(Charset.defaultCharset())[0] == (byte) 0xC1;
	}
}
