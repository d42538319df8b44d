/*
 * Builds and checks tokens that carry a keyed checksum, with the integer type deciding which
 * operations are allowed. A type 1 token is outgoing, and encode() turns it into a header followed
 * by the checksum. A type 2 token holds received bytes, which decode() passes to decrypt. decrypt
 * parses them with parseMicToken, reads the sequence number and builds a type 3 token through the
 * private constructor. On a type 3 token, verify() recomputes the checksum and compares it, and
 * getPayload() returns the stored bytes. encode, decode, verify and getPayload throw GSSException
 * when called on the wrong type.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends Krb5Token2 {

	private byte data[];
	private int offset;
	private int length;
	private byte payload[];

	// messages are stored XOR-scrambled and decoded when the class is loaded
	private static final String[] MESSAGES = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

/**
 * XORs each char with a mask chosen by its index mod 5, then interns the result; for example,
 * index 7 gives 7 % 5 = 2, so mask 127.
 */
private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	int index = 0;
	while (index < chars.length) {
		int mask;
		switch (index % 5) {
			case 0:
				mask = 16;
				break;
			case 1:
				mask = 115;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 9;
				break;
			default:
				mask = 54;
				break;
		}
		chars[index] = (char) (chars[index] ^ mask);
		index++;
	}
	return new String(chars).intern();
}

protected WrapToken2(int tokenType, byte data[], int offset, int len, MessageProp msgProp, int sequenceNumber,
		boolean initiator, EncryptionKey sk, byte signBuf[]) throws GSSException {
	
	super(tokenType, msgProp, sequenceNumber, initiator, sk, signBuf);
	
	initData(data, offset, len,signBuf);
	
}

/**
 * Leaves data, offset and length unset; StreamWrapToken uses this constructor and reads its bytes
 * from a stream instead.
 */
protected WrapToken2(int tokenType, MessageProp msgProp, int sequenceNumber, boolean initiator, EncryptionKey sk,
		byte signBuf[]) throws GSSException {

	super(tokenType, msgProp, sequenceNumber, initiator, sk, signBuf);
	
}

/**
 * Used only by decrypt to build the parsed type 3 token; the header and iv taken from the parsed
 * token go to the superclass, and the iv also goes to initData.
 */
private WrapToken2(int tokenType, byte data[], int offset, int len, MessageProp msgProp, int sequenceNumber,
		boolean initiator, EncryptionKey sk, byte signBuf[], byte header[], byte iv[]) throws GSSException {
	super(
			tokenType,
			msgProp,
			sequenceNumber,
			initiator,
			sk,
			signBuf,
			header,
			iv);

	initData(data, offset, len,iv);

}


/**
 * Stores the token bytes and checks their bounds; payload is filled only for type 3.
 */
private void initData(byte data[], int offset, int len, byte iv[]) throws GSSException {
	
	try {
	if (data == null)
	{
		I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[4]);
	}

	//No need to copy the data if offset starts at 0.
	if ( offset == 0 && (data.length - offset) == len ){
		this.data = data;
		this.offset = offset;
		this.length = len;
		
	} else if ( (data.length - offset) < len ){
		
		// Example: an array of length 10 with offset 4 and len 8 leaves only 6 bytes, so this
		// raises FAILURE.
		I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[3],
			new Integer [] {new Integer(data.length), new Integer(offset), new Integer (len)});
		
	} else {
		//allocate appropriate bytes
		byte tmpdata [] = new byte [len];		
		// Example: length 10, offset 2 and len 5 copies bytes 2 to 6 into a new array, and offset
		// becomes 0.
		System.arraycopy(data, offset, tmpdata, 0, len ); 
		
		this.data = tmpdata;
		this.offset = 0;
		this.length = len;
	}

	if (iv != null )
		this.iv = iv;
	
	// A type 3 token gets its own copy of the bytes as payload, separate from data.
	if (type == 3) {
		payload = new byte [length];
		System.arraycopy(this.data, this.offset, payload, 0, this.length);
	}
	} catch (GSSException e){
		throw e;
	}
}
	
@Override
byte [] encode() throws GSSException{

	if (type != 1) {
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				MESSAGES[16], new Integer[] {new Integer(type)});
	}
	
	try {
		if (debug.on(6))
		{
			debug.out(6, MESSAGES[15] + length + MESSAGES[18] + offset + MESSAGES[17]);
			//display the buffer contents
			debug.out(6, data);
		}
		
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		byte header[] = getHeader();
		ostr.write(header);
		
        // Outgoing tokens are signed with this side's key usage; verify uses the opposite usage
        // because it checks the peer's checksum.
        int keyUsage = this.initiator ? KG_USAGE_INITIATOR_SIGN : KG_USAGE_ACCEPTOR_SIGN;

		// The checksum covers the header and data, but only the header and checksum are written,
		// so data itself is not in the output.
		byte chkSum [] = keyedChecksum(header, data, key, keyUsage, true);
		
		ostr.write(chkSum);

		return ostr.toByteArray();

	}
	catch (GSSException e)
	{
		throw e;
	} catch (Exception e)
	{
		I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[14], new String [] {e.toString()});
	}
    return null;
}
	
@Override
Krb5Token decode() throws GSSException {
	if (type != 2) {
		I18NException.throwGSSException(GSSException.FAILURE, 0,
				MESSAGES[2], new Integer[] {new Integer(type)});
	}

	if (debug.on(10))
	{
		debug.out(10, MESSAGES[1]);
		debug.out(10, data);
	}
	return decrypt(data);
}

protected Krb5Token decrypt(byte token[]) throws GSSException
{		
	try {
		Krb5UnwrapResult krbToken = this.parseMicToken(token);
		
		Krb5ChecksumHelper helper = new Krb5ChecksumHelper();
		
		// The sequence number is recovered from the parsed bytes using the key and the direction
		// flag.
		int seqNum = helper.readSequenceNumber(krbToken.getSequenceNumberBytes(), this.initiator, key); 

		MessageProp msgProp = new MessageProp(false);
		
		// The new token spans the whole array from offset 0, so initData keeps token without
		// copying it.
		return new WrapToken2(3,
				token, 0, token.length, msgProp, seqNum,
				this.initiator, key, krbToken.getSignBuf(), 
				krbToken.getHeader(), krbToken.getIv());
	} catch (GSSException gsse){
		throw gsse;

	} catch (Exception e){

		I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[0],new String [] {e.toString()});

	}
	return null;
}

	@Override
	void verify(byte [] message, int offset, int len) throws GSSException
	{
		if (type != 3) {
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE, 0,
					MESSAGES[8],
					new Integer[] { new Integer(type) });
		}
		
		// Copies the slice so the checksum is computed over exactly len bytes starting at offset.
		byte [] data = new byte [len];
		System.arraycopy(message, offset, data, 0, len);
		
		int keyUsage = initiator ? KG_USAGE_ACCEPTOR_SIGN : KG_USAGE_INITIATOR_SIGN;
			
			
		byte[] checksum =
			keyedChecksum(receivedHeader, data, key, keyUsage, true);

		if (debug.on(10))
		{
			debug.out(10, MESSAGES[5] + Thread.currentThread().getName() + MESSAGES[10]);
			debug.out(10, MESSAGES[9]);
			debug.out(10, checksum);
			debug.out(10, MESSAGES[6]);
			debug.out(10, data);
			debug.out(10, MESSAGES[11]);
			debug.out(10, MESSAGES[7] + keyUsage);
		}
		
		
		// Any mismatch between the computed checksum and the stored one fails with BAD_MIC.
		if (!MessageDigest.isEqual(checksum, this.checksum)) {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[12]);
		}

	}

@Override
byte [] getPayload() throws GSSException
{	
	if (type == 3)
	{
		// Returns the stored array itself, so changes made by the caller affect this token.
		return payload;
	}
	
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, MESSAGES[13], new Integer [] {new Integer(type)});
	return null;
}	

}
