/*
 * Implements a Kerberos triple-DES encryption type whose per-message keys are derived from a
 * 24-byte base key. encrypt(plainText, key, iv, usage) builds a 5-byte header from the usage
 * number and a purpose byte, and derives a cipher key and an integrity key from it through
 * deriveKey. It then encrypts confounder, plaintext and zero pad with des3encrypt and appends an
 * HMAC-SHA1 of the unencrypted block; decrypt reverses these steps and checks that HMAC. deriveKey
 * folds a constant to one block, chains 3DES encryptions to collect 21 bytes, and makeKey spreads
 * them into a parity-adjusted 24-byte key. Decrypted output is kept in an instance field and read
 * afterwards through decryptedData.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Implements the DES3-CBC-SHA1-KD Kerberos encryption type.
 */
public final class Des3EType extends EType {
    /**
     * Usage numbers from KD_AS_REQ_PA_ENC_TS through KD_GSS_DES_SEQ are the kind of value passed
     * as usage to encrypt/decrypt, where intToBytesMSBF writes them into the first four header
     * bytes.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;

    public static final int KD_KDC_REP_TICKET = 2;

    public static final int KD_AS_REP_ENCPART = 3;

    public static final int KD_TGS_REQ_AD_SESSKEY = 4;

    public static final int KD_TGS_REQ_AD_SUBKEY = 5;

    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;

    public static final int KD_TGS_REQ_AUTH = 7;

    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;

    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;

    public static final int KD_AP_REQ_AUTH_CKSUM = 10;

    public static final int KD_AP_REQ_AUTH = 11;

    public static final int KD_AP_REP_ENCPART = 12;

    public static final int KD_KRB_PRIV_ENCPART = 13;

    public static final int KD_KRB_CRED_ENCPART = 14;

    public static final int KD_KRB_SAFE_CKSUM = 15;

    public static final int KD_APP_DATA_ENCRYPT = 16;

    public static final int KD_APP_DATA_CKSUM = 17;

    public static final int KD_KRB_ERROR_CKSUM = 18;

    public static final int KD_AD_KDCISSUED_CKSUM = 19;

    public static final int KD_AD_MTE = 20;

    public static final int KD_AD_ITE = 21;

    public static final int KD_GSS_DES_WRAP = 22;

    public static final int KD_GSS_DES_MIC = 23;

    public static final int KD_GSS_DES_SEQ = 24;

    public static final byte KD_CHECKSUM = (byte) 0x99;

    /**
     * Fifth header byte when deriving the cipher key; with usage 3 the header is {0, 0, 0, 3,
     * 0xAA}.
     */
    public static final byte KD_ENCRYPTION = (byte) 0xAA;

    /**
     * Fifth header byte when deriving the HMAC key, so the two keys for the same usage differ in
     * one constant byte.
     */
    public static final byte KD_INTEGRITY = (byte) 0x55;

    /**
     * Three 8-byte DES keys; makeKey turns each 7 input bytes into 8, so NFOLD_SIZE is 3 * 7 = 21
     * and KEY_SIZE is 3 * 8 = 24.
     */
    public static final int KEY_SIZE = 24;

    public static final int NFOLD_SIZE = 21;

    public static final int BLOCK_SIZE = 8;

    public static final int SHA1_DIGEST_SIZE = 20;

    private static final byte[] KERBEROS = {};

    /**
     * Used wherever the iv argument is null, including every chained block encryption inside
     * deriveKey.
     */
    private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Prefix for debug output, set once in the static initializer.
     */
    private static String DES3;

    /**
     * Written only by the four-argument decrypt on success and holds the plaintext with the
     * confounder removed; shared by all calls on this instance.
     */
    private byte[] decrypted = null;	// Set when decrypt() called

    private static final String[] STRINGS;

    public int eType() {
        return 16;
    }

    /**
     * Returns whatever the most recent successful decrypt on this instance stored, or null if none
     * has run, so it must be called after decrypt on the same object.
     */
    public final byte[] decryptedData(byte[] cipherText) {
        // cipherText ignored
        return decrypted;
    }

    public int confounderSize() {
        return BLOCK_SIZE;
    }

    public int minimumPadSize() {
        return 0;
    }

    public int blockSize() {
        return BLOCK_SIZE;
    }

    public byte[] calculateChecksum(byte[] baseKey, int usage)
            throws KrbCryptoException {
        return null;
    }

    public int checksumSize() {
        return -1;
    }

    public int checksumType() {
        return -1;
    }

    public int keyType() {
        return 16;
    }

    public int keySize() {
        return KEY_SIZE;
    }

    public final byte[] encrypt(byte[] data, byte[] iv, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[42]);
        return null;
    }

    public final void decrypt(byte[] data, byte[] iv, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[1]);
    }

    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[25]);
        return null;
    }

    public final void decrypt(byte[] cipherText, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[0]);
    }

    public final void decrypt(byte[] cipherText, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
        // A null iv falls through to ZERO_IV in the four-argument decrypt.
        decrypt(cipherText, key, null, usage);
    }

    /**
     * Expects cipherText laid out as encrypt produces it: 3DES ciphertext followed by a 20-byte
     * HMAC. For a 44-byte input, bytes 0-23 are decrypted and bytes 24-43 are the MAC; after the
     * 8-byte confounder is dropped, 16 bytes remain.
     */
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7))
            new Krb5Debug(STRINGS[13] + Thread.currentThread().getName()
                    + STRINGS[14]).out(
                    7,
                    DES3 + STRINGS[6] + usage);

        // Rejects a null cipherText or key, a key that is not 24 bytes, and a non-null iv that is
        // not 8 bytes.
        checkInputs(cipherText, key, iv, usage);

        // Input must contain, at least, the SHA1 checksum
        if (cipherText.length < SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(STRINGS[8]);

        if (iv == null)
            iv = ZERO_IV;

        byte[] cipherKey = null;    // 3DES derived
        byte[] integKey = null;	    // SHA1 derived

        try {
            byte[] header = new byte[5];

            // Header bytes 0-3 hold usage big-endian; byte 4 is switched between the two purpose
            // values so both keys come from one buffer.
            intToBytesMSBF(usage, header);
            header[4] = KD_ENCRYPTION;
            cipherKey = deriveKey(key, header);

            // Everything before the trailing 20 bytes is ciphertext; an input of exactly 20 bytes
            // gives an empty ciphertext, which then fails the confounder-length check if the MAC
            // matches.
            int dataLen = cipherText.length - SHA1_DIGEST_SIZE;

            byte[] dataBytes = new byte[dataLen];
            System.arraycopy(cipherText, 0, dataBytes, 0, dataLen);

            // Decrypt data bytes after stripping off the MAC
            byte[] decryptedData = des3encrypt(dataBytes, iv, cipherKey, Cipher.DECRYPT_MODE);

            byte[] mac = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipherText, dataLen, mac, 0, SHA1_DIGEST_SIZE);

            // Now, calculate checksum over decrypted data
            header[4] = KD_INTEGRITY;
            // The MAC covers the decrypted block, confounder and pad included, matching what
            // encrypt hashed.
            integKey = deriveKey(key, header);

            byte[] decryptedMAC = hmacSha1(decryptedData, integKey);

            // MessageDigest.isEqual compares both length and content of the two arrays.
            if (! MessageDigest.isEqual(decryptedMAC, mac)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug kd = new Krb5Debug(STRINGS[16] + Thread.currentThread().getName() + STRINGS[9]);
                    kd.out(7, DES3 + STRINGS[15]);
                    kd.out(7, DES3 + STRINGS[10] + new HexDumpEncoder().encodeBuffer(mac));
                }
                throw new KrbApErrException(31); // KRB_AP_ERR_BAD_INTEGRITY
            }

            // First eight bytes are confounder
            if (decryptedData.length < confounderSize())
                throw new KrbApErrException(31, STRINGS[12], null);

            // Pad bytes added by encrypt are not removed here; only the leading confounder is.
            byte[] localBytes = new byte[decryptedData.length - confounderSize()];
            System.arraycopy(decryptedData, confounderSize(), localBytes, 0,
                    localBytes.length); // skip confounder bytes

            // Only reached after the MAC matched and the data held at least a confounder, so a
            // failed decrypt leaves the previous value in place.
            decrypted = localBytes;

            if (Krb5Debug.on(7)) {
                Krb5Debug kd = new Krb5Debug(STRINGS[17] + Thread.currentThread().getName() + STRINGS[11]);
                kd.out(7, DES3 + STRINGS[7]);
            }
        }
        catch (KrbCryptoException kc) {
            // KrbCryptoException from des3encrypt, hmacSha1 or deriveKey passes through unchanged;
            // any other Exception is wrapped with its toString text.
            throw kc;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Derived keys are zeroed on every exit path, success or failure; the caller's key
            // array is not touched.
            if (cipherKey != null) Arrays.fill(cipherKey, (byte) 0x00);
            if (integKey != null) Arrays.fill(integKey, (byte) 0x00);
        }
    }

    public final byte[] encrypt(byte[] d, byte[] key, int usage)
            throws KrbCryptoException {
        return encrypt(d, key, null, usage);
    }

    /**
     * Output length is the plaintext rounded up to 8 bytes, plus 8 confounder bytes, plus 20 MAC
     * bytes. For 13 bytes: pad 3, block 24, output 44; for 16 bytes: pad 0, block 24, output 44;
     * an empty plaintext gives 8 + 20 = 28.
     */
    public final byte[] encrypt(byte[] plainText, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException {
        if (Krb5Debug.on(7))
            new Krb5Debug(STRINGS[21] + Thread.currentThread().getName() + STRINGS[24]).out(
                    7,
                    DES3 + STRINGS[19] + usage);

        checkInputs(plainText, key, iv, usage);

        // checkInputs ran first, so a non-null iv is known to be 8 bytes here.
        if (iv == null) iv = ZERO_IV;

        byte[] cipherKey = null;    // 3DES derived
        byte[] integKey = null;	    // SHA1 derived

        try {
            byte[] header = new byte[5];

            intToBytesMSBF(usage, header);
            header[4] = KD_ENCRYPTION;
            // Both keys are derived before any data work so the finally block can clear them
            // whatever fails later.
            cipherKey = deriveKey(key, header);

            header[4] = KD_INTEGRITY;
            integKey = deriveKey(key, header);

            // No padding when plainText is already a multiple of the block size
            int remainder = plainText.length % blockSize();
            // Padding is based on the plaintext alone; since the confounder is exactly one block,
            // the padded total is still a multiple of 8.
            int padLen = remainder != 0 ? blockSize() - remainder : 0;

            // Fresh random confounder per call makes equal plaintexts encrypt to different outputs
            // under a fixed iv.
            byte[] confounder = Confounder.bytes(BLOCK_SIZE);

            byte[] plainBytes =
                    new byte[plainText.length +
                            confounder.length +
                            padLen];
            System.arraycopy(confounder, 0, plainBytes, 0, confounder.length);
            System.arraycopy(plainText, 0, plainBytes, confounder.length, plainText.length);
            // Zero pad runs from the end of the plaintext to the end of the block, for example
            // indices 21-23 when the plaintext is 13 bytes.
            if (padLen != 0)
                Arrays.fill(plainBytes, confounder.length + plainText.length,
                        plainBytes.length + 0, (byte) 0x00);

            // The whole confounder+plaintext+pad block is encrypted in one doFinal call.
            byte[] encryptedBytes = des3encrypt(plainBytes, iv, cipherKey, Cipher.ENCRYPT_MODE);

            // Checksum over plainBytes
            byte[] mac = hmacSha1(plainBytes, integKey);

            // Ciphertext first and MAC last, the layout decrypt splits back apart by taking the
            // final 20 bytes.
            byte[] localBytes = new byte[encryptedBytes.length + mac.length];
            System.arraycopy(encryptedBytes, 0, localBytes, 0, encryptedBytes.length);
            System.arraycopy(mac, 0, localBytes, encryptedBytes.length, mac.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug kd = new Krb5Debug(STRINGS[20] + Thread.currentThread().getName() + STRINGS[22]);
                kd.out(7, DES3 + STRINGS[23]);
                kd.out(7, localBytes);
            }

            return localBytes;
        }
        catch (KrbCryptoException kc) {
            throw kc;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            if (cipherKey != null) Arrays.fill(cipherKey, (byte) 0x00);
            if (integKey != null) Arrays.fill(integKey, (byte) 0x00);
        }
    }

    /**
     * Usage is not inspected; any int is accepted and encoded into the header.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
        if (data == null)
            I18NException.throwIllegalArgumentException(STRINGS[3]);

        if (key == null)
            I18NException.throwIllegalArgumentException(STRINGS[2]);
        // The 24-byte length matches what makeKey produces and what deriveKey requires of its base
        // key.
        if (key.length != KEY_SIZE)
            I18NException
                    .throwIllegalArgumentException(STRINGS[5], new Integer[] {
                            new Integer(KEY_SIZE), new Integer(key.length) });

        if (iv != null && iv.length != BLOCK_SIZE)
            I18NException
                    .throwIllegalArgumentException(STRINGS[4], new Integer[] {
                            new Integer(BLOCK_SIZE), new Integer(iv.length) });
    }

    /**
     * Runs one complete doFinal in the given Cipher mode with a fresh Cipher each call, so no
     * state carries between calls; the transformation and key algorithm names come from STRINGS.
     */
    public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode)
            throws KrbCryptoException {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(STRINGS[31]);

            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, STRINGS[34]);

            // A null iv means an all-zero iv, which deriveKey relies on for its single-block
            // encryptions.
            if (iv == null) iv = ZERO_IV;
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);

            // Any provider or key failure is caught below and rethrown as KrbCryptoException
            // carrying the original toString text.
            cipher.init(mode, keySpec, ivSpec, new java.security.SecureRandom());

            byte[] plainText = cipher.doFinal(data);

            if (Krb5Debug.on(7)) {
                Krb5Debug kd = new Krb5Debug(STRINGS[32] + Thread.currentThread().getName() + STRINGS[35]);
                kd.out(7, DES3 + STRINGS[33]);
            }
            return plainText;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the 20-byte HMAC of plainText under key; the Mac algorithm and key algorithm names
     * come from STRINGS.
     */
    final static byte[] hmacSha1(byte[] plainText, byte[] key)
            throws KrbCryptoException {
        byte[] digest = null;

        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(STRINGS[43]);

            javax.crypto.spec.SecretKeySpec macKey = new javax.crypto.spec.SecretKeySpec(key, STRINGS[46]);

            mac.init(macKey);
            mac.update(plainText);
            digest = mac.doFinal();
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // Guards the fixed 20-byte MAC layout that encrypt appends and decrypt strips off.
        if (digest.length != SHA1_DIGEST_SIZE)
            throw new KrbCryptoException(STRINGS[47], new Integer[] {
                    new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE) });

        if (Krb5Debug.on(7)) {
            Krb5Debug kd = new Krb5Debug(STRINGS[44] + Thread.currentThread().getName() + STRINGS[48]);
            kd.out(7, DES3 + STRINGS[45]);
            kd.out(7, digest);
        }

        return digest;
    }

    /**
     * Writes only dest[0..3], so the caller's fifth header byte survives; dest needs at least four
     * elements. For usage 258 it writes {0, 0, 1, 2}.
     */
    final static void intToBytesMSBF(int hostInt, byte[] dest) {
        dest[0] = (byte) ((hostInt & 0xFF000000) >>> 24);
        dest[1] = (byte) ((hostInt & 0x00FF0000) >>> 16);
        dest[2] = (byte) ((hostInt & 0x0000FF00) >>> 8);
        dest[3] = (byte) ((hostInt & 0x000000FF));

        return;
    }

    /**
     * Encodes an int with the most significant byte first.
     *
     * @param hostInt the value to encode
     * @return four element array holding the bytes of hostInt in elements 0 - 3
     */
    private final static byte[] intToBytesMSBF(int hostInt) {
        // Same byte order as the two-argument form, in a new 4-byte array; used by
        // deriveKey(byte[], int).
        byte[] result = new byte[4];

        result[0] = (byte) ((hostInt & 0xFF000000) >>> 24);
        result[1] = (byte) ((hostInt & 0x00FF0000) >>> 16);
        result[2] = (byte) ((hostInt & 0x0000FF00) >>> 8);
        result[3] = (byte) ((hostInt & 0x000000FF));

        return result;
    }

    /**
     * Derives a key from a password string.
     *
     * @param commonPassword the password
     * @return key as an array of bytes.
     * @throws KrbCryptoException
     */
    public final static byte[] stringToKey(String commonPassword)
            throws KrbCryptoException {
        if (commonPassword == null)
            I18NException.throwIllegalArgumentException(STRINGS[18]);

        // The password is folded to the 21 bytes makeKey needs, and the resulting 24-byte key
        // becomes the base key for one more deriveKey with the KERBEROS constant.
        NFold key = new NFold(commonPassword);

        byte[] random_to_key_input = key.fold(NFOLD_SIZE);

        return deriveKey(makeKey(random_to_key_input), KERBEROS);
    }

    /**
     * Derives a key from a password string and an optional salt.
     *
     * @param key the password
     * @param salt appended to the password when not null
     * @return key as an array of bytes.
     * @throws KrbCryptoException
     */
    public final static byte[] stringToKey(String key, String salt)
            throws KrbCryptoException {
        // The salt is plain string concatenation after the password, so "ab" + "c" and "a" + "bc"
        // give the same key.
        if (salt != null)
            return stringToKey(key + salt);
        else
            return stringToKey(key);
    }

    /**
     * @param baseKey the key or random data from which to derive
     * @param constant a constant string defining usage/algorithm instance  
     * @return the new derived key.
     * @throws KrbCryptoException
     */
    public final static byte[] deriveKey(byte[] baseKey, String constant)
            throws KrbCryptoException {
        try {
            if (constant == null)
                I18NException.throwIllegalArgumentException(STRINGS[28]);
        }
        catch (Exception e) {
            throw e;
        }

        byte[] constantBytes = null;

        // The encoding picked for constant depends on whether the platform reports EBCDIC, so the
        // same string yields the same derived key bytes on both kinds of platform.
        try {
            // Charset name depends on the platform check
            if (com.ibm.security.krb5.internal.util.Platform.isEbcdic())
                constantBytes = constant.getBytes(STRINGS[26]);
            else
                constantBytes = constant.getBytes(STRINGS[27]);
        }
        catch (Exception e) {
            constantBytes = constant.getBytes(); // Fall back to the default charset
        }

        return deriveKey(baseKey, constantBytes);
    }

    /**
     * @param baseKey
     *          the key or random data from which to derive
     * @param constant
     *          an integer defining usage/algorithm instance  
     * @return the new derived key.
     * @throws KrbCryptoException
     */
    public final static byte[] deriveKey(byte[] baseKey, int constant)
            throws KrbCryptoException {
        // The int is turned into 4 big-endian bytes, which the byte-array form then folds to one
        // block.
        return deriveKey(baseKey, intToBytesMSBF(constant));
    }

    /**
     * Produces a 24-byte key from a 24-byte base key and a constant of any length. The constant is
     * reduced to one 8-byte block, then each block is encrypted under baseKey and fed back as the
     * next input until 21 bytes are gathered for makeKey.
     */
    public final static byte[] deriveKey(byte[] baseKey, byte[] constantBytes)
            throws KrbCryptoException {
        if (baseKey == null)
            I18NException.throwIllegalArgumentException(STRINGS[41]);

        if (constantBytes == null)
            I18NException.throwIllegalArgumentException(STRINGS[40]);

        if (baseKey.length != KEY_SIZE)
            I18NException.throwIllegalArgumentException(STRINGS[39],
                    new Integer[] { new Integer(KEY_SIZE),
                            new Integer(baseKey.length) });

        byte[] rawCipher = null;
        byte[] random_to_key_input = new byte[NFOLD_SIZE];

        byte[] tempBuf = null;

        // An 8-byte constant is used as is; any other length, such as the 5-byte usage header, is
        // n-folded to 8 bytes.
        if (constantBytes.length == BLOCK_SIZE) {
            tempBuf = new byte[BLOCK_SIZE];
            System.arraycopy(constantBytes, 0, tempBuf, 0, BLOCK_SIZE);
        }
        else {
            // Must reduce to 8 bytes using nfold() algorithm and build tempBuf
            NFold key = new NFold(constantBytes);
            tempBuf = key.fold(BLOCK_SIZE);
        }

        // Stamp out n-fold bytes
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
            // Each round encrypts the previous output block with a zero iv, giving blocks E(c),
            // E(E(c)), E(E(E(c))).
            rawCipher = des3encrypt(tempBuf, null, baseKey, Cipher.ENCRYPT_MODE);
            // With NFOLD_SIZE 21 the rounds are i = 0, 8, 16: the first two copy 8 bytes each and
            // the last copies 21 - 16 = 5 bytes and stops.
            if (NFOLD_SIZE - i <= BLOCK_SIZE) {
                // Chop off bytes that are too many to fit
                System.arraycopy(rawCipher, 0, random_to_key_input, i, NFOLD_SIZE - i);
                break;
            }

            System.arraycopy(rawCipher, 0, random_to_key_input, i, BLOCK_SIZE);

            // Use last encryption buffer as new cipher block
            System.arraycopy(rawCipher, 0, tempBuf, 0, BLOCK_SIZE);
        }

        // Attempt to clear out key bits
        Arrays.fill(tempBuf, (byte) 0x00);
        // Clears the last cipher block before makeKey runs; random_to_key_input itself is not
        // cleared here.
        Arrays.fill(rawCipher, (byte) 0x00);

        byte[] result = makeKey(random_to_key_input);

        if (Krb5Debug.on(7)) {
            Krb5Debug kd = new Krb5Debug(STRINGS[37] + Thread.currentThread().getName() + STRINGS[36]);
            kd.out(7, DES3 + STRINGS[38]);
        }

        return result;
    }

    /**
     * Turns 21 bytes into three 8-byte DES keys: input bytes 7i to 7i+6 go to key bytes 8i to
     * 8i+6, and byte 8i+7 is built from their low bits.
     */
    private final static byte[] makeKey(byte[] random_to_key_input) {
        if (random_to_key_input == null)
            I18NException.throwIllegalArgumentException(STRINGS[29]);

        if (random_to_key_input.length != NFOLD_SIZE)
            I18NException
                    .throwIllegalArgumentException(STRINGS[30], new Integer[] {
                            new Integer(random_to_key_input.length),
                            new Integer(NFOLD_SIZE) });

        byte[] key = new byte[KEY_SIZE];

        for (int i = 0; i < 3; i++) {
            System.arraycopy(random_to_key_input, i * 7, key, i * 8, 7);
            // Low bit of byte j (0-6) of the group lands in bit j+1 of the eighth byte, so a group
            // whose seven bytes are all odd gives 0xFE before parity is set.
            key[i * 8 + 7] =
                    (byte)
                    (((key[i * 8 + 0] & 1) << 1) |
                    ((key[i * 8 + 1] & 1) << 2) |
                    ((key[i * 8 + 2] & 1) << 3) |
                    ((key[i * 8 + 3] & 1) << 4) |
                    ((key[i * 8 + 4] & 1) << 5) |
                    ((key[i * 8 + 5] & 1) << 6) |
                    ((key[i * 8 + 6] & 1) << 7));
            // Adjust other bits
            DesKeyParity.setOddParity(key, i * 8);
        }

        return key;
    }

    // Reverses the XOR masking applied to the string constants
    private static String decode(String s) {
        char[] ac = s.toCharArray();
        for (int k = 0; k < ac.length; k++) {
            // Each character is XORed with one of five fixed masks chosen by its index modulo 5,
            // so the transform is its own inverse.
            switch (k % 5) {

            case 0:
                ac[k] = (char) (ac[k] ^ 30);
                break;

            case 1:
                ac[k] = (char) (ac[k] ^ 25);
                break;

            case 2:
                ac[k] = (char) (ac[k] ^ 98);
                break;

            case 3:
                ac[k] = (char) (ac[k] ^ 91);
                break;

            default:
                ac[k] = (char) (ac[k] ^ 38);
                break;
            }
        }
        // Interning makes equal results share one String instance.
        return (new String(ac)).intern();
    }

    static {
        String[] encoded = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Each entry is decoded once when the class loads; every STRINGS[n] used above indexes
        // into this array, for messages, debug text and the names handed to Cipher.getInstance and
        // Mac.getInstance.
        String[] strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
        STRINGS = strings;

        // DES3 is set after STRINGS, in the same static initializer that runs before any method of
        // this class can be called.
        DES3 = decode("");
    }
}
