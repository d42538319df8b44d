/*
 * Turns a ChannelBinding into the 16-byte MD5 value that an initial context token carries. encode
 * must run before getBytes, which returns null until then. The hashed input is the initiator
 * address, the acceptor address and then the application data, each written with a 4-byte length,
 * with the addresses also preceded by a 4-byte type.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * The channel bindings of an initial context token: the MD5 hash of the
 * bindings (RFC 4121 section 4.1.1.2), integers little-endian.
 */
class ChannelBindings
{
    private static final int ADDRESS_INET = 2;
    private static final int ADDRESS_INET6 = 24;
    private static final int ADDRESS_NULL = 255;

    private final ChannelBinding binding;
    private byte[] bytes;

    ChannelBindings(ChannelBinding binding)
    {
        this.binding = binding;
    }

    /**
     * @return the 16 zero bytes that stand for no bindings
     */
    static byte[] emptyBindings()
    {
        // MD5 output is also 16 bytes, so both cases give the same size.
        return new byte[16];
    }

    /**
     * Computes the hash of the bindings.
     */
    void encode() throws GSSException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAddress(out, binding.getInitiatorAddress());
        writeAddress(out, binding.getAcceptorAddress());
        writeData(out, binding.getApplicationData());
        try
        {
            bytes = MessageDigest.getInstance("MD5").digest(out.toByteArray());
        }
        catch (NoSuchAlgorithmException e)
        {
            // A runtime without MD5 is reported as FAILURE.
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    byte[] getBytes()
    {
        return bytes;
    }

    private static void writeAddress(ByteArrayOutputStream out, InetAddress address)
    {
        // A null address, or one that is neither IPv4 nor IPv6, gets ADDRESS_NULL and a zero
        // length.
        int type = address instanceof Inet4Address ? ADDRESS_INET
                : address instanceof Inet6Address ? ADDRESS_INET6 : ADDRESS_NULL;
        // The integer goes out little-endian through intToBytes, as the class requires.
        out.write(Krb5Token.intToBytes(type), 0, 4);
        writeData(out, address == null ? null : address.getAddress());
    }

    private static void writeData(ByteArrayOutputStream out, byte[] data)
    {
        // For example, a 4-byte IPv4 address is written as 04 00 00 00 followed by the address;
        // null data writes only four zero bytes.
        int length = data == null ? 0 : data.length;
        out.write(Krb5Token.intToBytes(length), 0, 4);
        if (data != null)
            out.write(data, 0, length);
    }
}
