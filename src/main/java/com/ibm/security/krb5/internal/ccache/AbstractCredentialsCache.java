/*
 * Declares the cache operations a concrete credentials cache must supply: checking a file, adding,
 * listing and looking up credentials, naming the principal and saving. It also gives static access
 * to the shared cache field inherited from CredentialsCache, and a reset that clears that field.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.io.IOException;

public abstract class AbstractCredentialsCache extends CredentialsCache {
	
    // Returns the shared cache instance.
    static CredentialsCache getCache(PrincipalName principalName) {
		return cache;
    }
    
    static CredentialsCache getCache(PrincipalName principalName, File fileName) {
		return cache;
    }
	
    // Clears the shared cache instance.
    @Override
    public void reset() {
		// After this, both getCache forms return null until something sets the shared field again.
		cache = null;
    }
    
    public abstract boolean fileExists(String fileName);
    
    @Override
    public abstract void addCredentials(CCacheCredential creds);
    
    @Override
    public abstract void save() throws IOException, KrbException;
    
    @Override
    public abstract CCacheCredential[] getCredentials();
    
    @Override
    public abstract CCacheCredential getCredential(PrincipalName principalName);
    
    @Override
    public abstract PrincipalName getPrincipal();
}
