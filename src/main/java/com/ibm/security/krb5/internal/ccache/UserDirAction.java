package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user.dir system property.
 */
class UserDirAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("user.dir");
	}
}
