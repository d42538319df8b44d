/*
 * Builds and checks RC4-HMAC wrap tokens in three modes. In mode 1, wrap builds the header, the
 * encrypted sequence number, the checksum and the confounded body, then frames them. In mode 2,
 * unwrap strips the framing and hands the rest to parseToken, which decrypts the sequence number,
 * checks its direction bytes and builds a mode 3 token. That mode 3 token holds the unsealed
 * payload for getPayload and rechecks the checksum in verifyMic. Every method rejects the wrong
 * mode, and every key is derived from the session key with HMAC-MD5.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token for RC4-HMAC keys (RFC 4757 section 7): the checksum is an
 * HMAC-MD5 under the signature key, the sequence number (big-endian, then 4
 * direction bytes) is RC4-encrypted under a key derived from the checksum,
 * and sealed data under a key derived from the sequence number.
 */
class RC4WrapToken extends WrapToken3
{
    /**
     * The trailing NUL is part of the HMAC input, so the constant is 13 bytes long.
     */
    private static final byte[] SIGNATURE_KEY = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    // the message (mode 1), the framed token (mode 2) or the payload (mode 3)
    private byte[] data;

    RC4WrapToken(int mode, byte[] inBuf, int offset, int len, MessageProp msgProp, int sequenceNumber,
            boolean initiator, EncryptionKey key, WrapAlgorithm algorithm) throws GSSException
    {
        super(mode, msgProp, sequenceNumber, initiator, key, algorithm);
        // For example, a 10-byte buffer with offset 4 allows len up to 6.
        if (inBuf != null && inBuf.length - offset < len)
            throw new GSSException(GSSException.FAILURE, 0,
                    "No " + len + " bytes at " + offset + " in a buffer of " + inBuf.length);
        if (inBuf != null)
            data = Arrays.copyOfRange(inBuf, offset, offset + len);
    }

    // The unwrapped token: unseals the received data for its payload
    private RC4WrapToken(ParsedToken2 parsed, int sequenceNumber, boolean initiator, EncryptionKey key,
            WrapAlgorithm algorithm) throws GSSException
    {
        // A seal field of 0xffff means unsealed, so any other value turns privacy on for the
        // unsealing below.
        super(3, new MessageProp(parsed.getSealAlgorithm() != 0xffff), sequenceNumber, initiator, key,
                parsed.getEncryptedData(), parsed.getDecryptedData(), algorithm);
        tokenHeader = parsed.getHeader();
        // unseal must run before unpad; unpad drops the 8-byte confounder and reads the last byte
        // as the pad length, which is 1 in tokens built by wrap.
        data = WrapCipher.unpad(unseal(savedBytes), 8);
    }

    @Override
    byte[] wrap() throws GSSException
    {
        if (mode != 1)
            throw new GSSException(GSSException.UNAVAILABLE, 0, "Not a token to wrap: mode " + mode);
        byte[] header = getHeader();
        // The confounder, the message and one pad byte of value 1; for example, a 5-byte message
        // gives 14 bytes.
        byte[] plain = new byte[8 + data.length + 1];
        System.arraycopy(Confounder.bytes(8), 0, plain, 0, 8);
        System.arraycopy(data, 0, plain, 8, data.length);
        plain[plain.length - 1] = 1;
        // The checksum covers the plaintext and must come first, because the sequence key below is
        // derived from it.
        byte[] sum = checksum(header, plain);
        byte[] sequence = new byte[8];
        writeIntBigEndian(sequenceNumber, sequence);
        // Bytes 4 to 7 hold this side's direction filler, the one parseToken on the peer expects.
        Arrays.fill(sequence, 4, 8, initiator ? zeroByte : negOneByte);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        out.write(rc4(sequenceKey(sum), sequence), 0, 8);
        out.write(sum, 0, sum.length);
        // The seal key depends on the sequence number, so each token seals under a different key.
        byte[] body = msgProp.getPrivacy() ? rc4(sealKey(sequenceNumber), plain) : plain;
        out.write(body, 0, body.length);
        return wrapToken(out.toByteArray());
    }

    @Override
    Krb5Token unwrap() throws GSSException
    {
        if (mode != 2)
            throw new GSSException(GSSException.FAILURE, 0, "Not a token to unwrap: mode " + mode);
        // unwrapToken takes the framing off the stored token before parsing.
        return parseToken(unwrapToken(data, 0, data.length));
    }

    /**
     * Decrypts the sequence number of an untagged token and checks that the
     * peer sent it; the unwrapped token holds the payload.
     */
    protected Krb5Token parseToken(byte[] untaggedToken) throws GSSException
    {
        ParsedToken2 parsed;
        try
        {
            parsed = parseHeader(untaggedToken);
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // GSSExceptions pass through unchanged, while any other parse failure, such as a short
            // array, becomes DEFECTIVE_TOKEN.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        // Sign algorithm 4 is RC4-HMAC, as WrapAlgorithm lists it.
        if (parsed.getGenId() != 4)
            throw new GSSException(GSSException.BAD_QOP, 0, "Not an RC4-HMAC token: sign " + parsed.getGenId());
        // The key comes from the received checksum, so a changed checksum also garbles the
        // sequence number.
        byte[] sequence = rc4(sequenceKey(parsed.getEncryptedData()), parsed.getEncryptedSequenceNumber());
        // The filler must be the peer's: an initiator expects negOneByte and an acceptor expects
        // zeroByte.
        byte filler = initiator ? negOneByte : zeroByte;
        for (int i = 4; i < 8; i++)
        {
            if (sequence[i] != filler)
                throw new GSSException(GSSException.BAD_MIC, 0, "Wrong direction of the sequence number");
        }
        // Only bytes 0 to 3 give the sequence number, which is read big-endian.
        return new RC4WrapToken(parsed, readIntBigEndian(sequence), initiator, key, algorithm);
    }

    @Override
    void verifyMic(byte[] b, int off, int len) throws GSSException
    {
        if (mode != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0, "Not an unwrapped token: mode " + mode);
        // The checksum is recomputed over the stored header and the unsealed bytes b[off, off+len)
        // and compared with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(checksum(tokenHeader, unseal(Arrays.copyOfRange(b, off, off + len))), checksum))
            throw new GSSException(GSSException.BAD_MIC, 0, "Wrap token checksum does not match");
    }

    @Override
    byte[] getPayload() throws GSSException
    {
        if (mode != 3)
            throw new GSSException(GSSException.UNAVAILABLE, 0, "Not an unwrapped token: mode " + mode);
        return data;
    }

    private byte[] unseal(byte[] body) throws GSSException
    {
        // RC4 is a stream cipher, so the same call seals in wrap and unseals here.
        return msgProp.getPrivacy() ? rc4(sealKey(sequenceNumber), body) : body;
    }

    // The first 8 bytes of HMAC-MD5(Ksign, MD5(usage 13 | header | confounder | data))
    private byte[] checksum(byte[] header, byte[] plain) throws GSSException
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(intToBytes(RC4_SIGN_USAGE));
            md5.update(header);
            md5.update(plain);
            // Only the first 8 of the 16 HMAC-MD5 bytes are kept.
            return Arrays.copyOf(hmac(hmac(key.getBytes(), SIGNATURE_KEY), md5.digest()), 8);
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private byte[] sequenceKey(byte[] checksum) throws GSSException
    {
        // The sequence key is HMAC-MD5 over four zero bytes under the session key, then over the
        // checksum.
        return hmac(hmac(key.getBytes(), new byte[4]), checksum);
    }

    private byte[] sealKey(int sequenceNumber) throws GSSException
    {
        byte[] local = key.getBytes();
        // The seal key starts from the session key with every byte XORed with 0xF0, then takes two
        // HMAC steps: over four zero bytes, then over the big-endian sequence number.
        for (int i = 0; i < local.length; i++)
            local[i] ^= (byte) 0xf0;
        byte[] sequence = new byte[4];
        writeIntBigEndian(sequenceNumber, sequence);
        return hmac(hmac(local, new byte[4]), sequence);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GSSException
    {
        try
        {
            // A new Mac is created on each call, and any JCE failure becomes FAILURE.
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private static byte[] rc4(byte[] key, byte[] data) throws GSSException
    {
        try
        {
            // A new cipher on each call restarts the RC4 key stream, so encrypting twice with the
            // same key returns the original bytes.
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }
}
