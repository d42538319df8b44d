package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user.dir system property.
 */
class UserDirAction implements PrivilegedAction {
	public Object run() {
		return System.getProperty("user.dir");
	}
}
