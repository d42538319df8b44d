/*
 * Builds wrap tokens with random AES keys through Krb5WrapToken3 or Krb5WrapToken2 (chosen by v3),
 * sealed and unsealed, and reads them back by building a receiving token (type 2) and calling
 * copy(). Sealed bodies are also opened on their own with TokenDecryptor under the RFC 4121 key
 * usages, which shows the sender used the usage of its direction. MIC tokens go through WrapToken2
 * and StreamWrapToken and are checked with verify(). Other tests capture System.out to see message
 * bytes but no key bytes in the trace, and flip bits or swap keys and direction, expecting a
 * GSSException each time.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.TokenDecryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * RFC 4121 wrap and MIC tokens with AES128 (etype 17) and AES256 (etype 18)
 * keys, between an initiator and an acceptor.
 */
public class AesWrapTokenTest
{
    private static final byte[] MSG = "RFC 4121 tokens, AES keys".getBytes(StandardCharsets.US_ASCII);
    /**
     * key() maps 17 to a 16-byte key and any other value to a 32-byte key.
     */
    private static final int[] ETYPES = { 17, 18 };
    private static final boolean[] BOTH = { true, false };

    private static EncryptionKey key(int eType)
    {
        byte[] bytes = new byte[eType == 17 ? 16 : 32];
        new SecureRandom().nextBytes(bytes);
        return new EncryptionKey(eType, bytes);
    }

    /**
     * Type 1 builds an outgoing token from buf, type 2 parses buf as a received token; both
     * classes are handled as Krb5Token3.
     */
    private static Krb5Token3 wrapToken(boolean v3, int type, byte[] buf, boolean privacy, int seq,
            boolean initiator, EncryptionKey key) throws GSSException
    {
        MessageProp prop = new MessageProp(0, privacy);
        return v3 ? new Krb5WrapToken3(type, buf, 0, buf.length, prop, seq, initiator, key, null)
                : new Krb5WrapToken2(type, buf, 0, buf.length, prop, seq, initiator, key, null);
    }

    private static Krb5Token3 unwrap(boolean v3, byte[] token, boolean initiator, EncryptionKey key) throws GSSException
    {
        // The receiving side passes privacy false and sequence 0, and the tests expect the
        // payload, sequence number and seal flag to come from the token bytes through copy().
        return (Krb5Token3) wrapToken(v3, 2, token, false, 0, initiator, key).copy();
    }

    private static Krb5Token2 verify(byte[] mic, byte[] msg, boolean initiator, EncryptionKey key) throws GSSException
    {
        // A MIC is parsed as a type-2 WrapToken2 with the receiver's direction, then checked
        // against the message bytes it covers.
        Krb5Token2 token = (Krb5Token2) new WrapToken2(2, mic, 0, mic.length, new MessageProp(0, false), 0, initiator, key, null).copy();
        token.verify(msg, 0, msg.length);
        return token;
    }

    private static byte[] open(byte[] sealed, EncryptionKey key, int usage) throws Exception
    {
        TokenDecryptor decryptor = new TokenDecryptor();
        // Skips the 16-byte RFC 4121 header and decrypts the rest with no IV; for a sealed token
        // the result starts with the message, so callers compare only MSG.length bytes.
        decryptor.decrypt(Arrays.copyOfRange(sealed, 16, sealed.length), key.getBytes(), null, usage);
        return decryptor.decryptedData(null);
    }

    private static byte[] flip(byte[] bytes, int index)
    {
        byte[] copy = bytes.clone();
        // Flips bit 0x02 of one byte in a copy, so the original token stays intact for the next
        // case.
        copy[index] ^= 0x02;
        return copy;
    }

    private static void refused(ThrowingRunnable action)
    {
        // BAD_MIC, FAILURE and DEFECTIVE_TOKEN all count as a refusal here.
        int major = assertThrows(GSSException.class, action).getMajor();
        assertTrue("major " + major, major == GSSException.BAD_MIC || major == GSSException.FAILURE
                || major == GSSException.DEFECTIVE_TOKEN);
    }

    @Test
    public void wrapAndUnwrap() throws Exception
    {
        for (int eType : ETYPES)
            for (boolean v3 : BOTH)
                for (boolean privacy : BOTH)
                {
                    EncryptionKey key = key(eType);
                    byte[] token = wrapToken(v3, 1, MSG, privacy, 42, true, key).encode();
                    // flags: Sealed (0x02); SentByAcceptor (0x01) only from the acceptor
                    assertEquals(privacy ? 2 : 0, token[2]);
                    if (privacy)
                        assertFalse(new String(token, StandardCharsets.ISO_8859_1).contains(new String(MSG, StandardCharsets.ISO_8859_1)));
                    else
                    {
                        // An unsealed token is the 16-byte header, the plaintext and a 12-byte
                        // checksum: 16 + 25 + 12 = 53 bytes for this message.
                        assertEquals(16 + MSG.length + 12, token.length);
                        assertArrayEquals(MSG, Arrays.copyOfRange(token, 16, 16 + MSG.length));
                    }
                    if (privacy) // RFC 4121 key usages: the initiator seals with 24, the acceptor with 22
                        assertArrayEquals(MSG, Arrays.copyOf(open(token, key, 24), MSG.length));
                    // Read on the acceptor side (initiator false), the direction that matches a
                    // token sent by the initiator.
                    Krb5Token3 unwrapped = unwrap(v3, token, false, key);
                    assertArrayEquals(MSG, unwrapped.getPayload());
                    assertEquals(42, unwrapped.sequenceNumber);
                    // tokenBytes[0] is expected to carry the Sealed bit 0x02 exactly when the
                    // token was sealed.
                    assertEquals(privacy, (unwrapped.tokenBytes[0] & 0x02) != 0);
                    // and from the acceptor to the initiator
                    token = wrapToken(v3, 1, MSG, privacy, 7, false, key).encode();
                    // From the acceptor, SentByAcceptor (0x01) is added: 1 unsealed, 3 sealed.
                    assertEquals(privacy ? 3 : 1, token[2]);
                    if (privacy)
                        assertArrayEquals(MSG, Arrays.copyOf(open(token, key, 22), MSG.length));
                    assertArrayEquals(MSG, unwrap(v3, token, true, key).getPayload());
                }
    }

    @Test
    public void mic() throws Exception
    {
        for (int eType : ETYPES)
        {
            EncryptionKey key = key(eType);
            MessageProp prop = new MessageProp(0, false);
            // Type 1 with privacy false builds a MIC over MSG with sequence number 42 from the
            // initiator.
            byte[] mic = new WrapToken2(1, MSG, 0, MSG.length, prop, 42, true, key, null).encode();
            assertEquals(42, verify(mic, MSG, false, key).sequenceNumber);
            // The same MIC read from a stream must yield the same sequence number and pass
            // verify().
            Krb5Token2 fromStream = (Krb5Token2) new StreamWrapToken(2, new ByteArrayInputStream(mic), prop, 0, false, key, null).copy();
            fromStream.verify(MSG, 0, MSG.length);
            assertEquals(42, fromStream.sequenceNumber);
            // The flags byte is 0 for the initiator's MIC and 1 for the acceptor's.
            assertEquals(0, mic[2]);
            byte[] acceptorMic = new WrapToken2(1, MSG, 0, MSG.length, prop, 7, false, key, null).encode();
            assertEquals(1, acceptorMic[2]);
            assertEquals(7, verify(acceptorMic, MSG, true, key).sequenceNumber);
        }
    }

    @Test
    public void debugTraceShowsNoKey() throws Exception
    {
        EncryptionKey key = key(18);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Traces go to System.out, so it is captured here and put back in finally even when a wrap
        // fails.
        System.setOut(new PrintStream(printed, true));
        try
        {
            for (boolean v3 : BOTH)
                for (boolean privacy : BOTH)
                {
                    // Both the sending token and the receiving token trace, so encoding and
                    // parsing both show up in the output.
                    byte[] token = traced(wrapToken(v3, 1, MSG, privacy, 1, true, key)).encode();
                    traced(wrapToken(v3, 2, token, false, 0, false, key)).copy();
                }
        }
        finally
        {
            System.setOut(console);
        }
        String trace = printed.toString();
        assertTrue(trace.contains("52 46 43 20")); // the message, "RFC "
        // The first four key bytes, formatted like the message bytes, must appear nowhere in the
        // trace.
        assertFalse(trace.contains(String.format("%02X %02X %02X %02X", key.getBytes()[0], key.getBytes()[1],
                key.getBytes()[2], key.getBytes()[3])));
    }

    // The words of the debug property are masked, so the test switches on the token's own trace.
    private static Krb5Token3 traced(Krb5Token3 token) throws Exception
    {
        // getDeclaredField finds only fields declared by the concrete token class itself, not by
        // its superclasses.
        Field field = token.getClass().getDeclaredField("debug");
        field.setAccessible(true);
        Debug debug = (Debug) field.get(token);
        debug.set(Debug.OPTS_CAT_MARSHAL);
        debug.set(Debug.OPTS_CAT_UNMARSHAL);
        return token;
    }

    @Test
    public void refusals() throws Exception
    {
        EncryptionKey key = key(18);
        for (boolean v3 : BOTH)
            for (boolean privacy : BOTH)
            {
                // Sent by the initiator with sequence number 1 and read back as the acceptor.
                byte[] token = wrapToken(v3, 1, MSG, privacy, 1, true, key).encode();
                // token id, flags, sequence number (unsealed), EC (unsealed), body, checksum
                for (int i : privacy ? new int[] { 0, 2, 20, token.length - 1 } : new int[] { 0, 2, 5, 8, 20, token.length - 1 })
                    refused(() -> unwrap(v3, flip(token, i), false, key));
                // Fifteen bytes is one short of the 16-byte header.
                refused(() -> unwrap(v3, Arrays.copyOf(token, 15), false, key));
                // A new random key of the same type must be refused.
                refused(() -> unwrap(v3, token, false, key(18)));
                // Reading as the initiator a token the initiator sent must be refused because of
                // the direction.
                refused(() -> unwrap(v3, token, true, key));
            }
        byte[] mic = new WrapToken2(1, MSG, 0, MSG.length, new MessageProp(0, false), 1, true, key, null).encode();
        // In the RFC 4121 MIC header, offset 8 is the first byte of the sequence number; the last
        // offset is the end of the checksum.
        for (int i : new int[] { 0, 2, 8, mic.length - 1 })
            refused(() -> verify(flip(mic, i), MSG, false, key));
        // Changing one byte of the message while keeping the MIC must also be refused.
        refused(() -> verify(mic, flip(MSG, 3), false, key));
        refused(() -> verify(mic, MSG, false, key(18)));
        refused(() -> verify(mic, MSG, true, key));
    }
}
