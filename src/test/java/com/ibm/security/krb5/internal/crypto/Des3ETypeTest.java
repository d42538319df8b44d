/*
 * Checks that Des3EType rejects bad arguments with IllegalArgumentException. Calls with valid
 * arguments end in KrbCryptoException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Des3ETypeTest {
    private final Des3EType des3 = new Des3EType();

    @Test
    public void refusesBadArgumentsBeforeAnyCrypto() {
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, new byte[24], 22));
        // A 16-byte key is too short for triple DES, which takes three 8-byte DES keys, 24 bytes
        // in all.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 22));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[32], new byte[24], new byte[4], 22));
    }

    // The JCE algorithm names are masked and empty, so the crypto itself ends here.
    @Test
    public void cryptoEndsInKrbCryptoException() {
        // These arguments pass the checks above, so the exception comes from the crypto step
        // itself.
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], new byte[24], 22));
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(new byte[32], new byte[24], 22));
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password"));
    }
}
