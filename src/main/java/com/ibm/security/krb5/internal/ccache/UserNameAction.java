package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user.name system property.
 */
class UserNameAction implements PrivilegedAction {
	public Object run() {
		return System.getProperty("user.name");
	}
}
