/*
 * Represents one Kerberos context-establishment token for the GSS mechanism: an AP-REQ, an AP-REP
 * or a KRB-ERROR, each written on the wire as a two-byte token id followed by the ASN.1-encoded
 * message. The version argument works as a mode gate. Version 1 tokens can be encoded, version 2
 * tokens wrap raw received bytes that only copy() can turn into a typed token, and version 3
 * tokens expose the authenticator-checksum fields. On the sending side, the first constructor
 * stores credentials and options, and encode() builds the checksum, authenticator and AP-REQ at
 * that point; on the receiving side, raw bytes pass through copy() to a version 3 token, whose
 * checksum, flags and delegated credential are set only once parseFields() runs.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5ContextToken extends Krb5Token {
    public static final int CHECKSUM_TYPE = 32771;
    /**
     * Fixed part of the checksum field: 4-byte hash length, 16-byte hash and 4-byte flags, so 4 +
     * 16 + 4 = 24; parseFields accepts exactly this size, or at least 28 bytes when delegation
     * fields follow.
     */
    public static final int HEADER_LENGTH = 24;
    public static final int CONFOUNDER_LENGTH = 16;
    static final byte PAD_BYTE = 0;
    /**
     * The three token ids are assigned in the static initializer and compared with Arrays.equals
     * in copy().
     */
    public static final byte[] TOK_ID_AP_REQ;
    public static final byte[] TOK_ID_AP_REP;
    public static final byte[] TOK_ID_KRB_ERROR;
    public static final int TOKEN_ID_LENGTH = 2;
    static final int TYPE_NONE = 0;
    static final int TYPE_REQUEST = 1;
    static final int TYPE_REPLY = 2;
    static final int TYPE_ERROR = 3;
    private APRep reply = null;
    private APReq request = null;
    private KRBError error = null;
    private byte[] bytes = null;
    /**
     * Stays TYPE_NONE for tokens built from raw bytes, so every typed getter rejects them until
     * copy() produces a typed token.
     */
    private int messageType = TYPE_NONE;
    private APOptions apOptions = null;
    private int sequenceNumber = 0;
    private ChannelBindings channelBindings = null;
    private byte[] checksum = null;
    private int contextFlags = 0;
    private KRBCred delegatedCred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    /**
     * Private copy of just the token's slice of the caller's buffer; copy() splits it into id and
     * body.
     */
    private byte[] tokenBytes = null;
    /**
     * Placed into the authenticator by encode(); may be null.
     */
    private EncryptionKey subKey = null;
    /**
     * Only 1, 2 or 3 pass the constructors; encode() requires 1, copy() requires 2, and the flag,
     * checksum and delegation getters require 3.
     */
    private int version;
    /**
     * Indexed directly by the methods below, so all 31 slots must be filled by the static
     * initializer before any error is raised.
     */
    private static final String[] messageTable = new String[31];

    /**
     * Sender-side AP-REQ: nothing is encoded here; encode() later builds the authenticator and
     * APReq from these values.
     */
    Krb5ContextToken(int version, APOptions options, Credentials credentials, int sequenceNumber, ChannelBindings channelBindings, int contextFlags, KRBCred delegatedCred, EncryptionKey subKey) throws GSSException {
        if (version != 1 && version != 2 && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[19], new Integer[]{new Integer(version)});
        } else {
            this.version = version;
        }

        this.messageType = TYPE_REQUEST;
        this.apOptions = options;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.contextFlags = contextFlags;
        this.delegatedCred = delegatedCred;
        this.subKey = subKey;
    }

    /**
     * Wraps an already parsed or built AP-REQ; encode() then reuses it instead of building a new
     * one, and getAuthenticator() returns null because no authenticator is stored.
     */
    Krb5ContextToken(int version, APReq request) throws GSSException {
        if (version != 1 && version != 2 && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[20], new Integer[]{new Integer(version)});
        } else {
            this.version = version;
        }

        this.request = request;
        this.messageType = TYPE_REQUEST;
    }

    Krb5ContextToken(int version, APRep reply) throws GSSException {
        if (version != 1 && version != 2 && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[4], new Integer[]{new Integer(version)});
        } else {
            this.version = version;
        }

        this.reply = reply;
        this.messageType = TYPE_REPLY;
    }

    Krb5ContextToken(int version, KRBError error) throws GSSException {
        if (version != 1 && version != 2 && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[12], new Integer[]{new Integer(version)});
        } else {
            this.version = version;
        }

        this.error = error;
        this.messageType = TYPE_ERROR;
    }

    /**
     * Raw received token: copies length bytes starting at offset, so a later reuse of the caller's
     * buffer does not change tokenBytes.
     */
    Krb5ContextToken(int version, byte[] bytes, int offset, int length) throws GSSException {
        if (version != 1 && version != 2 && version != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[30], new Integer[]{new Integer(version)});
        } else {
            this.version = version;
        }

        this.bytes = bytes;
        this.tokenBytes = new byte[length];
        System.arraycopy(this.bytes, offset, this.tokenBytes, 0, length);
    }

    /**
     * Produces the wire form: two id bytes, then the ASN.1 body. Only version 1 tokens may be
     * encoded. Kerberos failures are reported with their return code, and any other exception is
     * wrapped as FAILURE.
     */
    @Override
    byte[] encode() throws GSSException {
        try {
            if (this.version != 1) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[0], new Integer[]{new Integer(this.version)});
            }

            byte[] tokenId = null;
            byte[] body = null;
            if (this.messageType == TYPE_REQUEST) {
                tokenId = TOK_ID_AP_REQ;
                // Set when the token was built from an APReq or by an earlier encode(), so a
                // second encode() reuses the same request and authenticator.
                if (this.request != null) {
                    body = this.request.asn1Encode();
                } else {
                    byte[] bindingChecksum = this.buildChecksum();
                    KerberosTime now = KerberosTime.now();
                    Realm realm = this.credentials.getClient().getRealm();
                    // Realm fallback order is client realm, then the configured default realm,
                    // then the server realm; lookup errors are swallowed so that the server realm
                    // is still tried.
                    if (realm == null) {
                        try {
                            String defaultRealm = Config.getInstance().getDefaultRealm();
                            realm = new Realm(defaultRealm);
                        } catch (RealmException e) {
                        } catch (KrbException e) {
                        }

                        if (realm == null) {
                            realm = this.credentials.getServer().getRealm();
                        }
                    }

                    // The authenticator carries the bindings checksum, the current time and its
                    // microseconds, the subkey and the sequence number; it is kept so
                    // getAuthenticator() can return it after encoding.
                    this.authenticator = new Authenticator(this.credentials.getClient(), new Checksum(bindingChecksum, CHECKSUM_TYPE), now.getMicroSeconds(), now, this.subKey, new Integer(this.sequenceNumber), null);
                    EncryptedData encryptedAuthenticator = null;
                    EncryptionKey sessionKey = this.credentials.getSessionKey();
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encryptedAuthenticator = new EncryptedData(sessionKey, this.authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    } else {
                        encryptedAuthenticator = new EncryptedData(sessionKey, this.authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    }

                    // Stored into request, which turns this token into the prebuilt form for later
                    // calls.
                    this.request = new APReq(this.apOptions, this.credentials.getTicket(), encryptedAuthenticator);
                    body = this.request.asn1Encode();
                }
            } else if (this.messageType == TYPE_REPLY && this.reply != null) {
                tokenId = TOK_ID_AP_REP;
                body = this.reply.asn1Encode();
            } else if (this.messageType == TYPE_ERROR && this.error != null) {
                tokenId = TOK_ID_KRB_ERROR;
                body = this.error.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[2], new Integer[]{new Integer(this.messageType)});
            }

            // Example: an AP-REQ body of 500 bytes yields a 502-byte array starting with 1, 0.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(tokenId, 0, TOKEN_ID_LENGTH);
            stream.write(body, 0, body.length);
            return stream.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messageTable[3], new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[1], new String[]{e.toString()});
        }

        return null;
    }

    /**
     * Turns a raw version 2 token into a typed version 3 token by splitting off the two id bytes
     * and parsing the rest as the matching Kerberos message. A buffer shorter than two bytes or a
     * malformed body ends up as FAILURE through the catch blocks.
     */
    @Override
    Krb5Token copy() throws GSSException {
        if (this.version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[16], new Integer[]{new Integer(this.version)});
        }

        try {
            byte[] tokenId = new byte[TOKEN_ID_LENGTH];
            System.arraycopy(this.tokenBytes, 0, tokenId, 0, TOKEN_ID_LENGTH);
            byte[] body = new byte[this.tokenBytes.length - TOKEN_ID_LENGTH];
            System.arraycopy(this.tokenBytes, TOKEN_ID_LENGTH, body, 0, body.length);
            if (Arrays.equals(tokenId, TOK_ID_AP_REQ)) {
                return new Krb5ContextToken(3, new APReq(body));
            }

            if (Arrays.equals(tokenId, TOK_ID_AP_REP)) {
                return new Krb5ContextToken(3, new APRep(body));
            }

            if (Arrays.equals(tokenId, TOK_ID_KRB_ERROR)) {
                return new Krb5ContextToken(3, new KRBError(body));
            }

            // The two id bytes are joined as decimal text in the message, so an id of {9, 0}
            // appears as "90".
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[18], new String[]{Byte.toString(tokenId[0]) + Byte.toString(tokenId[1])});
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messageTable[17], new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[15], new String[]{e.toString()});
        }

        return null;
    }

    int getMessageType() {
        return this.messageType;
    }

    /**
     * Checks only the message type, not the version.
     */
    APRep getApRep() throws GSSException {
        if (this.messageType == TYPE_REPLY) {
            return this.reply;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[8], new Integer[]{new Integer(this.messageType)});
            return null;
        }
    }

    APReq getApReq() throws GSSException {
        if (this.messageType == TYPE_REQUEST) {
            return this.request;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[21], new Integer[]{new Integer(this.messageType)});
            return null;
        }
    }

    KRBError getKrbError() throws GSSException {
        if (this.messageType == TYPE_ERROR) {
            return this.error;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[7], new Integer[]{new Integer(this.messageType)});
            return null;
        }
    }

    /**
     * Reports UNAVAILABLE unconditionally; context tokens have no local token form here.
     */
    byte[] getLocalToken() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[9], new String[]{messageTable[10]});
        return null;
    }

    /**
     * Builds the checksum field: length 16, the bindings bytes and the context flags, followed,
     * only when a credential is delegated, by a 2-byte option of 1, a 2-byte credential length and
     * the credential.
     */
    private byte[] buildChecksum() throws GSSException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Written as the constant 16 whatever the size of bindingBytes.
            byte[] lengthBytes = intToBytes(16);
            stream.write(lengthBytes, 0, lengthBytes.length);
            byte[] bindingBytes = null;
            // A missing bindings object uses the empty-bindings bytes rather than omitting the
            // field.
            if (this.channelBindings == null) {
                bindingBytes = ChannelBindings.emptyBindings();
            } else {
                // encode() must run before getBytes() so the bytes reflect the current bindings.
                this.channelBindings.encode();
                bindingBytes = this.channelBindings.getBytes();
            }

            stream.write(bindingBytes, 0, bindingBytes.length);
            byte[] flagBytes = intToBytes(this.contextFlags);
            stream.write(flagBytes, 0, flagBytes.length);
            if (this.delegatedCred != null) {
                byte[] fieldBytes = intToBytes(1, 2);
                stream.write(fieldBytes, 0, fieldBytes.length);
                byte[] credBytes = this.delegatedCred.asn1Encode();
                fieldBytes = intToBytes(credBytes.length, 2);
                // Only two length bytes are written, so the credential length must fit in two
                // bytes for parseFields to read it back.
                stream.write(fieldBytes, 0, 2);
                stream.write(credBytes, 0, credBytes.length);
            }

            return stream.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messageTable[14], new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[13], new String[]{e.toString()});
        }

        return null;
    }

    // Layout: 4-byte length (16), 16-byte bindings hash, 4-byte flags,
    // then optionally 2-byte option, 2-byte length and the delegated credential.
    void parseFields(byte[] data) throws GSSException {
        // Rejects anything shorter than the fixed 24-byte part before any read.
        if (data.length < HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[28], new Integer[]{new Integer(data.length), new Integer(HEADER_LENGTH)});
        }

        try {
            int offset = 0;
            byte[] flagBytes = null;
            // The first four bytes of data are read as the hash length; any value other than 16 is
            // a defective token.
            int hashLength = readIntLittleEndian(data);
            if (hashLength != 16) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[29] + hashLength + messageTable[23] + 16);
            }

            offset += 4;
            this.checksum = new byte[hashLength];
            System.arraycopy(data, offset, this.checksum, 0, this.checksum.length);
            offset += this.checksum.length;
            flagBytes = new byte[4];
            System.arraycopy(data, offset, flagBytes, 0, flagBytes.length);
            this.contextFlags = readIntLittleEndian(flagBytes);
            offset += 4;
            // Exactly 24 bytes means no delegation; delegatedCred keeps its previous value.
            if (data.length == HEADER_LENGTH) {
                return;
            }

            // Anything between 25 and 27 bytes cannot hold the option and length fields and is
            // rejected.
            if (data.length < 28) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[27], new Integer[]{new Integer(data.length), new Integer(28)});
            }

            // Skips the 2-byte option field without checking its value.
            offset += 2;
            byte[] lengthBytes = new byte[2];
            System.arraycopy(data, offset, lengthBytes, 0, lengthBytes.length);
            int credLength = readIntLittleEndian(lengthBytes, 2);
            offset += 2;
            // The stated length must match the rest of the buffer exactly; for a 128-byte field it
            // must be 128 - 24 - 4 = 100, read from offset 28.
            if (credLength != data.length - HEADER_LENGTH - 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[25], new Integer[]{new Integer(credLength), new Integer(data.length - HEADER_LENGTH - 4)});
            }

            byte[] credBytes = new byte[credLength];
            System.arraycopy(data, offset, credBytes, 0, credBytes.length);
            this.delegatedCred = new KRBCred(credBytes);
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messageTable[24], new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[26], new String[]{e.toString()});
        }

    }

    /**
     * Returns null unless this token built its authenticator in encode().
     */
    Authenticator getAuthenticator() throws GSSException {
        if (this.messageType != TYPE_REQUEST) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[11], new Integer[]{new Integer(this.messageType)});
        }

        return this.authenticator;
    }

    /**
     * Only version 3 request tokens qualify; the flags stay 0 until parseFields() sets them.
     */
    int getContextFlags() throws GSSException {
        if (this.messageType == TYPE_REQUEST && this.version == 3) {
            return this.contextFlags;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[5], new Integer[]{new Integer(this.messageType), new Integer(this.version)});
            return this.contextFlags;
        }
    }

    /**
     * Null unless parseFields() found delegation fields, or the sender-side constructor was given
     * a credential.
     */
    KRBCred getDelegatedCred() throws GSSException {
        if (this.messageType == TYPE_REQUEST && this.version == 3) {
            return this.delegatedCred;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new Integer[]{new Integer(this.messageType), new Integer(this.version)});
            return this.delegatedCred;
        }
    }

    /**
     * The 16-byte hash copied out by parseFields(); null before that call.
     */
    byte[] getChecksum() throws GSSException {
        if (this.messageType == TYPE_REQUEST && this.version == 3) {
            return this.checksum;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[22], new Integer[]{new Integer(this.messageType), new Integer(this.version)});
            return this.checksum;
        }
    }

    static {
        // Message texts are stored masked; each character is XORed with a repeating 5-value mask.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Each entry is unmasked character by character; the mask depends only on the character's
        // position modulo 5.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 121;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            // Interned once here so later lookups index the table without rebuilding strings.
            messageTable[index] = new String(chars).intern();
        }

        // Ids differ only in the first byte (1 request, 2 reply, 3 error); the second byte is
        // always 0.
        TOK_ID_AP_REQ = new byte[]{1, 0};
        TOK_ID_AP_REP = new byte[]{2, 0};
        TOK_ID_KRB_ERROR = new byte[]{3, 0};
    }
}
