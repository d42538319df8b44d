/*
 * Builds and reads Kerberos wrap tokens that carry a message either with a keyed checksum or
 * encrypted, depending on the privacy flag. An outbound token (type 1) is built from the caller's
 * message region, and wrap() writes a 16-byte header, then either the message and a checksum or a
 * single ciphertext. An inbound token (type 2) holds received bytes, and unwrap() verifies or
 * decrypts them, reads the sequence number and returns a new type 3 token whose payload
 * getPayload() exposes. The privacy flag is taken from the first header byte whenever a header is
 * given, overriding the caller's MessageProp.
 */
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

class Krb5WrapToken3 extends Krb5Token3 {
   /**
    * Message bytes; after the first constructor this array starts at dataOffset 0 and holds
    * exactly dataLength bytes.
    */
   private byte[] data;
   private int dataOffset;
   private int dataLength;
   /**
    * Separate copy of the message, made only for type 3 tokens and returned by getPayload.
    */
   private byte[] dataCopy;
   private boolean privacy = false;
   private Debug debug = new Debug();
   /**
    * Message texts for exceptions and debug output, looked up by fixed index.
    */
   private static final String[] strings;

   static {
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      // Each entry is decoded once at class load, so every index used below is in range 0 to 35.
      for (int index = 0; index < encoded.length; index++) {
         decoded[index] = decode(encoded[index]);
      }
      strings = decoded;
   }

   // Reverses the XOR scrambling applied to the message strings.
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
         int key;
         // The XOR key cycles with period 5, so position 7 uses the same key as position 2.
         switch (pos % 5) {
         case 0:
            key = 116;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 109;
            break;
         case 3:
            key = 126;
            break;
         default:
            key = 42;
         }
         chars[pos] = (char)(chars[pos] ^ key);
      }
      // Interning makes equal decoded texts share one instance.
      return new String(chars).intern();
   }

   Krb5WrapToken3(int tokenType, byte[] buffer, int offset, int length, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, byte[] header) throws GSSException {
      super(tokenType, header, prop, sequenceNumber, initiator, key);
      if (buffer == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[35]);
      }

      this.data = buffer;
      this.dataOffset = offset;
      this.dataLength = length;
      // Copies only when the region is not the whole buffer. For example, a 10-byte buffer with
      // offset 2 and length 8 gives a fresh 8-byte array with offset 0. With offset 0 and length
      // equal to the buffer length, the caller's array is kept as is.
      if (offset != 0 || buffer.length - offset != length) {
         // Rejects a region that runs past the buffer end, such as offset 4 and length 8 in a
         // 10-byte buffer.
         if (buffer.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[34], new Integer[]{new Integer(buffer.length), new Integer(offset), new Integer(length)});
         }

         byte[] trimmed = new byte[length];
         System.arraycopy(buffer, offset, trimmed, 0, length);
         this.data = trimmed;
         this.dataOffset = 0;
      }

      // A type 3 token is the result of unwrapData, and its copy is what getPayload returns.
      if (tokenType == 3) {
         this.dataCopy = new byte[this.dataLength];
         System.arraycopy(this.data, this.dataOffset, this.dataCopy, 0, this.dataLength);
      }

      if (header != null) {
         this.tokenBytes = header;
         // The flag bits in the first header byte decide privacy and overwrite whatever the
         // caller's MessageProp said.
         if ((this.tokenBytes[0] & privacyFlags[0]) == privacyFlags[0]) {
            prop.setPrivacy(true);
         } else {
            prop.setPrivacy(false);
         }
      }

      this.privacy = prop.getPrivacy();
   }

   protected Krb5WrapToken3(int tokenType, byte[] token, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
      super(tokenType, token, prop, sequenceNumber, initiator, key);
      if (token != null) {
         this.tokenBytes = token;
         if ((this.tokenBytes[0] & privacyFlags[0]) == privacyFlags[0]) {
            prop.setPrivacy(true);
         } else {
            prop.setPrivacy(false);
         }
      }

      this.privacy = prop.getPrivacy();
   }

   @Override
   byte[] getPayload() throws GSSException {
      // Only tokens produced by unwrapData carry a payload; other types fail.
      if (this.messageType == 3) {
         return this.dataCopy;
      } else {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new Integer[]{new Integer(this.messageType)});
         return null;
      }
   }

   @Override
   byte[] wrap() throws GSSException {
      if (this.messageType != 1) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new Integer[]{new Integer(this.messageType)});
      }

      try {
         if (this.debug.on(6)) {
            this.debug.out(6, strings[10] + this.dataLength + strings[14] + this.dataOffset + strings[12]);
            this.debug.out(6, this.data);
         }

         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         byte[] tokenHeader = this.getHeader();
         Krb5ChecksumHelper checksumHelper = new Krb5ChecksumHelper();
         // Builds the sequence number bytes from the counter, the local role and the session key.
         // They fill the header after the token header bytes.
         byte[] checksumBytes = checksumHelper.makeSequenceNumberBytes(this.sequenceNumber, this.initiator, this.encryptionKey);
         this.debug.out(10, strings[15]);
         this.debug.out(10, checksumBytes);
         // The header is fixed at 16 bytes, so the token header and sequence bytes together must
         // fit in it; unwrapData strips exactly 16 bytes after decryption.
         byte[] header = new byte[16];
         System.arraycopy(tokenHeader, 0, header, 0, tokenHeader.length);
         System.arraycopy(checksumBytes, 0, header, tokenHeader.length, checksumBytes.length);
         // Each side seals with its own usage number, and unwrapData picks the peer's number so
         // both sides agree.
         int usage = this.initiator ? KG_USAGE_INITIATOR_SEAL : KG_USAGE_ACCEPTOR_SEAL;
         byte[] encrypted = null;
         byte[] checksum = null;
         if (!this.privacy) {
            if (this.debug.on(6)) {
               this.debug.out(6, strings[5]);
            }

            // The keyed checksum covers the header and the message region.
            checksum = keyedChecksum(header, this.data, this.dataOffset, this.dataLength, usage, this.encryptionKey);
            // Stores the checksum length as a 16-bit big-endian value in header bytes 4 and 5. For
            // example, 12 becomes 0x00 and 0x0C.
            header[4] = (byte)(checksum.length >>> 8);
            header[5] = (byte)checksum.length;
         } else {
            if (this.debug.on(6)) {
               this.debug.out(6, strings[7]);
            }

            // The plaintext is the message followed by the header, so after decryption the header
            // is the trailing 16 bytes.
            byte[] plain = new byte[this.dataLength + header.length];
            System.arraycopy(this.data, this.dataOffset, plain, 0, this.dataLength);
            System.arraycopy(header, 0, plain, this.dataLength, header.length);
            encrypted = new EncryptedData(this.encryptionKey, plain, null, usage).getBytes();
         }

         // A null ciphertext means the checksum path ran, giving the layout header, message,
         // checksum. Otherwise the layout is header, ciphertext.
         if (encrypted == null) {
            stream.write(header);
            stream.write(this.data);
            stream.write(checksum);
         } else {
            stream.write(header);
            stream.write(encrypted);
         }

         if (this.debug.on(6)) {
            this.debug.out(6, strings[3]);
            this.debug.out(6, header);
            this.debug.out(6, strings[4]);
            this.debug.out(6, checksum);
            this.debug.out(6, strings[6]);
            this.debug.out(6, encrypted == null ? this.data : encrypted);
            this.debug.out(6, strings[16]);
            this.debug.out(6, String.valueOf(this.encryptionKey.getEType()));
            this.debug.out(6, strings[8] + usage);
         }

         return stream.toByteArray();
      } catch (GSSException e) {
         // GSS errors pass through unchanged; Kerberos errors keep their return code as the minor
         // status, and any other error uses minor status 0.
         throw e;
      } catch (KrbException e) {
         I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), strings[9], new String[]{e.toString()});
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13], new String[]{e.toString()});
      }

      return null;
   }

   @Override
   Krb5Token unwrap() throws GSSException {
      if (this.messageType != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[]{new Integer(this.messageType)});
      }

      if (this.debug.on(10)) {
         this.debug.out(10, strings[1]);
         this.debug.out(10, this.data);
      }

      // unwrapData takes the whole received array, and subclasses can call it directly with other
      // bytes.
      return this.unwrapData(this.data);
   }

   protected Krb5Token unwrapData(byte[] token) throws GSSException {
      try {
         Krb5Token.InboundToken inbound = this.parseInbound(token);
         if (this.debug.on(10)) {
            this.debug.out(10, strings[30]);
         }

         byte[] receivedTokenBytes = inbound.getTokenBytes();
         byte[] body = inbound.getBody();
         // Uses the peer's seal usage, the reverse of wrap, so a token sealed by the initiator is
         // checked with the initiator usage.
         int usage = this.initiator ? KG_USAGE_ACCEPTOR_SEAL : KG_USAGE_INITIATOR_SEAL;
         // The privacy flag of the received token replaces the one set at construction.
         this.privacy = inbound.hasPrivacy();
         byte[] plain;
         if (!this.privacy) {
            if (this.debug.on(10)) {
               this.debug.out(10, strings[27]);
            }

            // The last 12 bytes of the body are the checksum. A 30-byte body gives 18 message
            // bytes and a checksum in bytes 18 to 29. A body under 12 bytes makes the array size
            // negative, which the generic catch reports as FAILURE.
            int plainLength = body.length - 12;
            plain = new byte[plainLength];
            System.arraycopy(body, 0, plain, 0, plainLength);
            byte[] receivedChecksum = new byte[12];
            System.arraycopy(body, plainLength, receivedChecksum, 0, 12);
            byte[] expectedChecksum = keyedChecksum(inbound.getTokenHeader(), plain, 0, plain.length, usage, this.encryptionKey);
            if (this.debug.on(10)) {
               this.debug.out(10, strings[33] + Thread.currentThread().getName() + strings[28]);
               this.debug.out(10, strings[31]);
               this.debug.out(10, inbound.getTokenHeader());
               this.debug.out(10, strings[17]);
               this.debug.out(10, plain);
               this.debug.out(10, strings[20]);
               this.debug.out(10, expectedChecksum);
               this.debug.out(10, strings[21] + this.dataOffset + strings[26] + this.dataLength);
               this.debug.out(10, strings[23]);
               this.debug.out(10, String.valueOf(this.encryptionKey.getEType()));
               this.debug.out(10, strings[29] + usage);
            }

            // The checksum length declared in the token must match the computed one before the
            // bytes are compared.
            if (inbound.getChecksumLength() != expectedChecksum.length) {
               I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[18]);
            }

            // MessageDigest.isEqual compares all bytes rather than stopping at the first mismatch.
            if (!MessageDigest.isEqual(expectedChecksum, receivedChecksum)) {
               if (this.debug.on(10)) {
                  this.debug.out(10, strings[19]);
                  this.debug.out(10, receivedChecksum);
                  this.debug.out(10, expectedChecksum);
               }

               I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[24]);
            }
         } else {
            if (this.debug.on(10)) {
               this.debug.out(10, strings[22]);
            }

            TokenDecryptor decryptor = new TokenDecryptor();
            decryptor.decrypt(body, this.encryptionKey.getBytes(), null, usage);
            byte[] decrypted = decryptor.decryptedData(null);
            // Drops the 16 header bytes that wrap appended after the message. A result shorter
            // than 16 bytes fails through the generic catch.
            plain = new byte[decrypted.length - 16];
            System.arraycopy(decrypted, 0, plain, 0, plain.length);
         }

         if (this.debug.on()) {
            this.debug.out(10, strings[25]);
         }

         Krb5ChecksumHelper checksumHelper = new Krb5ChecksumHelper();
         // The sequence number is recovered with the local role and the session key, matching how
         // wrap produced it.
         int sequenceNumber = checksumHelper.readSequenceNumber(inbound.getSequenceNumberBytes(), this.initiator, this.encryptionKey);
         MessageProp prop = new MessageProp(this.privacy);
         // The returned type 3 token copies the plaintext for getPayload. It takes its privacy
         // flag from the received token bytes.
         return new Krb5WrapToken3(3, plain, 0, plain.length, prop, sequenceNumber, this.initiator, this.encryptionKey, receivedTokenBytes);
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[32], new String[]{e.toString()});
         return null;
      }
   }
}
