package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the name of the file a file cache is kept in, for its reset to
 * delete.
 */
class CacheFileCleanupAction implements PrivilegedAction {
	CacheFileCleanupAction(FileCredentialsCache cache) {
		// every file cache shares the one static cache name
	}

	public Object run() {
		return CredentialsCache.cacheName;
	}
}
