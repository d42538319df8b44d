package com.ibm.security.krb5.internal;

import java.util.Date;

/**
 * A Kerberos time, held in milliseconds since the epoch.
 */
public class KerberosTime {
	private final long time;

	public KerberosTime(long time) {
		this.time = time;
	}

	public static KerberosTime now() {
		return new KerberosTime(System.currentTimeMillis());
	}

	public long getTime() {
		return time;
	}

	public Date toDate() {
		return new Date(time);
	}

	/**
	 * @return the microseconds within the second (0 to 999999)
	 */
	public int getMicroSeconds() {
		return (int) (time % 1000L) * 1000;
	}
}
