package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the cache that KRB5CCNAME names, without a FILE: prefix, or null.
 */
class CacheNameAction implements PrivilegedAction<String> {
	public String run() {
		String name = System.getenv("KRB5CCNAME");
		if (name != null && name.startsWith("FILE:"))
			name = name.substring("FILE:".length());
		return name;
	}
}
