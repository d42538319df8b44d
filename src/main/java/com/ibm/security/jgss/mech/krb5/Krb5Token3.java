package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 wrap tokens (token id 05 04) of an AES key.
 * Token types: 1 a message to wrap, 2 a received token, 3 an unwrapped one.
 */
abstract class Krb5Token3 extends Krb5Token {

    // the Sealed flag of RFC 4121
    static final byte[] privacyFlags = { 0x02 };

    protected byte[] tokenBytes;
    protected int messageType;
    protected int sequenceNumber;
    // true on the context initiator's side
    protected boolean initiator;

    private final MessageProp prop;

    Krb5Token3(int tokenType, byte[] token, MessageProp prop, int sequenceNumber,
            boolean initiator, EncryptionKey key) throws GSSException {
        if (tokenType < 1 || tokenType > 3) {
            throw new GSSException(GSSException.FAILURE, 0, "Unknown wrap token type " + tokenType);
        }
        this.messageType = tokenType;
        this.tokenBytes = token;
        this.prop = prop;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    abstract byte[] getPayload() throws GSSException;

    @Override
    byte[] encode() throws GSSException {
        return wrap();
    }

    @Override
    Krb5Token copy() throws GSSException {
        return unwrap();
    }

    /**
     * @return token id, flags, filler, EC and RRC: the header before the
     *         8 sequence number bytes
     */
    byte[] getHeader() {
        // the Sealed flag, and SentByAcceptor (0x01) on the acceptor's side
        byte flags = (byte) ((prop.getPrivacy() ? privacyFlags[0] : 0) | (initiator ? 0 : 0x01));
        return new byte[] { 0x05, 0x04, flags, (byte) 0xFF, 0, 0, 0, 0 };
    }

    /**
     * The keyed checksum (RFC 3961, the checksum type of the key's
     * encryption type) of the data followed by the 16-byte header.
     */
    static byte[] keyedChecksum(byte[] header, byte[] data, int offset, int length,
            int usage, EncryptionKey key) throws KrbCryptoException {
        byte[] signed = new byte[length + header.length];
        System.arraycopy(data, offset, signed, 0, length);
        System.arraycopy(header, 0, signed, length, header.length);
        try {
            CheckSumType type = EncryptionHandler.getEncHandler(key.getEType()).checksumType();
            return CheckSumHandler.getCheckSumHandler(type).checksumWithKey(signed, key.getBytes(), usage);
        } catch (KrbException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    Krb5Token.InboundToken parseInbound(byte[] token) throws GSSException {
        if (token.length < 16 || token[0] != 0x05 || token[1] != 0x04) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Not an RFC 4121 wrap token");
        }
        return new Krb5Token.InboundToken(token);
    }
}
