/*
 * Wraps a realm name that is checked only to be non-null and non-empty; toString returns it
 * unchanged.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {
	private final String name;

	public Realm(String name) throws RealmException {
		if (name == null || name.isEmpty())
			throw new RealmException("A realm name can't be empty");
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
