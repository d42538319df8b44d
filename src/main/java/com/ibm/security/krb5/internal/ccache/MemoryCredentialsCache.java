/*
 * Keeps Kerberos credentials in memory, reading them from a caller's InputStream and writing them
 * to a caller's OutputStream instead of a named file. The constructors decide which directions
 * exist: an input stream fills the list and the principal at construction, and an output stream
 * becomes the writer that save uses. addCredentials and the lookups work on the inherited
 * credentials list as the file cache does, except that null credentials are rejected and getTgt
 * checks only a server name prefix. reset drops the list, the principal and the writer.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MemoryCredentialsCache extends CredentialsCache
{
    /**
     * Target for save; null means save fails. Only the constructors set it, and reset clears it.
     */
    private CacheWriter writer;
    /**
     * Text table filled once at class load. Its entries supply the argument-check messages, the
     * save failure text, debug message pieces and, in slot 12, the server-name prefix used by
     * getTgt.
     */
    private static final String[] strings;
    
    static {
        // Each pass of the decode loop turns one encoded entry into an interned string at index.
        // The state switch then picks the next slot, so slots fill in the order 0, 1, up to 12,
        // and case 11 publishes the array to strings. Adding an entry needs a larger array and one
        // more case.
        final String[] array = new String[13];
        String[] target = array;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            final int current = state;
            final char[] charArray = encoded.toCharArray();
            final int length = charArray.length;
            int position = 0;
            int limit = length;
            final char[] buffer = charArray;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        final char ch = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0: {
                                key = 39;
                                break;
                            }
                            case 1: {
                                key = 84;
                                break;
                            }
                            case 2: {
                                key = 33;
                                break;
                            }
                            case 3: {
                                key = 93;
                                break;
                            }
                            default: {
                                key = 64;
                                break;
                            }
                        }
                        work[offset] = (char)(ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    decoded = 1;
                    continue;
                }
                if (limit <= position) {
                    final String intern = new String(buffer).intern();
                    switch (current) {
                        case 0: {
                            target[index] = intern;
                            target = array;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        }
                        case 1: {
                            target[index] = intern;
                            target = array;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        }
                        case 2: {
                            target[index] = intern;
                            target = array;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        }
                        case 3: {
                            target[index] = intern;
                            target = array;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue decode;
                        }
                        case 4: {
                            target[index] = intern;
                            target = array;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue decode;
                        }
                        case 5: {
                            target[index] = intern;
                            target = array;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue decode;
                        }
                        case 6: {
                            target[index] = intern;
                            target = array;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue decode;
                        }
                        case 7: {
                            target[index] = intern;
                            target = array;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue decode;
                        }
                        case 8: {
                            target[index] = intern;
                            target = array;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue decode;
                        }
                        case 9: {
                            target[index] = intern;
                            target = array;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue decode;
                        }
                        case 10: {
                            target[index] = intern;
                            target = array;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue decode;
                        }
                        case 11: {
                            target[index] = intern;
                            strings = array;
                            break decode;
                        }
                        default: {
                            target[index] = intern;
                            target = array;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                        }
                    }
                }
                decoded = 0;
            }
        }
    }
    
    /**
     * Read-only form: the whole cache is parsed from the stream during construction, and the
     * CCacheInputStream wrapper is closed in finally even if parsing fails. The principal is set
     * before readFrom runs. A null stream is rejected through
     * I18NException.throwIllegalArgumentException with slot 0.
     */
    public MemoryCredentialsCache(final PrincipalName principal, final InputStream inputStream) throws IOException, KrbException {
        this.writer = null;
        if (inputStream != null) {
            final CCacheInputStream stream = new CCacheInputStream(inputStream);
            this.primaryPrincipal = principal;
            try {
                this.readFrom(stream);
            }
            finally {
                stream.close();
            }
        }
        else {
            I18NException.throwIllegalArgumentException(MemoryCredentialsCache.strings[0]);
        }
    }
    
    /**
     * Write-only form: the list starts empty and the output stream is wrapped by the CacheWriter
     * constructor without a version argument, unlike the file cache. A null stream and a null
     * principal are each rejected through I18NException.throwIllegalArgumentException.
     */
    public MemoryCredentialsCache(final PrincipalName principal, final OutputStream outputStream) {
        this.writer = null;
        if (outputStream != null) {
            this.writer = new CacheWriter(outputStream);
        }
        else {
            I18NException.throwIllegalArgumentException(MemoryCredentialsCache.strings[10]);
        }
        if (principal != null) {
            this.primaryPrincipal = principal;
        }
        else {
            I18NException.throwIllegalArgumentException(MemoryCredentialsCache.strings[11]);
        }
    }
    
    /**
     * The input stream is read first by the read-only constructor. A null output stream is allowed
     * here and leaves writer null, so save on such an instance fails.
     */
    public MemoryCredentialsCache(final PrincipalName principalName, final InputStream inputStream, final OutputStream outputStream) throws IOException, KrbException {
        this(principalName, inputStream);
        if (outputStream != null) {
            this.writer = new CacheWriter(outputStream);
        }
    }
    
    @Override
    public void addCredentials(final CCacheCredential credential) {
        if (credential == null) {
            I18NException.throwIllegalArgumentException(MemoryCredentialsCache.strings[6]);
        }
        if (credentialsList.isEmpty()) {
            credentialsList.addElement(credential);
        }
        else {
            boolean found = false;
            for (int i = 0; i < credentialsList.size(); ++i) {
                final CCacheCredential existing = credentialsList.elementAt(i);
                if (this.namesEqual(credential.server.getNameStrings(), existing.server.getNameStrings()) && credential.server.getRealmString().equalsIgnoreCase(existing.server.getRealmString())) {
                    found = true;
                    if (credential.endTime.getTime() >= existing.endTime.getTime()) {
                        if (Krb5Debug.on(3)) {
                            new Krb5Debug(MemoryCredentialsCache.strings[9] + Thread.currentThread().getName() + MemoryCredentialsCache.strings[7]).out(3, MemoryCredentialsCache.strings[5]);
                        }
                        credentialsList.removeElementAt(i);
                        credentialsList.addElement(credential);
                    }
                }
            }
            if (!found) {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(MemoryCredentialsCache.strings[8] + Thread.currentThread().getName() + MemoryCredentialsCache.strings[3]).out(3, MemoryCredentialsCache.strings[4]);
                }
                credentialsList.addElement(credential);
            }
        }
    }
    
    @Override
    public PrincipalName getPrincipal() {
        return this.primaryPrincipal;
    }
    
    @Override
    public synchronized void save() throws IOException, KrbException {
        try {
            // A missing writer becomes an IOException through the I18NException helper, with slot
            // 1 as its message.
            if (this.writer == null) {
                I18NException.throwIOException(MemoryCredentialsCache.strings[1]);
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        this.writer.writePrincipal(this.primaryPrincipal);
        final CCacheCredential[] credentials;
        if ((credentials = this.getCredentials()) != null) {
            try {
                for (int i = 0; i < credentials.length; ++i) {
                    this.writer.writeCredentials(credentials[i]);
                }
            }
            catch (IOException ex2) {
                throw ex2;
            }
        }
    }
    
    /**
     * Pairwise, case-insensitive comparison of name components with equal lengths required, so
     * {"host", "a"} equals {"HOST", "A"}.
     */
    boolean namesEqual(final String[] array, final String[] array2) {
        if (array.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array.length; ++i) {
            if (!array[i].equalsIgnoreCase(array2[i])) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public CCacheCredential[] getCredentials() {
        if (credentialsList.isEmpty()) {
            return null;
        }
        final CCacheCredential[] array = new CCacheCredential[credentialsList.size()];
        for (int i = 0; i < credentialsList.size(); ++i) {
            array[i] = credentialsList.elementAt(i);
        }
        return array;
    }
    
    @Override
    public CCacheCredential getCredential(final LoginOptions loginOptions, final PrincipalName principalName) {
        if (loginOptions == null) {
            return this.getCredential(principalName);
        }
        final CCacheCredential[] credentials;
        if ((credentials = this.getCredentials()) == null) {
            return null;
        }
        for (int i = 0; i < credentials.length; ++i) {
            if (principalName.match(credentials[i].server) && credentials[i].ticketFlags.match(loginOptions)) {
                return credentials[i];
            }
        }
        return null;
    }
    
    @Override
    public CCacheCredential getCredential(final PrincipalName principalName) {
        final CCacheCredential[] credentials;
        if ((credentials = this.getCredentials()) == null) {
            return null;
        }
        for (int i = 0; i < credentials.length; ++i) {
            if (principalName.match(credentials[i].server)) {
                return credentials[i];
            }
        }
        return null;
    }
    
    @Override
    public CCacheCredential getTgt() {
        final CCacheCredential[] credentials;
        if ((credentials = this.getCredentials()) == null) {
            return null;
        }
        for (int i = credentials.length - 1; i >= 0; --i) {
            if (credentials[i].server.toString().startsWith(MemoryCredentialsCache.strings[12])) {
                return credentials[i];
            }
        }
        return null;
    }
    
    @Override
    public void reset() {
        credentialsList.clear();
        this.primaryPrincipal = null;
        this.writer = null;
    }
}
