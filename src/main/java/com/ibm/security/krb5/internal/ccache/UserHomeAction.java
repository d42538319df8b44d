package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user.home system property.
 */
class UserHomeAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("user.home");
	}
}
