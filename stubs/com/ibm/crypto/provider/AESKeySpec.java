/*
 * Stand-in for com.ibm.crypto.provider.AESKeySpec, which can't be had
 * here: the key material of an AES key.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec
{
    private final byte[] key;

    public AESKeySpec(byte[] key)
    {
        this.key = key.clone();
    }

    public byte[] getKey()
    {
        return key.clone();
    }
}
