/*
 * Serializes a default principal and its credentials into a credentials cache stream.
 * writePrincipal must be called once, before any credential, because it writes the version and
 * header. Each writeCredentials call then appends one credential, field by field. Every
 * length-prefixed item is a 4-byte count followed by its bytes. The version decides the byte
 * order, the key layout and how principal names are counted, and close closes the underlying
 * stream.
 */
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
import java.nio.ByteOrder;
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
		writeInt(key.getEType(), 2);
		if (version == VERSION_0503)
			writeInt(key.getEType(), 2);
		writeData(key.getBytes());
		for (KerberosTime time : new KerberosTime[] { credential.authTime, credential.startTime,
				credential.endTime, credential.renewTill })
			writeInt((int) (time.getTime() / 1000L), 4);
		out.writeByte(credential.isEncInSKey ? 1 : 0);
		boolean[] flags = credential.ticketFlags.toBooleanArray();
		int bits = 0;
		// flags[0] is the top bit, and flag i sets 0x80000000 >>> i, so a set of flags where only
		// flags[1] is true gives 0x40000000. Flags past index 31 are dropped.
		for (int i = 0; i < flags.length && i < 32; i++) {
			if (flags[i])
				bits |= 0x80000000 >>> i;
		}
		writeInt(bits, 4);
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
			writeInt(name.getNameType(), 4);
		// Version 0x0501 writes no name type and counts the realm among the components, so a name
		// with two components gets a count of 3.
		writeInt(version == VERSION_0501 ? names.length + 1 : names.length, 4);
		writeData(name.getRealmString().getBytes(StandardCharsets.UTF_8));
		for (String component : names)
			writeData(component.getBytes(StandardCharsets.UTF_8));
	}

	private void writeAddresses(HostAddresses addresses) throws IOException {
		// Null addresses, like null authorization data below, are written as a zero count.
		HostAddress[] list = addresses == null ? new HostAddress[0] : addresses.getAddresses();
		writeInt(list.length, 4);
		for (HostAddress address : list) {
			writeInt(address.getAddrType(), 2);
			writeData(address.getAddress());
		}
	}

	private void writeAuthData(AuthorizationData authData) throws IOException {
		AuthorizationDataEntry[] entries = authData == null ? new AuthorizationDataEntry[0] : authData.getEntries();
		writeInt(entries.length, 4);
		for (AuthorizationDataEntry entry : entries) {
			writeInt(entry.getType(), 2);
			writeData(entry.getData());
		}
	}

	private void writeTicket(Ticket ticket) throws IOException, Asn1Exception {
		// A missing ticket is written as zero-length data.
		writeData(ticket == null ? new byte[0] : ticket.asn1Encode());
	}

	private void writeData(byte[] data) throws IOException {
		writeInt(data.length, 4);
		out.write(data);
	}

	// Versions 0x0501 and 0x0502 keep their integers in the host's byte order, the others big-endian.
	private void writeInt(int value, int bytes) throws IOException {
		// Example: the value 0x0102 written as 2 bytes comes out as 0x01, 0x02 big-endian and as
		// 0x02, 0x01 little-endian, because out.write keeps only the low 8 bits of each shifted
		// value.
		boolean littleEndian = version <= VERSION_0502 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		for (int i = 0; i < bytes; i++)
			out.write(value >>> 8 * (littleEndian ? i : bytes - 1 - i));
	}
}
