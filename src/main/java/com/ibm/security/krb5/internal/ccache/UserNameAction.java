package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user.name system property.
 */
class UserNameAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("user.name");
	}
}
