package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithms of a wrap token: its sign algorithm (2 DES, 4 RC4-HMAC,
 * 5 DES3) and its type (6 DES, 7 RC4-HMAC, 8 DES3, 9 by key), which the
 * token header carries in its sign and seal fields.
 */
class WrapAlgorithm
{
    private final int sign;
    private final int type;

    WrapAlgorithm(int sign, int type)
    {
        this.sign = sign;
        this.type = type;
    }

    int getType()
    {
        return type;
    }

    /**
     * @return the sign algorithm, little-endian
     */
    byte[] getSignBytes()
    {
        return new byte[] { (byte) sign, (byte) (sign >>> 8) };
    }

    /**
     * @return the type, big-endian
     */
    byte[] getSealBytes()
    {
        return new byte[] { (byte) (type >>> 8), (byte) type };
    }

    static int readShortLittleEndian(byte[] bytes)
    {
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8;
    }

    static int readShortBigEndian(byte[] bytes)
    {
        return (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
    }

    public String toString()
    {
        return "sign " + sign + ", type " + type;
    }
}
