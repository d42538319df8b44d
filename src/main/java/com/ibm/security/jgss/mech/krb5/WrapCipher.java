package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.Des3Provider;
import org.apache.kerby.kerberos.kerb.crypto.key.Des3KeyMaker;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.ietf.jgss.GSSException;

/**
 * Seals, unseals and signs the data of a wrap token (RFC 1964 section 1.2.2):
 * DES keys sign with DES-MAC-MD5 and seal with DES-CBC under the key XOR
 * 0xF0; DES3 keys sign with HMAC-SHA1-DES3-KD (usage 23) and seal with
 * DES3-CBC under the key derived for the wrap usage (22). The data is
 * padded to 8 bytes and, when confounded, starts with 8 random bytes; the
 * checksum covers the 8-byte header and that padded data. The header's seal
 * field says whether the data is sealed (0xffff: not sealed).
 */
class WrapCipher
{
    private static final byte[] ZERO_IV = new byte[8];

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int usage;
    private final boolean confounded;
    private byte[] checksum;
    private byte[] message;

    WrapCipher(byte[] header, byte[] data, EncryptionKey key, int usage, boolean confounded)
    {
        this.header = Arrays.copyOf(header, 8);
        this.data = data;
        this.key = key;
        this.usage = usage;
        this.confounded = confounded;
    }

    /**
     * Signs the message and seals it when the header asks for it.
     *
     * @return the checksum, then the (sealed) padded data
     */
    byte[] encrypt() throws GSSException
    {
        int start = confounded ? 8 : 0;
        int pad = 8 - data.length % 8;
        byte[] plain = new byte[start + data.length + pad];
        System.arraycopy(Confounder.bytes(start), 0, plain, 0, start);
        System.arraycopy(data, 0, plain, start, data.length);
        Arrays.fill(plain, plain.length - pad, plain.length, (byte) pad);
        checksum = sign(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(checksum, 0, checksum.length);
        byte[] body = sealed() ? seal(plain, Cipher.ENCRYPT_MODE) : plain;
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Unseals the data when the header says it is sealed, takes the message
     * out of it and computes its checksum.
     */
    WrapCipher decrypt() throws GSSException
    {
        byte[] plain = sealed() ? seal(data, Cipher.DECRYPT_MODE) : data;
        message = unpad(plain, confounded ? 8 : 0);
        checksum = sign(plain);
        return this;
    }

    /**
     * @return the message in padded data (RFC 1964 padding: 1 to 8 bytes,
     *         each holding the padding length) that starts at start
     */
    static byte[] unpad(byte[] plain, int start) throws GSSException
    {
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1];
        if (pad < 1 || pad > 8 || plain.length < start + pad)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Invalid wrap token padding");
        return Arrays.copyOfRange(plain, start, plain.length - pad);
    }

    boolean matches(byte[] expected)
    {
        return MessageDigest.isEqual(checksum, expected);
    }

    byte[] getData()
    {
        return message;
    }

    private boolean sealed()
    {
        return header[4] != -1 || header[5] != -1;
    }

    private byte[] sign(byte[] plain) throws GSSException
    {
        byte[] signed = new byte[header.length + plain.length];
        System.arraycopy(header, 0, signed, 0, header.length);
        System.arraycopy(plain, 0, signed, header.length, plain.length);
        try
        {
            if (key.getEType() == 16)
                return CheckSumHandler.getCheckSumHandler(CheckSumType.HMAC_SHA1_DES3_KD)
                        .checksumWithKey(signed, key.getBytes(), Des3EType.KD_GSS_DES_MIC);
            byte[] mac = cipher("DES", key.getBytes(), Cipher.ENCRYPT_MODE)
                    .doFinal(MessageDigest.getInstance("MD5").digest(signed));
            return Arrays.copyOfRange(mac, mac.length - 8, mac.length);
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private byte[] seal(byte[] bytes, int mode) throws GSSException
    {
        try
        {
            if (key.getEType() == 16)
            {
                byte[] constant = { (byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage,
                        Des3EType.KD_ENCRYPTION };
                byte[] sealKey = new Des3KeyMaker(new Des3Provider()).dk(key.getBytes(), constant);
                return cipher("DESede", sealKey, mode).doFinal(bytes);
            }
            byte[] sealKey = key.getBytes();
            for (int i = 0; i < sealKey.length; i++)
                sealKey[i] ^= (byte) 0xf0;
            return cipher("DES", sealKey, mode).doFinal(bytes);
        }
        catch (Exception e)
        {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    private static Cipher cipher(String algorithm, byte[] keyBytes, int mode) throws Exception
    {
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, algorithm), new IvParameterSpec(ZERO_IV));
        return cipher;
    }
}
