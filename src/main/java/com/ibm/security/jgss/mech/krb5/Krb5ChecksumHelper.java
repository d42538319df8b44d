package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This file provides methods used to create, encrypt, decrypt, and verify krb5 SGN mic token Checksum bytes.
 */

class Krb5ChecksumHelper 
{
  private Debug debug= new Debug();
  private HexDumpEncoder hexEncoder= new HexDumpEncoder();

  private static final String[] strings;

  static {
    String[] encoded = { 
      "", "", "", "", "", "", "", "", "", "", 
      "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
      strings[i] = decode(encoded[i]);
  }

  /**
   * Encrypt the sequence number based on key encType.
   * @param seqNumber - sequence number in integer format.
   * @param isInitiator - true if the sender is the context initiator.
   * @param initialIV - the IV to use for DES or triple DES encryption.
   * @param key - the EncryptionKey to use to encrypting the sequence number.
   * @return encrypted sequence number
   */
  byte[] encryptSequenceNumber(int seqNumber, boolean isInitiator, byte[] initialIV, EncryptionKey key) throws GSSException {
    try {
      byte[] seqNumberBytes = new byte[8];

      byte fillByte = 0;

      Krb5Token.writeIntLittleEndian(seqNumber, seqNumberBytes, 0);

      // initiator : senderSeqNum = 0x00,  acceptor : senderSeqNum = 0xff
      fillByte = isInitiator ?  Krb5Token.zeroByte : Krb5Token.negOneByte;

      for (int i = 4; i < 8; i++) 
        seqNumberBytes[i] = fillByte;

      debug.out(6,strings[11] + seqNumber);
      debug.out(6,seqNumberBytes);

      byte[] retVal = null;

      // etype 16: des3-cbc-hmac-sha1-kd
      if (key.getEType() == 16) {
        retVal = des3Encrypt(seqNumberBytes, key.getBytes(), initialIV, Cipher.ENCRYPT_MODE);
      }
      // etypes 17 and 18: aes128 / aes256 cts-hmac-sha1-96
      else if (key.getEType() == 17 ||
               key.getEType() == 18)    {
        retVal = seqNumberBytes;
      }
      else {
        Cipher cipher = Cipher.getInstance(strings[9]);
        IvParameterSpec iv = new IvParameterSpec(initialIV, 0, 8);
        cipher.init(Cipher.ENCRYPT_MODE, Krb5Token.desKey(key.getBytes()), iv, new SecureRandom());
        retVal = cipher.doFinal(seqNumberBytes);	
      }

      /*
       * Make sure that the return array is of length 8
       */
      if (retVal.length != 8) 
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10] ,new Integer[] { new Integer(retVal.length), new Integer(8) });

      //DEBUG
      debug.out(6,strings[8] + hexEncoder.encode(retVal));
      return retVal;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12], new String[] { e.toString() });
    }

    return null;
  }

  /**
   * Convert the sequence number into non encrypted bytes.
   * @param seqNumber - sequence number in integer format.
   * @param isInitiator - true if the sender is the context initiator.
   * @param key - the EncryptionKey.
   * @return sequence number bytes.
   */
  byte[] makeSequenceNumberBytes(int seqNumber, boolean isInitiator, EncryptionKey key) throws GSSException {
    int fillLength = 8;

    byte[] seqNumberBytes = new byte[fillLength];

    Krb5Token.writeIntLittleEndian(seqNumber, seqNumberBytes, 0);

    //DEBUG
    // only AES keys (etypes 17 and 18) are logged
    if (key.getEType() == 17 || 
        key.getEType() == 18) {
      debug.out(6,strings[0] + hexEncoder.encode(seqNumberBytes));
    }

    return seqNumberBytes;
  }


  /**
   * Decrypt the sequence number from the encrypted buffer and return it in an un-encrypted int form.
   * @param encryptedBytes - sequence number in bytes.
   * @param isInitiator - true if the sender is the context initiator.
   * @param initialIV - the IV to use for DES or triple DES decryption.
   * @param key - the EncryptionKey to use to encrypting the sequence number.
   * @return un-encrypted sequence number.
   */
  int decryptSequenceNumber(byte[] encryptedBytes, boolean isInitiator, byte[] initialIV, EncryptionKey key) throws GSSException {
    try {
      byte[] seqNumBytes = new byte[encryptedBytes.length];
      System.arraycopy(encryptedBytes, 0, seqNumBytes, 0, encryptedBytes.length);

      byte[] retVal = null;


      // etype 16: des3-cbc-hmac-sha1-kd
      if (key.getEType() == 16) {
        retVal = des3Encrypt(seqNumBytes, key.getBytes(), initialIV, Cipher.DECRYPT_MODE);
      }
      // etypes 17 and 18: aes128 / aes256 cts-hmac-sha1-96
      else if (key.getEType() == 17 ||
               key.getEType() == 18)    {
        retVal = seqNumBytes;
      }
      else {
        Cipher cipher = Cipher.getInstance(strings[4]);
        IvParameterSpec iv = new IvParameterSpec(initialIV, 0, 8);
        cipher.init(Cipher.DECRYPT_MODE, Krb5Token.desKey(key.getBytes()), iv, new SecureRandom());
        retVal = cipher.doFinal(seqNumBytes);
      }

      /*
       * Make sure that the return array is of length 8
       */
      if (retVal.length != 8) 
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2],new Integer[] { new Integer(retVal.length), new Integer(8) });

      /*
       * Now verify that bytes 4 to 6 are zero or -1 depending on role.
       */
      byte expectedValue = isInitiator ? (byte) -1 : (byte) 0;

      debug.out(10, strings[5] + hexEncoder.encode(retVal));

      for (int i = 4; i < 7; i++) {
        if (retVal[i] != expectedValue) {
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[3]);
        }
      }
      int value = Krb5Token.readIntLittleEndian(retVal);

      debug.out(10, strings[6] + value);
      return value;
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new String[] { e.toString() });
    }
    return -1;
  }


  /**
   * Read the sequence number from the buffer and return it in an int form.
   * @param encryptedBytes - sequence number in bytes.
   * @param isInitiator - true if the sender is the context initiator.
   * @param key - the EncryptionKey.
   * @return sequence number.
   */
  int readSequenceNumber(byte[] encryptedBytes, boolean isInitiator, EncryptionKey key) throws GSSException {
    try {
      byte[] seqNumBytes = new byte[encryptedBytes.length];
      System.arraycopy(encryptedBytes, 0, seqNumBytes, 0, encryptedBytes.length);
      byte[] retVal = null;

      // etypes 17 and 18: aes128 / aes256 cts-hmac-sha1-96
      if (key.getEType() == 17 ||
          key.getEType() == 18)    {
        retVal = seqNumBytes;
      }


      /*
       * Make sure that the return array is of length 8
       */
      if (retVal.length != 8){
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[15],new Integer[] { new Integer(retVal.length), new Integer(8) });
      }

      debug.out(10, strings[14] + hexEncoder.encode(retVal));

      int value = Krb5Token.readIntLittleEndian(retVal);

      debug.out(10, strings[16] + value);
      return value;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13], new String[] { e.toString() });
    }
    return -1;
  }

  private byte[] des3Encrypt(byte[] cipherText, byte[] key, byte[] initialIV, int mode) throws Exception {

    /*
     * Verify that the initialIV is >= 8 bytes and copy first 8 bytes
     * out to use as our IV.
     */
    if (initialIV.length < 8) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1] , new Integer[] { new Integer(initialIV.length), new Integer(8) });
    }

    byte[] ivb = new byte[8];

    System.arraycopy(initialIV, 0, ivb, 0, 8);

    return Des3EType.des3encrypt(cipherText, ivb, key, mode);
  }  

  // ------------------------------ String decoding ------------------------------

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 79;
        break;
      case 1:
        key = 89;
        break;
      case 2:
        key = 96;
        break;
      case 3:
        key = 52;
        break;
      default:
        key = 100;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern(); 
  }
}
