package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a credentials cache in MIT's format, exactly as
 * {@link CCacheInputStream} reads it: the version and (0x0504) an empty
 * header before the default principal, then the credentials.
 */
public class CacheWriter implements CCacheRecordSource {
	private final DataOutputStream out;
	private final int version;

	public CacheWriter(OutputStream os) {
		this(os, VERSION_0504);
	}

	public CacheWriter(OutputStream os, int version) {
		this.out = new DataOutputStream(os);
		this.version = version;
	}

	/**
	 * Writes the cache's version and header, then its default principal.
	 */
	public void writePrincipal(PrincipalName principal) throws IOException {
		out.writeShort(version);
		if (version == VERSION_0504)
			out.writeShort(0);
		writeName(principal);
	}

	public void writeCredentials(CCacheCredential credential) throws IOException, Asn1Exception {
		writeName(credential.client);
		writeName(credential.server);
		EncryptionKey key = credential.key;
		out.writeShort(key.getEType());
		if (version == VERSION_0503)
			out.writeShort(key.getEType());
		writeData(key.getBytes());
		for (KerberosTime time : new KerberosTime[] { credential.authTime, credential.startTime,
				credential.endTime, credential.renewTill })
			out.writeInt((int) (time.getTime() / 1000L));
		out.writeByte(credential.isEncInSKey ? 1 : 0);
		boolean[] flags = credential.ticketFlags.toBooleanArray();
		int bits = 0;
		for (int i = 0; i < flags.length && i < 32; i++) {
			if (flags[i])
				bits |= 0x80000000 >>> i;
		}
		out.writeInt(bits);
		writeAddresses(credential.addresses);
		writeAuthData(credential.authData);
		writeTicket(credential.ticket);
		writeTicket(credential.secondTicket);
	}

	public void close() throws IOException {
		out.close();
	}

	private void writeName(PrincipalName name) throws IOException {
		String[] names = name.getNameStrings();
		if (version != VERSION_0501)
			out.writeInt(name.getNameType());
		out.writeInt(version == VERSION_0501 ? names.length + 1 : names.length);
		writeData(name.getRealmString().getBytes(StandardCharsets.UTF_8));
		for (String component : names)
			writeData(component.getBytes(StandardCharsets.UTF_8));
	}

	private void writeAddresses(HostAddresses addresses) throws IOException {
		HostAddress[] list = addresses == null ? new HostAddress[0] : addresses.getAddresses();
		out.writeInt(list.length);
		for (HostAddress address : list) {
			out.writeShort(address.getAddrType());
			writeData(address.getAddress());
		}
	}

	private void writeAuthData(AuthorizationData authData) throws IOException {
		AuthorizationDataEntry[] entries = authData == null ? new AuthorizationDataEntry[0] : authData.getEntries();
		out.writeInt(entries.length);
		for (AuthorizationDataEntry entry : entries) {
			out.writeShort(entry.getType());
			writeData(entry.getData());
		}
	}

	private void writeTicket(Ticket ticket) throws IOException, Asn1Exception {
		writeData(ticket == null ? new byte[0] : ticket.asn1Encode());
	}

	private void writeData(byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}
}
