package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.util.Vector;

/**
 * A credentials cache: a default principal and its credentials, in MIT's
 * ccache format (versions 0x0501 to 0x0504).
 */
public abstract class CredentialsCache {
	static CredentialsCache cache;
	String cacheName;

	int version;
	Vector<CCacheCredential> credentialsList = new Vector<CCacheCredential>();
	PrincipalName primaryPrincipal;

	/**
	 * Reads a whole cache: its version, its header (0x0504), its default
	 * principal unless one is set, then every credential to the end. A
	 * credential the stream can't make (its ticket isn't a ticket) is skipped.
	 */
	void readFrom(CCacheInputStream stream) throws IOException, KrbException {
		version = stream.readBytesAsInt(2);
		if (version < CCacheRecordSource.VERSION_0501 || version > CCacheRecordSource.VERSION_0504)
			throw new IOException("Unknown credentials cache version 0x" + Integer.toHexString(version));
		stream.version = version;
		if (version == CCacheRecordSource.VERSION_0504)
			stream.readHeader();
		PrincipalName principal = stream.readPrincipal();
		if (primaryPrincipal == null)
			primaryPrincipal = principal;
		credentialsList = new Vector<CCacheCredential>();
		while (true) {
			stream.mark(1);
			if (stream.read() < 0)
				break;
			stream.reset();
			CCacheCredential credential = stream.readCredential();
			if (credential != null)
				credentialsList.addElement(credential);
		}
	}

	public abstract void addCredentials(CCacheCredential creds);

	public abstract void save() throws IOException, KrbException;

	public abstract CCacheCredential[] getCredentials();

	public abstract CCacheCredential getCredential(PrincipalName principalName);

	public abstract CCacheCredential getCredential(LoginOptions loginOptions, PrincipalName principalName);

	public abstract CCacheCredential getTgt();

	public abstract PrincipalName getPrincipal();

	public abstract void reset();
}
