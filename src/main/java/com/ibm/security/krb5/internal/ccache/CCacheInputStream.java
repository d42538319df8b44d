/*
 * Reads the records of a Kerberos credential cache from a wrapped stream, using the primitive
 * readers it inherits (readBytesAsInt, readIntValue, readShortValue, readString, readData).
 * readHeader parses the tagged header, readPrincipal decodes a name, and readCredential calls the
 * field readers in the exact order the entries sit in the stream. The inherited version value
 * changes how principals and keys are laid out, so it must match the data before these readers
 * run. Debug output is built only when level 3 is on, and its text comes from a static table
 * filled once when the class loads.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.util.StringTokenizer;

/**
 * CCacheInputStream contains methods for reading primitive
 * data from a ccache file.
 */
public class CCacheInputStream extends com.ibm.security.krb5.internal.util.KrbDataInputStream implements CCacheRecordSource {

    /**
     * Constructs InputStream from a InputStream.
     *
     * @param is InputStream
     */
    public CCacheInputStream(java.io.InputStream is) {
        super(is);
    }

    /**
     * Read header records from CCache.
     */
    public CCacheHeader readHeader() throws java.io.IOException {
        char[] headerbuf = new char[1024];
        int length, tag, time_offset, usec_offset;
        tag = -1;
        Integer TIME_OFFSET = null;
        Integer USEC_OFFSET = null;

        length = readBytesAsInt(2);

        if (length < 0)
            I18NException.throwIOException(CCacheInputStream.messages[23]);

        if (length > headerbuf.length)
            I18NException.throwIOException(CCacheInputStream.messages[24]);

        while (length > 0) {
            tag = readBytesAsInt(2);
            int len = readBytesAsInt(2);
            switch (tag) {
                case 1:
                    time_offset = readBytesAsInt(4);
                    // The offsets stay null unless a tag-1 entry was present, so callers can tell
                    // that no offsets were stored.
                    TIME_OFFSET = new Integer(time_offset);
                    usec_offset = readBytesAsInt(4);
                    USEC_OFFSET = new Integer(usec_offset);
                    break;
            }
            length -= 4 + len;
        }

        return new CCacheHeader(length, tag, TIME_OFFSET, USEC_OFFSET);
    }

    /**
     * Read principal name from CCache.
     */
    public PrincipalName readPrincipal() throws java.io.IOException, RealmException {
        int nameType;
        if (version == 0x0501)
            nameType = 0;
        else
            nameType = readIntValue();

        int nameLength = readIntValue();
        if (version == 0x0501) {
            nameLength--;
        }
        if (nameLength < 0)
            I18NException.throwIOException(CCacheInputStream.messages[1], new Integer[]{new Integer(nameLength)});

        String realm = readString();
        if (Krb5Debug.on(3)) {
            new Krb5Debug(CCacheInputStream.messages[4] + Thread.currentThread().getName() + CCacheInputStream.messages[3]).out(3, CCacheInputStream.messages[6] + realm);
        }

        // A count of 0 is allowed and gives a principal with an empty component array.
        String names[] = new String[nameLength];
        for (int i = 0; i < names.length; i++) {
            names[i] = readString();
        }

        PrincipalName pName = new PrincipalName(nameType, names,
                new Realm(realm));
        if (Krb5Debug.on(3)) {
            new Krb5Debug(CCacheInputStream.messages[2] + Thread.currentThread().getName() + CCacheInputStream.messages[0]).out(3, CCacheInputStream.messages[5] + pName);
        }

        return pName;
    }

    /**
     * Read 4 timestamps, in milliseconds.
     *
     * @return the 4 timestamps
     */
    long[] readTimes() throws java.io.IOException {
        long[] times = new long[4];
        for (int i = 0; i < times.length; i++) {
            times[i] = 1000L * readIntValue();
        }
        return times;
    }

    /**
     * Read a key from CCache.
     */
    EncryptionKey readKey()
            throws java.io.IOException {
        int keyType = readShortValue();
        // Version 0x0503 stores an extra 2-byte field between the type and the data. It is read
        // and discarded so the key bytes start at the right place.
        if (version == 0x0503)
            readShortValue(); // skip null

        byte[] data = readData();
        return new EncryptionKey(keyType, data);
    }

    /**
     * Read host addresses.
     *
     * @return HostAddresses
     */
    HostAddresses readAddresses()
            throws java.io.IOException, KrbApErrException {
        int count = readIntValue();
        if (count == 0) return null;
        if (count > 0) {
            HostAddress[] addrs = new HostAddress[count];
            for (int i = 0; i < addrs.length; i++) {
                int addrType = readShortValue();
                byte[] addrData = readData();
                addrs[i] = new HostAddress(addrType, addrData);
            }
            return new HostAddresses(addrs);
        } else {
            I18NException.throwIOException(CCacheInputStream.messages[21], new Integer[]{new Integer(count)});
        }
        // Reached only if the helper above returns instead of throwing, since the compiler cannot
        // see that it always throws.
        return null;
    }

    /**
     * Read authorization data.
     *
     * @return AuthorizationData
     */
    AuthorizationData readAuthData()
            throws java.io.IOException {
        int count = readIntValue();
        if (count == 0) return null;
        if (count > 0) {
            AuthorizationDataEntry[] entries = new AuthorizationDataEntry[count];
            for (int i = 0; i < entries.length; i++) {
                int adType = readShortValue();
                byte[] adData = readData();
                entries[i] = new AuthorizationDataEntry(adType, adData);
            }
            return new AuthorizationData(entries);
        } else {
            I18NException.throwIOException(CCacheInputStream.messages[22], new Integer[]{new Integer(count)});
        }
        return null;
    }

    /**
     * Read octets: a length followed by that many bytes.
     *
     * @return octets, or null if the length is zero
     */
    byte[] readOctets() throws java.io.IOException {
        // A zero length returns null instead of an empty array, which readCredential uses to
        // decide whether a ticket is present.
        byte[] data = null;
        int length = readBytesAsInt(4);
        if (length == 0) return null;
        if (length < 0)
            throw new java.io.IOException("Invalid octet length: " + length);
        data = new byte[length];
        read(data, 0, length);
        return data;
    }

	/**
	 * Returns false when the Realm constructor throws for this text, or when any character is at
	 * or above 0x8D.
	 */
	boolean isAsciiRealm(String realm) {
		try {
			new Realm(realm);
		} catch(Exception e) {
			return false;
		}
		StringTokenizer parser = new StringTokenizer(realm, "");
		while(parser.hasMoreTokens()) {
			String next = parser.nextToken();
			for(int i = 0; i < next.length(); i++) {
				if(next.charAt(i) >= 0x8D) {
					return false;
				}
			}
		}
		return true;
	}

    /**
     * A single byte where 0 means false and any other value means true; readCredential uses it for
     * the session-key flag.
     */
    boolean readBoolean() throws java.io.IOException {
        int val;
        val = read();
        if (val == 0) return false;
        return true;
    }

    /**
     * Reads flags of a ticket.
     *
     * @return boolean array of ticket flags
     */
    boolean[] readTicketFlags() throws java.io.IOException {
        boolean flags[] = new boolean[12];
        int bits = readIntValue();

        if ((bits & 0x40000000) == 0x40000000)
            flags[1] = true;

        if ((bits & 0x20000000) == 0x20000000)
            flags[2] = true;

        if ((bits & 0x10000000) == 0x10000000)
            flags[3] = true;

        if ((bits & 0x8000000) == 0x8000000)
            flags[4] = true;

        if ((bits & 0x4000000) == 0x4000000)
            flags[5] = true;

        if ((bits & 0x2000000) == 0x2000000)
            flags[6] = true;

        if ((bits & 0x1000000) == 0x1000000)
            flags[7] = true;

        if ((bits & 0x800000) == 0x800000)
            flags[8] = true;

        if ((bits & 0x400000) == 0x400000)
            flags[9] = true;

        if ((bits & 0x200000) == 0x200000)
            flags[10] = true;

        if ((bits & 0x100000) == 0x100000)
            flags[11] = true;

        // Builds a text list of the set flags only when level-3 debugging is on, so normal reads
        // pay no string cost.
        if (Krb5Debug.on(3)) {
            Krb5Debug krb5debug = new Krb5Debug(CCacheInputStream.messages[13] + Thread.currentThread().getName() + CCacheInputStream.messages[20]);
            String flagcont = CCacheInputStream.messages[8];
            if (flags[1]) flagcont += CCacheInputStream.messages[18];
            if (flags[2]) flagcont += CCacheInputStream.messages[11];
            if (flags[3]) flagcont += CCacheInputStream.messages[15];
            if (flags[4]) flagcont += CCacheInputStream.messages[17];
            if (flags[5]) flagcont += CCacheInputStream.messages[12];
            if (flags[6]) flagcont += CCacheInputStream.messages[9];
            if (flags[7]) flagcont += CCacheInputStream.messages[7];
            if (flags[8]) flagcont += CCacheInputStream.messages[19];
            if (flags[9]) flagcont += CCacheInputStream.messages[16];
            if (flags[10]) flagcont += CCacheInputStream.messages[10];
            if (flags[11]) flagcont += CCacheInputStream.messages[14];
            krb5debug.out(3, flagcont);
        }
        return flags;
    }

    /**
     * Reads CredCache from CCACHE file.
     */
    CCacheCredential readCredential() throws java.io.IOException, RealmException, KrbApErrException, Asn1Exception {
        PrincipalName client, server;
        client = server = null;
        try {
            // A failure here is swallowed and leaves client null, so the method goes on reading
            // the remaining fields and returns null at the end.
            client = readPrincipal();
        } catch (Exception e) {
        }

        if (Krb5Debug.on(3)) {
            new Krb5Debug(CCacheInputStream.messages[28] + Thread.currentThread().getName() + CCacheInputStream.messages[33]).out(3, CCacheInputStream.messages[27] + client);
        }
        try {
            server = readPrincipal();
        } catch (Exception e) {
        }

        if (Krb5Debug.on(3)) {
            new Krb5Debug(CCacheInputStream.messages[37] + Thread.currentThread().getName() + CCacheInputStream.messages[35]).out(3, CCacheInputStream.messages[30] + server);
        }
        EncryptionKey key = readKey();

        if (Krb5Debug.on(3)) {
            new Krb5Debug(CCacheInputStream.messages[38] + Thread.currentThread().getName() + CCacheInputStream.messages[31]).out(3, CCacheInputStream.messages[25] + key.getEType());
        }
        long[] times = readTimes();
        // The array order from readTimes fixes which time is which: index 0 first, 1 start, 2 end,
        // 3 renew-till.
        KerberosTime firstTime = new KerberosTime(times[0]);
        KerberosTime startTime = new KerberosTime(times[1]);
        KerberosTime endTime = new KerberosTime(times[2]);
        KerberosTime renewTill = new KerberosTime(times[3]);

        if (Krb5Debug.on(3)) {
            Krb5Debug krb5debug = new Krb5Debug(CCacheInputStream.messages[36] + Thread.currentThread().getName() + CCacheInputStream.messages[29]);
            krb5debug.out(3, CCacheInputStream.messages[34] + firstTime.toDate().toString());
            krb5debug.out(3, CCacheInputStream.messages[39] + startTime.toDate().toString());
            krb5debug.out(3, CCacheInputStream.messages[26] + endTime.toDate().toString());
            krb5debug.out(3, CCacheInputStream.messages[32] + renewTill.toDate().toString());
        }

        boolean skey = readBoolean();
        boolean[] flags = readTicketFlags();
        TicketFlags tFlags = new TicketFlags(flags);
        HostAddresses addrs = readAddresses();
        AuthorizationData auData = readAuthData();
        byte[] tktData = readOctets();
        byte[] tktData2 = readOctets();
        // Tickets are parsed only here, after all bytes of the entry have been read. Any exception
        // from Ticket or CCacheCredential is turned into a null result.
        try {
            if (client == null || server == null) {
                return null;
            }
            return new CCacheCredential(client, server, key,
                    firstTime, startTime, endTime, renewTill,
                    skey, tFlags, addrs,
                    auData,
                    (tktData != null ? new Ticket(tktData) : null),
                    (tktData2 != null ? new Ticket(tktData2) : null));
        } catch (Exception e) {
            return null;
        }
    }

    // The strings are stored XOR-encoded and decoded when the class loads.
    static {
        // There are 40 entries to match the 40-slot pieces array and the highest message index
        // used above, 39.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String pieces[] = new String[40];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = decode(encoded[i]);
        }
        // The table is published only after every entry is decoded, so the final field is assigned
        // exactly once.
        messages = pieces;
    }

    /**
     * XORs each character with one of five keys picked by its position modulo 5, so position 5
     * reuses the key of position 0. The result is interned, so equal decoded texts share one
     * String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Filled only by the static initializer and read by index throughout the class, so adding a
     * message means growing both the encoded list and the pieces array.
     */
    private static final String[] messages;
}
