/*
 * Exercises WrapToken3 with RC4-HMAC keys (etype 23, 16 bytes). The tests check the inner header
 * bytes, read tokens back from a byte array and from a stream, and refuse changed bytes, wrong
 * keys, the wrong direction and an unsupported QOP. wrap() always sends from the initiator with
 * sequence number 42, and unwrap() parses as type 2 and returns the result of copy(). DES (etype
 * 3) and DES3 (etype 16) keys are expected to fail with FAILURE, whether wrapping or reading.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.Krb5ContextTokenTest.assertMajor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class WrapTokenTest {
    static final byte[] MESSAGE = "a message to wrap".getBytes();

    static EncryptionKey key(int eType, int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return new EncryptionKey(eType, bytes);
    }

    static byte[] wrap(int qop, boolean privacy, EncryptionKey key) throws GSSException {
        return WrapToken3.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(qop, privacy), 42, true, key).encode();
    }

    static WrapToken3 unwrap(byte[] token, boolean initiator, EncryptionKey key) throws GSSException {
        return (WrapToken3) WrapToken3.create(2, token, 0, token.length, new MessageProp(0, false), 0, initiator, key).copy();
    }

    @Test
    public void wrapsAndUnwrapsWithRc4HmacKeys() throws Exception {
        EncryptionKey key = key(23, 16);
        for (int qop : new int[] { 0, 7 }) {
            for (boolean privacy : new boolean[] { false, true }) {
                byte[] token = wrap(qop, privacy, key);
                byte[] inner = Krb5Token.unwrapToken(token, 0, token.length);
                byte[] seal = privacy ? new byte[] { 0, 7 } : new byte[] { -1, -1 };
                // After token id 02 01 and bytes 04 00, the seal bytes tell the cases apart: 00 07
                // when sealed, FF FF when not, followed by FF FF.
                assertArrayEquals(new byte[] { 2, 1, 4, 0, seal[0], seal[1], -1, -1 }, Arrays.copyOf(inner, 8));
                // Only the unsealed token carries the plaintext in readable form.
                assertEquals(!privacy, new String(inner).contains("a message to wrap"));

                // The byte-array reader and the stream reader must give the same payload and
                // sequence number.
                for (WrapToken3 peer : new WrapToken3[] { unwrap(token, false, key), (WrapToken3) WrapToken3.create(2,
                        new ByteArrayInputStream(token), new MessageProp(qop, false), 0, false, key).copy() }) {
                    assertArrayEquals(MESSAGE, peer.getPayload());
                    assertEquals(42, peer.getSequenceNumber());
                    // The MIC is checked again over the bytes the parsed token kept in savedBytes.
                    peer.verifyMic(peer.savedBytes, 0, peer.savedBytes.length);
                }
            }
        }
    }

    // Their JCE names being masked, DES and DES3 end at Krb5ChecksumHelper's sequence number.
    @Test
    public void desAndDes3EndAtTheSequenceNumber() throws Exception {
        EncryptionKey des = key(3, 8);
        assertMajor(GSSException.FAILURE, () -> wrap(0, true, des));
        assertMajor(GSSException.FAILURE, () -> wrap(0, false, key(16, 24)));

        // header (DES, not sealed), then a sequence number, checksum and data
        byte[] token = Krb5ContextTokenTest.framed(new byte[] { 2, 1 },
                Krb5ContextTokenTest.concat(new byte[] { 2, 0, -1, -1, -1, -1 }, new byte[32]));
        // The algorithm is chosen first so it can be handed straight to the two stream readers.
        WrapAlgorithm algorithm = WrapToken3.selectAlgorithm(0, des);
        assertMajor(GSSException.FAILURE, () -> unwrap(token, false, des));
        assertMajor(GSSException.FAILURE, () -> new DefaultStreamWrapToken(2, new ByteArrayInputStream(token),
                new MessageProp(false), 0, false, des, algorithm).copy());
        assertMajor(GSSException.FAILURE, () -> new InputStreamWrapToken(2, new ByteArrayInputStream(token),
                new MessageProp(false), 0, false, des, algorithm).copy());
    }

    @Test
    public void refusesChangedTokensWrongKeysDirectionsAndQops() throws Exception {
        EncryptionKey key = key(23, 16);
        for (boolean privacy : new boolean[] { false, true }) {
            byte[] token = wrap(0, privacy, key);
            // framing 13 bytes, header 8, sequence number 8 (outside the RC4-HMAC checksum), checksum 8, data
            for (int i : new int[] { 15, 17, 19, 29, 40, token.length - 1 }) {
                // With 13 framing bytes the header spans 13 to 20, so 15, 17 and 19 hit header
                // bytes 2, 4 and 6; 29 is the first checksum byte and 40 lies in the data.
                byte[] changed = token.clone();
                changed[i] ^= 0x04;
                try {
                    unwrap(changed, false, key);
                    throw new AssertionError("changed byte " + i + " accepted");
                } catch (GSSException e) {
                    assertTrue(e.getMajor() == GSSException.BAD_MIC || e.getMajor() == GSSException.DEFECTIVE_TOKEN
                            || e.getMajor() == GSSException.BAD_QOP);
                }
            }
            // A different random RC4 key, and reading as the initiator a token the initiator sent,
            // both give BAD_MIC.
            assertMajor(GSSException.BAD_MIC, () -> unwrap(token, false, key(23, 16)));
            assertMajor(GSSException.BAD_MIC, () -> unwrap(token, true, key));
        }
        // QOP 3 is refused with BAD_QOP, while 0 and 7 wrap above.
        assertMajor(GSSException.BAD_QOP, () -> wrap(3, false, key));
        // Offset 5 plus length 10 runs past the 10-byte buffer, which gives FAILURE.
        assertMajor(GSSException.FAILURE, () -> WrapToken3.create(1, new byte[10], 5, 10, new MessageProp(0, false), 1,
                true, key));
    }
}
