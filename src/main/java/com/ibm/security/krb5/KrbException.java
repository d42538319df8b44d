package com.ibm.security.krb5;

/**
 * A Kerberos error, with its Kerberos error code (0 when there is none).
 */
public class KrbException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int returnCode;

	public KrbException(int returnCode) {
		this(returnCode, "Kerberos error " + returnCode);
	}

	public KrbException(String message) {
		this(0, message);
	}

	public KrbException(int returnCode, String message) {
		super(message);
		this.returnCode = returnCode;
	}

	public int returnCode() {
		return returnCode;
	}
}
