/*
 * Frames and unframes initial context tokens. One constructor takes an OID and a mechanism token
 * for asn1Encode, which writes the tag, the length, the DER OID and then the token. The byte and
 * stream constructors parse those parts back, and any malformed or short input is reported as
 * DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token (RFC 2743 section 3.1): the tag
 * 0x60, a DER length, the mechanism's OID, then the mechanism's token.
 */
public class TokenHeader
{
    private static final int TAG = 0x60;

    private final Oid mechanism;
    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken)
    {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    /**
     * Parses a framed token.
     *
     * @param exact when true, the framing's length must end with the bytes
     */
    public TokenHeader(byte[] token, boolean exact) throws GSSException
    {
        // Parsing reads only as far as the framing says, so trailing bytes are caught only by
        // comparing the array length with the re-encoded size; for example, a 40-byte array whose
        // framing covers 38 bytes fails.
        this(new ByteArrayInputStream(token), false);
        if (exact && token.length != encodedLength())
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token length does not match its framing");
    }

    /**
     * Reads a framed token from the stream.
     */
    public TokenHeader(InputStream is, boolean exact) throws GSSException
    {
        try
        {
            // An empty stream returns -1, which fails this check as well.
            if (is.read() != TAG)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token does not start with 0x60");
            // The length counts the DER OID and the mechanism token together, but not the tag or
            // the length bytes.
            int length = readLength(is);
            mechanism = readOid(is);
            byte[] oid = mechanism.getDER();
            // Without this check a length below the OID size would give readNBytes a negative
            // count.
            if (length < oid.length)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token length too short");
            // readNBytes returns fewer bytes when the stream ends early, so the result is checked
            // below.
            mechToken = is.readNBytes(length - oid.length);
            if (mechToken.length != length - oid.length)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token is truncated");
        }
        catch (IOException e)
        {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    public Oid getMechanism()
    {
        return mechanism;
    }

    public byte[] getMechToken()
    {
        return mechToken;
    }

    public byte[] asn1Encode() throws GSSException
    {
        byte[] oid = mechanism.getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TAG);
        // For example, an 11-byte OID and a 300-byte token give the length 311.
        writeLength(out, oid.length + mechToken.length);
        out.write(oid, 0, oid.length);
        out.write(mechToken, 0, mechToken.length);
        return out.toByteArray();
    }

    private int encodedLength() throws GSSException
    {
        return asn1Encode().length;
    }

    private static Oid readOid(InputStream is) throws GSSException
    {
        try
        {
            return new Oid(is);
        }
        catch (GSSException e)
        {
            // Oid reports a missing or malformed OID as FAILURE
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMinorString());
        }
    }

    private static int readLength(InputStream is) throws IOException
    {
        int first = is.read();
        // In the short form the first byte is itself the length; an end of stream gives -1, which
        // the length check in the caller rejects.
        if (first < 0x80)
            return first;
        int length = 0;
        // In the long form the low 7 bits count the big-endian length bytes that follow; for
        // example, 0x82 0x01 0x2C gives 300.
        for (int i = first & 0x7f; i > 0; i--)
        {
            int b = is.read();
            // The limit stops the next 8-bit shift from overflowing an int.
            if (b < 0 || length > 0x7fffff)
                throw new IOException("Invalid token length");
            length = length << 8 | b;
        }
        return length;
    }

    private static void writeLength(ByteArrayOutputStream out, int length)
    {
        if (length < 0x80)
        {
            out.write(length);
            return;
        }
        // This picks the fewest length bytes; for example, 300 needs two, written as 0x82 0x01
        // 0x2C.
        int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--)
            out.write(length >>> (8 * i));
    }
}
