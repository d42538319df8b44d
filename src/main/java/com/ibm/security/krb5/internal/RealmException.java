/*
 * Signals a bad realm name, such as the empty one that Realm rejects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An invalid Kerberos realm.
 */
public class RealmException extends KrbException {
	private static final long serialVersionUID = 1L;

	public RealmException(String message) {
		super(message);
	}
}
