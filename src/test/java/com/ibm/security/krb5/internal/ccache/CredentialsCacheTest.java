/*
 * Tests the Kerberos credentials caches against fixtures written by MIT tools.
 * FileCredentialsCache and MemoryCredentialsCache must read the same data, look up tickets by
 * service and options, and write files that read back the same. The tests compare credential
 * arrays through describe. Where a klist binary is present, assertKlistLists also has MIT's klist
 * parse each written file. Each test works on copies in a temporary folder, so the fixtures stay
 * unchanged.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialsCacheTest {
    // Written by MIT's kinit and kvno (see src/test/resources/mit/make-fixtures.sh):
    // two config entries, then the TGT and three service tickets.
    static final String MIT_CACHE = "src/test/resources/mit/krb5cc";
    /**
     * END is the last fixture ticket's end time in epoch milliseconds, the unit
     * KerberosTime.getTime returns.
     */
    static final long END = Instant.parse("2036-12-13T10:55:42Z").toEpochMilli();

    /**
     * A fresh folder for each test, removed afterwards, so saved or reset caches never touch the
     * fixtures.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static PrincipalName service(String name) throws Exception {
        return new PrincipalName(2, new String[] { name, "localhost" }, new Realm("TEST.REALM"));
    }

    /**
     * Turns each credential's client, server, key type, key bytes, end time and flags into one
     * line. Two arrays then compare with a single assertEquals, and a failure shows every
     * differing line. Tickets and the other times are not included, so tests check tickets
     * separately.
     */
    static String describe(CCacheCredential[] credentials) {
        StringBuilder s = new StringBuilder();
        for (CCacheCredential c : credentials)
            s.append(c.client).append(' ').append(c.server).append(' ').append(c.key.getEType())
                    .append(' ').append(Arrays.toString(c.key.getBytes())).append(' ').append(c.endTime.getTime())
                    .append(' ').append(Arrays.toString(c.ticketFlags.toBooleanArray())).append('\n');
        return s.toString();
    }

    @Test
    public void readsAnMitCache() throws Exception {
        FileCredentialsCache cache = FileCredentialsCache.openCache(null, MIT_CACHE);

        assertEquals("user@TEST.REALM", cache.getPrincipal().toString());
        CCacheCredential[] credentials = cache.getCredentials();
        assertEquals(4, credentials.length); // the config entries hold no ticket and are skipped
        // The order follows the file: index 0 is the TGT, then the HTTP, des3 and rc4 service
        // tickets.
        assertEquals("user@TEST.REALM", credentials[1].client.toString());
        assertEquals("HTTP/localhost@TEST.REALM", credentials[1].server.toString());
        assertEquals(18, credentials[1].key.getEType());
        // Each service ticket carries a different key type, so a decoding slip in one of them
        // shows up in its own assertion.
        assertEquals(16, credentials[2].key.getEType());
        assertEquals(23, credentials[3].key.getEType());
        assertEquals(END, credentials[3].endTime.getTime());
        boolean[] tgtFlags = cache.getTgt().ticketFlags.toBooleanArray();
        assertTrue(tgtFlags[9] && tgtFlags[10]); // initial, pre-authent
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", cache.getTgt().server.toString());

        assertEquals("des3/localhost@TEST.REALM", cache.getCredential(service("des3")).server.toString());
        assertNull(cache.getCredential(service("other")));
        // Index 1 set to true asks for an option the rc4 ticket does not carry, so no credential
        // matches. With all options false, the same lookup returns credentials[3].
        boolean[] forwardable = new boolean[2];
        forwardable[1] = true;
        assertNull(cache.getCredential(new LoginOptions(forwardable), service("rc4")));
        assertEquals(credentials[3], cache.getCredential(new LoginOptions(new boolean[2]), service("rc4")));
    }

    // Version 0x0502 keeps its integers in the host's byte order: this one is kinit's on a little-endian host.
    @Test
    public void readsAndSavesAVersion2MitCache() throws Exception {
        // The fixture is copied because save rewrites the file it was opened from.
        File file = tmp.newFile();
        Files.copy(Paths.get(MIT_CACHE + "-v2"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FileCredentialsCache cache = FileCredentialsCache.openCache(null, file.getPath());
        assertEquals("user@TEST.REALM", cache.getPrincipal().toString());
        CCacheCredential[] credentials = cache.getCredentials();
        assertEquals("krbtgt/TEST.REALM@TEST.REALM HTTP/localhost@TEST.REALM",
                credentials[0].server + " " + credentials[1].server);
        assertEquals(END, credentials[1].endTime.getTime());

        cache.save();
        // Byte 1 still being 0x02 shows that saving keeps the file's version instead of switching
        // to 0x0504, which the memory test writes.
        assertEquals(0x02, Files.readAllBytes(file.toPath())[1]);
        assertEquals(describe(credentials), describe(FileCredentialsCache.openCache(null, file.getPath()).getCredentials()));
        assertKlistLists(file.getPath(), "Default principal: user@TEST.REALM", "HTTP/localhost@TEST.REALM");
    }

    @Test
    public void findsTheDefaultCacheUnderTheUsersHome() throws Exception {
        // The test is skipped when KRB5CCNAME is set, as its expectations hold only without it.
        assumeTrue(System.getenv("KRB5CCNAME") == null);
        String home = System.getProperty("user.home");
        String user = System.getProperty("user.name");
        try {
            System.setProperty("user.home", tmp.getRoot().getPath());
            System.setProperty("user.name", "cache");
            // The default cache is looked for under user.home, in a file named after user.name,
            // here "cache". Until the fixture is copied there, nothing is found and null comes
            // back.
            assertNull(FileCredentialsCache.openDefaultCache());
            Files.copy(Paths.get(MIT_CACHE), tmp.getRoot().toPath().resolve("cache"));
            assertEquals(4, FileCredentialsCache.openDefaultCache().getCredentials().length);
        } finally {
            System.setProperty("user.home", home);
            System.setProperty("user.name", user);
        }
    }

    @Test
    public void createsSavesAndResetsAFileCache() throws Exception {
        CCacheCredential[] mit = FileCredentialsCache.openCache(null, MIT_CACHE).getCredentials();
        String path = new File(tmp.getRoot(), "new.cc").getPath();
        PrincipalName user = mit[0].client;

        // The path does not exist yet. A fresh cache reports null, not an empty array, until
        // credentials are added.
        FileCredentialsCache cache = FileCredentialsCache.loadCache(user, path);
        assertNull(cache.getCredentials());
        // Same client and server as the MIT HTTP ticket, but with the des3 key and an end time
        // 1000 ms before END.
        CCacheCredential older = new CCacheCredential(user, mit[1].server, mit[2].key, mit[1].authTime,
                mit[1].startTime, new KerberosTime(END - 1000), mit[1].renewTill, false, mit[1].ticketFlags,
                null, null, mit[1].ticket, null);
        cache.addCredentials(older);
        for (CCacheCredential c : mit)
            cache.addCredentials(c);
        // The older copy is added again after the MIT ticket for the same pair. Since the saved
        // cache must describe exactly like mit, neither added copy may survive, whatever order
        // they came in.
        cache.addCredentials(older);
        cache.save();

        FileCredentialsCache read = FileCredentialsCache.openCache(null, path);
        assertEquals(user.toString(), read.getPrincipal().toString());
        assertEquals(describe(mit),
                describe(read.getCredentials()));
        // describe leaves tickets out, so the HTTP ticket's encoding is compared byte for byte
        // after the round trip.
        assertArrayEquals(mit[1].ticket.asn1Encode(), read.getCredential(service("HTTP")).ticket.asn1Encode());
        assertKlistLists(path, "Default principal: user@TEST.REALM", "Flags: IA",
                "HTTP/localhost@TEST.REALM", "des3/localhost@TEST.REALM", "rc4/localhost@TEST.REALM");

        File other = tmp.newFile();
        Files.copy(Paths.get(MIT_CACHE), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(4, FileCredentialsCache.openCache(null, other.getPath()).getCredentials().length);
        // Resetting the cache read from path must delete only that file, not the other cache
        // opened from a copy of the same fixture.
        read.reset(); // each cache keeps its own file
        assertFalse(new File(path).exists());
        assertTrue(other.exists());
    }

    @Test
    public void memoryCachesReadAndWriteStreams() throws Exception {
        byte[] mitBytes = Files.readAllBytes(Paths.get(MIT_CACHE));
        // The whole stream is parsed in the constructor, so the result must match the file cache
        // read of the same bytes.
        MemoryCredentialsCache in = new MemoryCredentialsCache(null, new ByteArrayInputStream(mitBytes));
        assertEquals("user@TEST.REALM", in.getPrincipal().toString());
        assertEquals(describe(FileCredentialsCache.openCache(null, MIT_CACHE).getCredentials()),
                describe(in.getCredentials()));

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // A principal with an output stream makes a cache for writing; save sends the bytes to
        // written.
        MemoryCredentialsCache out = new MemoryCredentialsCache(in.getPrincipal(), written);
        for (CCacheCredential c : in.getCredentials())
            out.addCredentials(c);
        out.save();
        assertEquals(0x05, written.toByteArray()[0]);
        assertEquals(0x04, written.toByteArray()[1]);
        MemoryCredentialsCache back = new MemoryCredentialsCache(null, new ByteArrayInputStream(written.toByteArray()));
        assertEquals(describe(in.getCredentials()), describe(back.getCredentials()));
        File file = tmp.newFile();
        Files.write(file.toPath(), written.toByteArray());
        assertKlistLists(file.getPath(), "Default principal: user@TEST.REALM", "rc4/localhost@TEST.REALM");

        // Construction is refused for a null input stream, for an output cache without a
        // principal, and for a null output stream.
        assertThrows(IllegalArgumentException.class, () -> new MemoryCredentialsCache(null, (InputStream) null));
        assertThrows(IllegalArgumentException.class, () -> new MemoryCredentialsCache(null, written));
        assertThrows(IllegalArgumentException.class, () -> new MemoryCredentialsCache(in.getPrincipal(), (OutputStream) null));
    }

    @Test
    public void refusesBrokenCaches() throws Exception {
        byte[] mitBytes = Files.readAllBytes(Paths.get(MIT_CACHE));

        byte[] unknownVersion = mitBytes.clone();
        // 0x07 is not a version the reader accepts, so parsing stops with an IOException.
        unknownVersion[1] = 0x07;
        assertThrows(IOException.class, () -> new MemoryCredentialsCache(null, new ByteArrayInputStream(unknownVersion)));

        // version, 12-byte header, name type, then the component count
        byte[] negativeLength = mitBytes.clone();
        // Four 0xff bytes make the component count read as -1 as a signed 32-bit int, which must
        // be refused.
        Arrays.fill(negativeLength, 20, 24, (byte) 0xff);
        assertThrows(IOException.class, () -> new MemoryCredentialsCache(null, new ByteArrayInputStream(negativeLength)));

        File truncated = tmp.newFile();
        // Dropping the last 10 bytes cuts the final credential short. openCache returns null for
        // this, as it does for a missing file, whereas the memory constructor throws.
        Files.write(truncated.toPath(), Arrays.copyOf(mitBytes, mitBytes.length - 10));
        assertNull(FileCredentialsCache.openCache(null, truncated.getPath()));
        assertNull(FileCredentialsCache.openCache(null, new File(tmp.getRoot(), "missing").getPath()));
    }

    static void assertKlistLists(String path, String... lines) throws Exception {
        // Skipped where no klist binary exists, so hosts without MIT tools still pass.
        assumeTrue(new File("/usr/bin/klist").canExecute());
        // -f prints ticket flags and -c names the cache file. Stderr is merged into the output so
        // klist's error text appears in the failure message.
        Process klist = new ProcessBuilder("klist", "-f", "-c", path).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so klist cannot block on a full pipe while
        // the test waits for it to exit.
        String out = new String(klist.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, klist.waitFor());
        for (String line : lines)
            assertTrue(out, out.contains(line));
    }
}
