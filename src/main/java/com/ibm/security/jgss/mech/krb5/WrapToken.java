/*
 * Builds and reads Kerberos GSS wrap tokens on top of WrapToken3, which supplies the header, key,
 * sequence number and algorithm state. A sending token in mode 1 holds the message bytes, and
 * wrap() encrypts them with WrapCipher and emits header, encrypted sequence number and ciphertext
 * inside the outer framing. A receiving token in mode 2 holds framed bytes; unwrap() strips the
 * framing and parseToken() recovers the sequence number and builds a new mode 3 token whose
 * payload and MIC check become available. Each of wrap, unwrap, verifyMic and getPayload checks
 * the mode first and fails with a GSSException otherwise.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends WrapToken3
{
    /**
     * After initToken runs, tokenOffset is always 0 and tokenLength equals tokenBytes.length,
     * because a slice that does not span the whole array is copied out.
     */
    private byte[] tokenBytes;
    private int tokenOffset;
    private int tokenLength;
    /**
     * Decrypted message bytes, set only when initToken runs with mode 3.
     */
    private byte[] payload;
    /**
     * Debug levels 6 and 10 gate the token dumps in wrap and unwrap.
     */
    private Debug debug = new Debug();

    /**
     * Creates a WrapToken from received token data
     * @param token The GSS_Wrap token.
     *
     */
    protected WrapToken(int mode,                   // Token
                         byte[] token,
                         int tOffset,
                         int tLen,
    // MessageProp                 
                         MessageProp msgProp,
                         int initSeqnum,
                         boolean initiator,
    // Base
                         EncryptionKey initSessionKey,
                         WrapAlgorithm algorithm) throws GSSException
    {
        // The superclass must set mode before initToken runs, since initToken decrypts the payload
        // when mode is 3.
        super(mode, msgProp, initSeqnum, initiator, initSessionKey, algorithm);
        initToken(token, tOffset, tLen);
    }

    /**
     * Creates a WrapToken without token data
     */
    protected WrapToken(int mode,                   // Token
                         MessageProp msgProp,
                         int initSeqnum,
                         boolean initiator,
    // Base
                         EncryptionKey initSessionKey,
                         WrapAlgorithm algorithm) throws GSSException
    {
        // Leaves tokenBytes unset; InputStreamWrapToken uses this form because it reads its data
        // from a stream instead.
        super (mode, msgProp, initSeqnum, initiator, initSessionKey, algorithm);
    }

    /**
     * Creates a token that also carries the encrypted and the decrypted data
     */
    private WrapToken(int mode, // Token
                       byte[] token,
                       int tOffset,
                       int tLen,
    // MessageProp                 
                       MessageProp msgProp,
                       int initSeqnum,
                       boolean initiator,
    // Base
                       EncryptionKey initSessionKey,
                       byte[] addedEncryptedData,
                       byte[] decryptedData,
                       WrapAlgorithm algorithm) throws GSSException
    {
        
        // Only parseToken calls this constructor, always with mode 3, so initToken below also
        // decrypts the payload.
        super(mode, msgProp, initSeqnum, initiator, initSessionKey,
              addedEncryptedData, decryptedData, algorithm);

        initToken(token, // Token
                   tOffset, tLen);
    }
    
    private void initToken(byte[] token, int tOffset, int tLen) throws GSSException
    {
        // throws GSSException
        try
        {
            // A null token is rejected before any length arithmetic touches it.
            if (token == null)
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0, 
                                                      table(15));
            }
                    
            
            tokenBytes = token;
            tokenOffset = tOffset;
            tokenLength = tLen;

            // Copy the token unless it already fills the whole array
            if ((tOffset != 0) || (token.length - tOffset != tLen))
            {
                // Example: a 100-byte array with offset 10 and length 50 passes (90 >= 50) and is
                // copied into a 50-byte array; offset 10 with length 95 fails because only 90
                // bytes remain. Offset 0 with length equal to the array length skips the copy and
                // keeps the caller's array.
                if ((token.length - tOffset) >= tLen)
                {
                    byte[] t = new byte[tLen];
                    System.arraycopy(token, tOffset, t, 0, tLen);
                    tokenBytes = t;
                    tokenOffset = 0;
                }
                else
                {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, 
                                                          table(14), new Integer[] {
                        new Integer(token.length), new Integer(tOffset),
                        new Integer(tLen)});
                }
            }
            // Decrypts the payload once at construction, taking the first 8 bytes of the token as
            // the header that verifyMic later reuses.
            if (mode == 3)
            {
                tokenHeader = Arrays.copyOf(tokenBytes, 8);
                payload = new WrapCipher(tokenHeader, savedBytes, key, getKeyUsage(), true).decrypt().getData();
            }
        }
        catch (GSSException e)
        {
            throw e;
        }
                  
    }

    @Override
    byte[] wrap() throws GSSException
    {
        try
        {
            // Only a mode 1 token may wrap; any other mode fails as UNAVAILABLE.
            if (mode != 1)
            {
                I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                                      0, table(4), new Integer[] {
                    new Integer(mode)});
            }
            
            if (debug.on(6))
            {
                debug.out(6, table(5) + tokenLength + table(6) + tokenOffset + table(7));
                debug.out(6, tokenBytes);
            }
            
            // Output order is header, encrypted sequence number, then ciphertext; wrapToken adds
            // the outer framing afterwards.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            
            byte[] header = getHeader();
            os.write(header);
            
            byte[] data = tokenBytes;

            int usage = WrapToken3.getKeyUsage();
            // Encryption must run before the sequence number is written, because
            // encryptSequenceNumber takes the ciphertext as an input.
            byte[] encr = new WrapCipher(header, data, key, usage, true).encrypt();
            Krb5ChecksumHelper helper = new Krb5ChecksumHelper();
            os.write(helper.encryptSequenceNumber(sequenceNumber, initiator, encr, key));
            os.write(encr, 0, encr.length);

            return (wrapToken(os.toByteArray()));
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                                                  table(3), new String[] {
                e.toString()});
            return null;
        }
    }

    @Override
    Krb5Token unwrap() throws GSSException
    {
        // Only a mode 2 token may unwrap; other modes fail with the mode value in the message.
        if (mode != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                                                  table(11), new Integer[] {new Integer(mode)});
        }
        
        if (debug.on(10))
        {
            debug.out(10, table(10) + tokenLength + table(13) + tokenOffset + table(12));
            debug.out(10, tokenBytes);
        }
        
        // unwrapToken removes the framing from the stored bytes; parseToken then decrypts and
        // builds the result token.
        byte[] untaggedEncToken = unwrapToken(tokenBytes, tokenOffset, tokenLength);
        return (parseToken(untaggedEncToken));
    }
    
    /**
     * Parses an untagged token and builds the token holding its decrypted data
     */
    protected Krb5Token parseToken(byte []untaggedEncToken) throws GSSException
    {
        try
        {
            // parseHeader splits the untagged bytes into the generator id, the encrypted sequence
            // number and the encrypted and decrypted data used below.
            ParsedToken2 parsedToken = parseHeader(untaggedEncToken);

            int genId = parsedToken.getGenId();
            
            // Only generator ids 2 and 5 are accepted; an id of 3, for example, fails with BAD_QOP
            // carrying that id. The accepted id also selects the algorithm through
            // createAlgorithm.
            if(!(genId == 2 || 
                 genId == 5))
            {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, 
                                                      table(9), new Integer[] {new Integer(genId)});
            }
            
            Krb5ChecksumHelper helper = new Krb5ChecksumHelper();
            // The sequence number is decrypted with the session key and the initiator flag, using
            // the encrypted data as an input, mirroring encryptSequenceNumber in wrap.
            int sequenceNumber = helper.decryptSequenceNumber(parsedToken.getEncryptedSequenceNumber(), initiator,
                                                              parsedToken.getEncryptedData(), key);
            
            // The result gets a fresh MessageProp built with false, not the one this token was
            // created with.
            MessageProp mProp = new MessageProp(false);
            
            // The new token is in mode 3, so its constructor decrypts the payload and it alone can
            // answer getPayload and verifyMic.
            return (new WrapToken(3, untaggedEncToken, 0, untaggedEncToken.length, mProp, 
                                  sequenceNumber, initiator, key,
                                  parsedToken.getEncryptedData(),
                                  parsedToken.getDecryptedData(),
                                  createAlgorithm(genId, key)));
        }
        catch (GSSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                                                  table(8), new String[] {
                e.toString()});
            return null;
        }
    }
    
    @Override
    void verifyMic(byte[] b, int off, int len)
        throws GSSException
    {
        // Only a parsed mode 3 token can verify a MIC.
        if (mode != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, table(1), new Integer[] {
                new Integer(mode)});
        }
        
        // Copies exactly len bytes starting at off; if that range runs past the end of b,
        // arraycopy throws before any decryption.
        byte[] cpy = new byte[len];
        System.arraycopy(b, off, cpy, 0, len);
        WrapCipher cipher = new WrapCipher(tokenHeader, cpy, key, WrapToken3.getKeyUsage(), true).decrypt();
    
        // The check passes only when the decrypted slice matches the inherited checksum; a
        // mismatch fails with BAD_MIC.
        if (!cipher.matches(checksum))
        {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, table(0));
        }
    }

    @Override
    byte[] getPayload()
        throws GSSException
    {
        // Only mode 3 has a payload; the array set in initToken is returned directly, not a copy.
        if (mode != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, table(2), new Integer[] {
                new Integer(mode)});
        
        return(payload);
    }
    
    private static final String[] stringTable;
    static 
    { 
        // Sixteen encoded message entries, decoded on demand by table().
        String[] tmp = new String[16];
        tmp[0] = "";
        tmp[1] = "";
        tmp[2] = "";
        tmp[3] = "";
        tmp[4] = "";
        tmp[5] = "";
        tmp[6] = "";
        tmp[7] = "";
        tmp[8] = "";
        tmp[9] = "";
        tmp[10] = "";
        tmp[11] = "";
        tmp[12] = "";
        tmp[13] = "";
        tmp[14] = "";
        tmp[15] = "";
        stringTable = tmp;
    }

    // Decodes an entry of the string table
    private String table(int key) 
    {
        // The parameter key shadows the inherited encryption key field inside this method. Each
        // char is XORed with a constant picked by its index modulo 5, so index 6 uses the second
        // constant, and the decoded string is interned.
        String s = stringTable[key];
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) 
        {
            switch (i % 5) 
            {
                case 0: 
                    c[i] = (char)(c[i] ^ 0x16); 
                    break;
                case 1: 
                    c[i] = (char)(c[i] ^ 0x23);
                    break;
                case 2: 
                    c[i] = (char)(c[i] ^ 0x23); 
                    break;
                case 3: 
                    c[i] = (char)(c[i] ^ 0x07); 
                    break;
                default: 
                    c[i] = (char)(c[i] ^ 0x37);
            }
        }
        return new String(c).intern();
    }  
}
