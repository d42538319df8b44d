/*
 * Unwraps an RC4-HMAC wrap token read from an InputStream instead of a byte array. The superclass
 * gets no buffer, and unwrap reads the framed token through unwrapToken(stream) before the shared
 * parseToken checks.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RC4-HMAC wrap token read from a stream.
 */
class RC4StreamWrapToken extends RC4WrapToken
{
    private final InputStream stream;

    RC4StreamWrapToken(int mode, InputStream is, MessageProp msgProp, int sequenceNumber, boolean initiator,
            EncryptionKey key, WrapAlgorithm algorithm) throws GSSException
    {
        // A null buffer makes the superclass skip its range check and copy.
        super(mode, null, 0, 0, msgProp, sequenceNumber, initiator, key, algorithm);
        if (is == null)
            throw new GSSException(GSSException.FAILURE, 0, "No input stream");
        stream = is;
    }

    @Override
    Krb5Token unwrap() throws GSSException
    {
        if (mode != 2)
            throw new GSSException(GSSException.FAILURE, 0, "Not a token to unwrap: mode " + mode);
        // Only mode 2 reads the stream, as in the array-based unwrap.
        return parseToken(unwrapToken(stream));
    }
}
