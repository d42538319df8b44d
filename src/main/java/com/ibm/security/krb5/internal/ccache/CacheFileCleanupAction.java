package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the name of the file a file cache is kept in, for its reset to
 * delete.
 */
class CacheFileCleanupAction implements PrivilegedAction<String> {
	private final FileCredentialsCache cache;

	CacheFileCleanupAction(FileCredentialsCache cache) {
		this.cache = cache;
	}

	public String run() {
		return cache.cacheName;
	}
}
