/*
 * Keeps Kerberos credentials in a cache file on disk and mirrors them in the inherited credentials
 * list. openCache and openDefaultCache resolve a path, either the given one or the one from
 * defaultCachePath, and fill the list and the primary principal by reading the existing file.
 * loadCache and loadDefaultCache instead create the file holding only a principal and read it
 * back. addCredentials changes only the in-memory list; nothing reaches disk until save rewrites
 * the whole file. Lookups scan the list, and reset empties it and may delete the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

public class FileCredentialsCache extends CredentialsCache implements CCacheRecordSource
{
    /**
     * Text table filled once at class load. Methods below take debug message pieces from it, and
     * also the prefix that gates file deletion in reset (slot 2), the default file name stem (slot
     * 6) and the server-name prefix getTgt looks for (slot 17).
     */
    private static final String[] strings;

    static {
        // Each pass of the decode loop turns one encoded entry into an interned string and stores
        // it at index. The state switch then picks the next slot, so slots fill in the order 0, 1,
        // up to 17, and case 16 publishes the finished array to strings. Adding an entry needs a
        // larger array and one more case.
        final String[] array = new String[18];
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
                                key = 65;
                                break;
                            }
                            case 1: {
                                key = 78;
                                break;
                            }
                            case 2: {
                                key = 67;
                                break;
                            }
                            case 3: {
                                key = 109;
                                break;
                            }
                            default: {
                                key = 51;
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
                            target = array;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue decode;
                        }
                        case 12: {
                            target[index] = intern;
                            target = array;
                            index = 14;
                            encoded = "";
                            state = 13;
                            continue decode;
                        }
                        case 13: {
                            target[index] = intern;
                            target = array;
                            index = 15;
                            encoded = "";
                            state = 14;
                            continue decode;
                        }
                        case 14: {
                            target[index] = intern;
                            target = array;
                            index = 16;
                            encoded = "";
                            state = 15;
                            continue decode;
                        }
                        case 15: {
                            target[index] = intern;
                            target = array;
                            index = 17;
                            encoded = "";
                            state = 16;
                            continue decode;
                        }
                        case 16: {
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
     * Opens an existing cache only: a null name means the default path, and any other name is
     * canonicalized first. Null comes back when the path cannot be resolved, when the file is
     * absent, or when reading fails; read errors are printed to standard output, so callers cannot
     * tell a missing file from an unreadable one.
     */
    public static FileCredentialsCache openCache(final PrincipalName principal, final String name) {
        try {
            final FileCredentialsCache fileCredentialsCache = new FileCredentialsCache();
            if (name == null) {
                fileCredentialsCache.cacheName = defaultCachePath();
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(FileCredentialsCache.strings[15] + Thread.currentThread().getName() + FileCredentialsCache.strings[14]).out(3, FileCredentialsCache.strings[16] + fileCredentialsCache.cacheName);
                }
            }
            else {
                fileCredentialsCache.cacheName = canonicalPath(name);
            }
            // canonicalPath returns null when neither the file nor its parent directory exists,
            // and also when canonicalization throws.
            if (fileCredentialsCache.cacheName == null) {
                return null;
            }
            // canonicalPath accepts a path whose parent directory exists even if the file does
            // not, so the file itself is checked again here; opening never creates a file.
            if (!new File(fileCredentialsCache.cacheName).exists()) {
                return null;
            }
            // A null principal leaves primaryPrincipal as it was before readFrom runs.
            if (principal != null) {
                fileCredentialsCache.primaryPrincipal = principal;
            }
            final CCacheInputStream stream = new CCacheInputStream(new FileInputStream(fileCredentialsCache.cacheName));
            // The finally block closes the input stream even when readFrom throws, so the file
            // handle is not left open on a parse failure.
            try {
                fileCredentialsCache.readFrom(stream);
            }
            finally {
                stream.close();
            }
            return fileCredentialsCache;
        }
        catch (IOException ex) {
            // Both handlers only print, then fall through to the final return null.
            System.out.println(ex);
        }
        catch (KrbException ex2) {
            System.out.println(ex2);
        }
        return null;
    }
    
    public static FileCredentialsCache openDefaultCache() {
        return openCache(null, null);
    }
    
    /**
     * Unlike openCache, this creates the cache: the path may name a file that does not yet exist,
     * as long as its parent directory does. saveTo truncates or creates that file, writes just the
     * principal and reads it back. Every failure, including a path that cannot be resolved, yields
     * null without any message.
     */
    static FileCredentialsCache loadCache(final PrincipalName principal, final String pathname) {
        try {
            final FileCredentialsCache fileCredentialsCache = new FileCredentialsCache();
            fileCredentialsCache.cacheName = canonicalPath(pathname);
            if (fileCredentialsCache.cacheName == null) {
                return null;
            }
            fileCredentialsCache.saveTo(principal, fileCredentialsCache.cacheName);
            return fileCredentialsCache;
        }
        catch (IOException ex) {
            return null;
        }
        catch (KrbException ex2) {
            return null;
        }
    }
    
    /**
     * defaultCachePath always produces a non-null string, because its fallback builds one by
     * concatenation, so no null check is needed before saveTo.
     */
    static FileCredentialsCache loadDefaultCache(final PrincipalName principalName) {
        try {
            final FileCredentialsCache fileCredentialsCache = new FileCredentialsCache();
            fileCredentialsCache.cacheName = defaultCachePath();
            fileCredentialsCache.saveTo(principalName, fileCredentialsCache.cacheName);
            return fileCredentialsCache;
        }
        catch (IOException ex) {
            return null;
        }
        catch (KrbException ex2) {
            return null;
        }
    }
    
    boolean fileExists(final String s) {
        final File file = new File(s);
        if (file.exists()) {
            return true;
        }
        return false;
    }
    
    // Writes a fresh cache holding only the principal, then reads it back.
    synchronized void saveTo(final PrincipalName principal, final String s) throws IOException, KrbException {
        this.primaryPrincipal = principal;
        // 1283 is 0x0503, the VERSION_0503 constant; save writes with whatever this version field
        // holds when it runs.
        version = 1283;
        // FileOutputStream truncates an existing file, so any credentials already stored at this
        // path are discarded.
        final CacheWriter cacheWriter = new CacheWriter(new FileOutputStream(s), version);
        try {
            cacheWriter.writePrincipal(this.primaryPrincipal);
        }
        finally {
            cacheWriter.close();
        }
        // Reading the file straight back makes the in-memory list and principal match exactly what
        // was written; the writer is closed first so its output is complete before the read.
        final CCacheInputStream stream = new CCacheInputStream(new FileInputStream(s));
        try {
            this.readFrom(stream);
        }
        finally {
            stream.close();
        }
    }
    
    @Override
    public void addCredentials(final CCacheCredential credential) {
        if (credentialsList.isEmpty()) {
            credentialsList.addElement(credential);
        }
        else {
            boolean found = false;
            for (int i = 0; i < credentialsList.size(); ++i) {
                final CCacheCredential existing = credentialsList.elementAt(i);
                if (this.namesEqual(credential.server.getNameStrings(), existing.server.getNameStrings()) && credential.server.getRealmString().equalsIgnoreCase(existing.server.getRealmString())) {
                    found = true;
                    // Equal end times go to the incoming credential.
                    if (credential.endTime.getTime() >= existing.endTime.getTime()) {
                        if (Krb5Debug.on(3)) {
                            new Krb5Debug(FileCredentialsCache.strings[10] + Thread.currentThread().getName() + FileCredentialsCache.strings[9]).out(3, FileCredentialsCache.strings[13]);
                        }
                        credentialsList.removeElementAt(i);
                        credentialsList.addElement(credential);
                    }
                }
            }
            // Credentials for a server not yet in the list are appended, so the list keeps
            // insertion order.
            if (!found) {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(FileCredentialsCache.strings[11] + Thread.currentThread().getName() + FileCredentialsCache.strings[12]).out(3, FileCredentialsCache.strings[8]);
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
    public synchronized void save() throws IOException, Asn1Exception {
        final CacheWriter cacheWriter = new CacheWriter(new FileOutputStream(cacheName), version);
        try {
            cacheWriter.writePrincipal(this.primaryPrincipal);
            final CCacheCredential[] credentials;
            if ((credentials = this.getCredentials()) != null) {
                try {
                    for (int i = 0; i < credentials.length; ++i) {
                        cacheWriter.writeCredentials(credentials[i]);
                    }
                }
                catch (IOException ex) {
                    throw ex;
                }
            }
        }
        finally {
            cacheWriter.close();
        }
    }
    
    /**
     * Compares name components pairwise, ignoring case; the arrays must have the same length. For
     * example {"host", "a"} equals {"HOST", "A"}, but {"host"} does not equal {"host", "a"}.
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
            if (credentials[i].server.toString().startsWith(FileCredentialsCache.strings[17]) && credentials[i].server.getNameStrings()[1].equals(credentials[i].server.getRealm().toString())) {
                return credentials[i];
            }
        }
        return null;
    }
    
    @Override
    public void reset() {
        credentialsList.clear();
        this.primaryPrincipal = null;
        final String fileName = AccessController.doPrivileged(new CacheFileCleanupAction(this));
        if (fileName == null || !fileName.startsWith(FileCredentialsCache.strings[2])) {
            return;
        }
        final File file = new File(cacheName);
        if (file.exists()) {
            file.delete();
            if (Krb5Debug.on(3)) {
                new Krb5Debug(FileCredentialsCache.strings[0] + Thread.currentThread().getName() + FileCredentialsCache.strings[1]).out(3, FileCredentialsCache.strings[3] + cacheName);
            }
        }
    }
    
    /**
     * The path comes from the privileged cache-name lookup if that value canonicalizes. Otherwise
     * it is built from the home directory, or the working directory when home is null, plus the
     * slot-6 stem and the user name when one is known. For example, home "/h" and user "u" give
     * "/h" + separator + stem + "u". The result is never canonicalized in the fallback case.
     */
    public static String defaultCachePath() {
        String path = AccessController.doPrivileged(new CacheNameAction());
        if (path != null) {
            path = canonicalPath(path);
        }
        if (path == null) {
            final String userName = AccessController.doPrivileged(new UserNameAction());
            String directory = AccessController.doPrivileged(new UserHomeAction());
            if (directory == null) {
                directory = AccessController.doPrivileged(new UserDirAction());
            }
            if (userName != null) {
                path = directory + File.separator + FileCredentialsCache.strings[6] + "" + userName;
            }
            else {
                path = directory + File.separator + FileCredentialsCache.strings[6];
            }
        }
        if (Krb5Debug.on(3)) {
            new Krb5Debug(FileCredentialsCache.strings[5] + Thread.currentThread().getName() + FileCredentialsCache.strings[7]).out(3, FileCredentialsCache.strings[4] + path);
        }
        return path;
    }
    
    // Canonical form of the path, or null if neither the file nor its parent directory exists.
    static String canonicalPath(String canonicalPath) {
        if (canonicalPath == null) {
            return null;
        }
        try {
            canonicalPath = new File(canonicalPath).getCanonicalPath();
            // A path such as a new file inside an existing directory passes. This lets loadCache
            // create the file, while openCache rejects it with its own existence check.
            if (!new File(canonicalPath).exists() && !new File(new File(canonicalPath).getParent()).isDirectory()) {
                canonicalPath = null;
            }
        }
        catch (IOException ex) {
            canonicalPath = null;
        }
        return canonicalPath;
    }
}
