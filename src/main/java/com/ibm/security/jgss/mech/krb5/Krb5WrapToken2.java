package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.TokenDecryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5Token3 {

    //package private variables
    static final int BLOCK_SIZE = 16;
    private static final int HEADER_SIZE = 16;
    // used to print out debugging messages
    private Debug debug = new Debug();
    //local data
    private byte[] data; // for wrap token
    private int offset; // for wrap token
    private int dataLength; // for wrap token
    private byte[] payload;
    private boolean privacy = false;
    
    /**
     * Constructor used for wrap/unwrap
     * 
     * Note: the data is copied unless it starts at offset 0 and fills the
     * whole array
     * 
     * @param tknType message type
     * @param bos byte array to start from
     * @param tknOffset The offset to start from
     * @param tknLen Length of the bytes we are going to deal with
     * @param prop The message prop we are going to use
     * @param sequenceNumber sequence number
     * @param initiator whether this side is the context initiator
     * @param subkey subkey
     * @param incomingData received token bytes, or null
     * @throws GSSException If required data is missing
     */
    Krb5WrapToken2(int tknType, byte[] bos, int tknOffset, int tknLen,
            MessageProp prop, int sequenceNumber, boolean initiator,
            EncryptionKey subkey, byte[] incomingData) throws GSSException {
        super(tknType, incomingData, prop, sequenceNumber, initiator, subkey);

        // sanity checks
        if (bos == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34]);
        }
        if (tknOffset == 0 && bos.length - tknOffset == tknLen) {
            // just use the data
            data = bos;
            offset = tknOffset;
            dataLength = tknLen;
        } else {
            // sanity checks
            if (bos.length - tknOffset < tknLen) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[33], new Integer[] {
                        new Integer(bos.length), new Integer(tknOffset), new Integer(tknLen) });
            }
            // need to clone the data
            byte[] newData = new byte[tknLen];
            System.arraycopy(bos, tknOffset, newData, 0, tknLen);
            data = newData;
            offset = 0;
            dataLength = tknLen;

        }

        privacy = prop.getPrivacy();
        // keep a copy of the payload of an unwrapped token
        if (tknType == 3) {
            payload = new byte[dataLength];
            System.arraycopy(data, offset, payload, 0, dataLength);
        }

        // set privacy according to the flags of the received token
        if (incomingData != null) {
            tokenBytes = incomingData;
            if ((tokenBytes[0] & privacyFlags[0]) == privacyFlags[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);

        }
        privacy = prop.getPrivacy();

    }
    
    /**
     * Constructor used for a token given as bytes only
     * 
     * @throws GSSException on failure
     */
    protected Krb5WrapToken2(int tknType, byte[] tknByte,
            MessageProp prop, int sequenceNumber, boolean initiator,
            EncryptionKey subkey) throws GSSException {
        super(tknType, tknByte, prop, sequenceNumber, initiator, subkey);
        // set privacy according to the flags of the token
        if (tknByte != null) {
            tokenBytes = tknByte;
            if ((tokenBytes[0] & privacyFlags[0]) == privacyFlags[0])
                prop.setPrivacy(true);
            else
                prop.setPrivacy(false);
        }
        privacy = prop.getPrivacy();
    }

    /**
     * Returns the payload of an unwrapped token
     */
    @Override
    byte[] getPayload() throws GSSException {
        if (messageType == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,0, 
                    messages[16], 
                    new Integer[] {new Integer(messageType)});
        }
        return null;
    }

    
    /**
     * Build an output token
     * 
     * @return the GSS-API token
     * @exception GSSException on failure.
     */
    @Override
    byte[] wrap() throws GSSException {
        
        byte[] wrapOutput = null;
        byte[] checksumToken = null;
        byte[] encryptedData = null;
        byte[] checksum = null;

        byte[] temp;

        int keyUsage;

        // message id check
        if (messageType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                    messages[12], 
                    new Integer[] {new Integer(messageType)});
            
         }
        try {
            if (debug.on(6)) {
                debug.out(6, messages[11] + dataLength + messages[14] + offset + messages[15]);
                debug.out(6, data);
            }
            
            // STEP ONE: Assemble a Wrap Token without the checksum or data
  
            // allocate wrap token temp storage
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // get header
            temp = getHeader();

            // get the checksum bytes for the token
            checksumToken = new Krb5ChecksumHelper().makeSequenceNumberBytes(this.sequenceNumber, this.initiator, this.encryptionKey);
            debug.out(10, messages[6]);
            debug.out(10, checksumToken);

            // combine header and checksum bytes into one block
            byte[] checksumPlusWrap = new byte[BLOCK_SIZE];
            System.arraycopy(temp, 0, checksumPlusWrap, 0, temp.length);
            System.arraycopy(checksumToken, 0, checksumPlusWrap, temp.length,
                    checksumToken.length);
            
            if (initiator) {
                keyUsage = KG_USAGE_INITIATOR_SEAL;
            }
            else
                keyUsage = KG_USAGE_ACCEPTOR_SEAL;
     
            // STEP 2: either encrypt data and header or sign the data
            if (privacy) {

                if (debug.on(6))
                    debug.out(6, messages[8]);
                
                byte[] dataAndHeader = new byte[dataLength + checksumPlusWrap.length];    
                System.arraycopy(data, offset, dataAndHeader, 0, dataLength);
                System.arraycopy(checksumPlusWrap, 0, dataAndHeader, dataLength, checksumPlusWrap.length);

                EncryptedData authedEncData = new EncryptedData(encryptionKey,
                        dataAndHeader, null, keyUsage);
                encryptedData = authedEncData.getBytes();
            } else {
                //this is just for output display
                if (debug.on(6)) {
                    debug.out(6, messages[2]);
                }
                
                // sign the data bytes
                checksum = keyedChecksum (checksumPlusWrap, data, offset, dataLength, keyUsage, encryptionKey);
                
                checksumPlusWrap[4] = (byte) (checksum.length >>> 8);
                checksumPlusWrap[5] = (byte) (checksum.length);
            }

            // STEP 3: Setup the output stream
            bos.write(checksumPlusWrap);
            if (encryptedData == null) {
                bos.write(data);
                bos.write(checksum);
            } else
                bos.write(encryptedData);

            wrapOutput = bos.toByteArray();

            // debug output
            if (debug.on(6)) {
                debug.out(6, messages[5]);
                debug.out(6, checksumPlusWrap);
                debug.out(6, messages[7]);
                debug.out(6, checksum);
                debug.out(6, messages[10]);
                debug.out(6, (encryptedData == null) ? data : encryptedData);
                debug.out(6, messages[9]);
                debug.out(6, String.valueOf(encryptionKey.getEType()));
                debug.out(6, messages[3] + keyUsage);
            }

        } catch (GSSException gdex) {
            throw gdex;
        } catch (KrbException krbEx) {
            I18NException.throwGSSException(GSSException.FAILURE,krbEx.returnCode(), 
                    messages[4], 
                    new String[] {krbEx.toString()});
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE,0, 
                    messages[13], 
                    new String[] {ex.toString()});
        }

        return wrapOutput;
    }

    
    /**
     * Make tokens from bytes
     * 
     * @return the Kerberos token wrapper
     * @exception GSSException on failure.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        if (messageType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,0, 
                    messages[0], 
                    new Integer[] {new Integer(messageType)});
        }
        if (debug.on(10)) {
            debug.out(10, messages[1]);
            debug.out(10, data);
        }

        return unwrapBytes(data);
    }

    
    /**
     * Parses the given wrap token bytes, decrypts or verifies them and
     * builds the unwrapped token
     * 
     * @param in the received wrap token
     * @return the unwrapped token
     * @throws GSSException on failure
     */
    protected Krb5Token unwrapBytes(byte[] in) throws GSSException {
        Krb5Token returnToken = null;

        try {

            // STEP ONE: parse the wrap token and put it in a Inbound token
            InboundToken gwt = parseInbound(in);

            debug.out(10, messages[20]);
            

            byte[] recvdToken = gwt.getTokenBytes();

            byte[] recvdData = null;
            byte[] recvdBody = gwt.getBody();
            byte[] computedChecksum = null;

            // determine key usage
            int keyUsage = 0;

            
            if (initiator) {
                keyUsage = KG_USAGE_ACCEPTOR_SEAL;
            }
            else
                keyUsage = KG_USAGE_INITIATOR_SEAL;

        
            // STEP 2: Check the token received
            this.privacy = gwt.hasPrivacy();
            if (privacy) {
                // this is a sealed token
                TokenDecryptor krbd = new TokenDecryptor();
                krbd.decrypt(recvdBody, encryptionKey.getBytes(), null, keyUsage);

                byte[] decryptedData = krbd.decryptedData(null);
                // strip the trailing header bytes
                recvdData = new byte[decryptedData.length - HEADER_SIZE];
                System
                        .arraycopy(decryptedData, 0, recvdData, 0,
                                recvdData.length);

            } else {
                // this is a signed token: split off the checksum and
                // compute it again over the data
                if (debug.on(10)) {
                    debug.out(10, messages[18]);
                }
                
                // the last 12 bytes of the token are the checksum
                int dataLength = recvdBody.length - 12;
                recvdData = new byte[dataLength];
                System.arraycopy(recvdBody, 0, recvdData, 0, dataLength);
                byte[] tokenChecksum = new byte[12];
                System.arraycopy(recvdBody, dataLength,
                        tokenChecksum, 0, 12);

                
                // compute a verification checksum
                computedChecksum = keyedChecksum(gwt.getTokenHeader(), recvdData, 
                        0, recvdData.length, keyUsage, encryptionKey);

                if (debug.on(10)) {
                    debug.out(10, messages[19] + Thread.currentThread().getName() + messages[24]);
                    debug.out(10, messages[29]);
                    debug.out(10,  gwt.getTokenHeader());
                    debug.out(10, messages[31]);
                    debug.out(10, recvdData);
                    debug.out(10, messages[26]);
                    debug.out(10, computedChecksum);
                    debug.out(10, messages[23] + offset + messages[28]
                                    + this.dataLength);
                    debug.out(10, messages[30]);
                    debug.out(10, String.valueOf(encryptionKey.getEType()));
                    debug.out(10, messages[17] + keyUsage);
                    
                }

                if (gwt.getChecksumLength() != computedChecksum.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC,0, 
                            messages[25]);    
                }
                
                // compare the checksums
                if (!MessageDigest.isEqual(computedChecksum, tokenChecksum)) {
                    if (debug.on(10)) {
                        debug.out(10, messages[21]);
                        debug.out(10, tokenChecksum);
                        debug.out(10, computedChecksum);
                    }

                    I18NException.throwGSSException(GSSException.BAD_MIC,0, 
                            messages[27]);
                }
            }

            // create an unwrapped token
            if (debug.on()) {
                debug.out(10, messages[32]);
            }
            // read the sender's sequence number from the token header
            int sequenceNumber = new Krb5ChecksumHelper().readSequenceNumber(gwt.getSequenceNumberBytes(), this.initiator, this.encryptionKey);

            MessageProp prop = new MessageProp(privacy);
            returnToken = new Krb5WrapToken2(3, recvdData, 0,
                    recvdData.length, prop, sequenceNumber, this.initiator, encryptionKey, recvdToken);
        } catch (GSSException gdex) {
            throw gdex;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE,0, 
                    messages[22], 
                    new String[] {ex.toString()});
        }
        return returnToken;

    }
    
    /*
     * Messages
     */
    private static final String[] messages;

    // the message texts are stored encoded and decoded when the class is loaded
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            messages[n] = decode(encoded[n]);
        }
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int n = 0;
        while (n < chars.length) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
            n++;
        }
        return new String(chars).intern();
    }

}
