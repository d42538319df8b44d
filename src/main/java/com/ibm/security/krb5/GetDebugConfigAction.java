package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug property.
 */
class GetDebugConfigAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("com.ibm.security.krb5.Krb5Debug");
	}
}
