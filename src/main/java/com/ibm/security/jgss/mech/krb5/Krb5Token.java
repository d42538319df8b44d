/*
 * Base type for Kerberos mechanism tokens, plus the static helpers they share. Subclasses supply
 * encode and copy, while wrapToken and the two unwrapToken overloads add or strip the generic
 * token header and check that its mechanism OID is the Kerberos one. The remaining helpers convert
 * ints to and from bytes in both byte orders and build DES or AES SecretKey objects, turning any
 * failure into a GSSException. InboundToken splits a received token into its 16-byte header and
 * body, and the strings array is decoded once at class load and used as message and algorithm
 * names.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5Token 
{
  /**
   * Fill bytes for bytes 4 to 7 of an 8-byte sequence number block: zeroByte for the initiator,
   * negOneByte (0xFF) for the acceptor.
   */
  static final byte zeroByte = 0;
  static final byte negOneByte = -1;

  protected static Debug debug= new Debug();

  protected EncryptionKey encryptionKey = null; 

  // the key usage of the RC4-HMAC token checksum (RFC 4757)
  protected static final int RC4_SIGN_USAGE = 13;

  // the key usages of RFC 4121 section 2
  protected static final int KG_USAGE_ACCEPTOR_SEAL = 22;
  protected static final int KG_USAGE_ACCEPTOR_SIGN = 23;
  protected static final int KG_USAGE_INITIATOR_SEAL = 24;
  protected static final int KG_USAGE_INITIATOR_SIGN = 25;

  private static final String[] strings;

  static {
    String[] encoded = { 
      "", "", "", "", "", "", "", "", "", "", 
      "", "" };
    strings = new String[encoded.length];
    // Each entry goes through decode, so the array index, not the literal, is what the code below
    // relies on.
    for (int i = 0; i < encoded.length; i++)
      strings[i] = decode(encoded[i]);
  }

  abstract byte[] encode() throws GSSException;

  abstract Krb5Token copy() throws GSSException; 

  byte[] wrapToken(byte[] innerToken) throws GSSException {
    TokenHeader header = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, innerToken);
    return header.asn1Encode();
  }


  /**
   * Copies the len bytes starting at off so that TokenHeader parses only that slice. A wrong
   * mechanism OID gives DEFECTIVE_TOKEN, and any other failure is reported as FAILURE carrying the
   * exception text.
   */
  static byte[] unwrapToken(byte[] bytes, int off, int len) throws GSSException {
    try {
      byte[] bigBytes = new byte[len];
      System.arraycopy(bytes, off, bigBytes, 0, len);

      TokenHeader header = new TokenHeader(bigBytes, true);
      Oid mech = header.getMechanism();

      // check if the two oids are the same.
      if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5))
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[5], new String[] { mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });

      return header.getMechToken();
    }
    catch (GSSException e) {
      // Rethrown unchanged so DEFECTIVE_TOKEN keeps its major code instead of being rewrapped as
      // FAILURE by the catch below.
      throw e;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[]{ e.toString() });
    }

    return null;
  }


  /**
   * Same checks as the array overload, but the header is read straight from the stream.
   */
  static byte[] unwrapToken(InputStream is) throws GSSException {
    try {
      TokenHeader header = new TokenHeader(is, true);
      Oid mech = header.getMechanism();

      // check if the two oids are the same.
      if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5))
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[8], new String[] { mech.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });

      return header.getMechToken();
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], new String[]{ e.toString() });
    }

    return null;
  }

  /**
   * A byteCount outside 0 to 4 becomes 4, and 0 returns null. Bytes are taken low first, so val
   * 0x01020304 with byteCount 2 gives {0x04, 0x03}.
   */
  static byte[] intToBytes(int val, int byteCount) {
    if (byteCount > 4 || byteCount < 0) 
      byteCount = 4;
    if (byteCount == 0) return null;
    byte[] outbytes = new byte[byteCount];
    int i = 0;
    while (i < byteCount) {
      outbytes[i++] = (byte) (val & 0xFF);
      val >>>= 8;
    }
    return outbytes;
  }

  static byte[] intToBytes(int val) {
    return intToBytes(val, 4);
  }

  /**
   * Writes bytearr[offset] to bytearr[offset+3], low byte first, so 0x0A0B0C0D becomes 0D 0C 0B
   * 0A. The array must hold offset+4 bytes.
   */
  static void writeIntLittleEndian(int val, byte[] bytearr, int offset) {
    int i = 0;
    while (i < 4) {
      bytearr[i++ + offset] = (byte) (val & 0xFF);
      val = val >>> 8;
    }
  }

  /**
   * Reads bytes 3 down to 0 with an 8-bit shift each time. The 0xFF mask stops sign extension, so
   * {0xFF,0,0,0} yields 255, not -1.
   */
  static int readIntLittleEndian(byte[] bytearr) {
    int val = 0;
    int i = 4;
    while(--i >= 0) {
      val <<= 8;
      val |= (bytearr[i] & 0x00FF);
    }
    return (val);
  }

  /**
   * Counts above 4 are clamped to 4, and a negative or zero count gives 0. Reading fewer bytes
   * leaves the high bits zero, for example {0x34,0x12} with count 2 gives 0x1234.
   */
  static int readIntLittleEndian(byte[] bytearr, int byteCount) {
    int i = byteCount;
    int val = 0;
    if (i > 4)
      i = 4;
    else if (i < 0)
      return 0;
    while (--i >= 0) {
      val <<= 8;
      val |= (bytearr[i] & 0x00FF);
    }
    return (val);
  }


  /**
   * Returns a DES SecretKey generated from the specified raw key.
   * @param key unencrypted key bytes
   * @return DES SecretKey
   */
  static SecretKey desKey(byte[] key) throws GSSException {
    try {
      // DESKeySpec uses the first 8 key bytes and throws if there are fewer. That, or a missing
      // algorithm, becomes a FAILURE GSSException.
      SecretKeyFactory skfc = SecretKeyFactory.getInstance(strings[3]);
      return skfc.generateSecret(new DESKeySpec(key));
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2],
          new String[] { e.toString() });
      return null;
    }
  }

  /**
   * Returns an AES SecretKey generated from the specified raw key.
   * @param key unencrypted key bytes
   * @return AES SecretKey
   */
  static SecretKey aesKey(byte[] key) throws GSSException {
    try {
      SecretKeyFactory skfc = SecretKeyFactory.getInstance(strings[1]);
      return skfc.generateSecret(new AESKeySpec(key));
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0],
          new String[] { e.toString() });
      return null;
    }
  }

  // Big Endian Helper Functions
  static void writeIntBigEndian (int value, byte[] arr)
  {
    // Rejects a null array or one shorter than 4 bytes, then writes only bytes 0 to 3, most
    // significant first, so 0x01020304 becomes 01 02 03 04.
    if (arr == null) 
      I18NException.throwIllegalArgumentException(strings[10]);
    if (arr.length < 4)
      I18NException.throwIllegalArgumentException(strings[11], new Integer[] {new Integer(4) });
    arr[0] = (byte) ((value >>> 24) & 0xFF);
    arr[1] = (byte) ((value >>> 16) & 0xFF);
    arr[2] = (byte) ((value >>> 8) & 0xFF);
    arr[3] = (byte) ((value >>> 0) & 0xFF);
  }

  static int readIntBigEndian (byte[] arr)
  {
    if (arr == null) 
      I18NException.throwIllegalArgumentException(strings[6]);
    if (arr.length < 4)
      I18NException.throwIllegalArgumentException(strings[7], new Integer[] {new Integer(4)});
    // Each byte is masked before shifting so a negative byte cannot set higher bits.
    return ((arr[0] & 0xFF) << 24) | ((arr[1] & 0xFF) << 16) | ((arr[2] & 0xFF) << 8) | ((arr[3] & 0xFF) << 0);
  }

  /**
   * The parts of a received RFC 4121 wrap token: its 16-byte header
   * (token id, flags, filler, EC, RRC, sequence number) and the body after it.
   */
  static class InboundToken {
    private final byte[] header = new byte[16];
    private final byte[] body;

    InboundToken(byte[] token) {
      // The token must be at least 16 bytes, or the copy throws. Everything after byte 16 becomes
      // the body.
      System.arraycopy(token, 0, header, 0, 16);
      body = new byte[token.length - 16];
      System.arraycopy(token, 16, body, 0, body.length);
    }

    /**
     * @return the header with EC and RRC zero, as the checksum covers it
     */
    byte[] getTokenHeader() {
      // Works on a clone so the stored header stays intact, then zeroes bytes 4 to 7.
      byte[] tokenHeader = header.clone();
      for (int i = 4; i < 8; i++)
        tokenHeader[i] = 0;
      return tokenHeader;
    }

    /**
     * @return the header from its flags octet on
     */
    byte[] getTokenBytes() {
      // Returns bytes 2 to 15 of the header, 14 bytes in all.
      return part(2, 16);
    }

    byte[] getBody() {
      return body;
    }

    boolean hasPrivacy() {
      // Tests bit 0x02 of header byte 2.
      return (header[2] & 0x02) != 0;   // Sealed flag
    }

    int getChecksumLength() {
      // Bytes 4 and 5 read big-endian, so 0x00, 0x0C gives 12.
      return ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
    }

    /**
     * @return the 8 sequence number bytes
     */
    byte[] getSequenceNumberBytes() {
      return part(8, 16);
    }

    private byte[] part(int from, int to) {
      // The to index is exclusive, so part(8, 16) returns 8 bytes.
      byte[] bytes = new byte[to - from];
      System.arraycopy(header, from, bytes, 0, bytes.length);
      return bytes;
    }
  }

  // ------------------------------ String decoding ------------------------------

  private static String decode(String encoded) {
    // XORs each char with a key picked by its position mod 5, cycling through 83, 60, 24, 89 and
    // 50, then interns the result.
    char[] chars = encoded.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 83;
        break;
      case 1:
        key = 60;
        break;
      case 2:
        key = 24;
        break;
      case 3:
        key = 89;
        break;
      default:
        key = 50;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern(); 
  }
}
