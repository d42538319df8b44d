/*
 * Encrypts plaintext once, at construction, with a key and a key usage number, and keeps only the
 * encryption type and the cipher bytes. Apache Kerby's handler for the key's encryption type does
 * the work, and its errors come out as KrbCryptoException.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Data encrypted with a Kerberos key for a key usage (RFC 3961), by the
 * encryption type of the key as Apache Kerby implements it.
 */
public class EncryptedData {
	private final int eType;
	private final byte[] cipher;

	public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbCryptoException {
		this(key, plain, null, usage);
	}

	public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbCryptoException {
		eType = key.getEType();
		try {
			EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
			// Both the handler lookup and the encryption can throw Kerby's KrbException; either
			// one becomes a KrbCryptoException carrying its text, and a null iv selects the
			// overload that takes no iv.
			cipher = iv == null ? handler.encrypt(plain, key.getBytes(), usage)
					: handler.encrypt(plain, key.getBytes(), iv, usage);
		} catch (KrbException e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	public static boolean isDesEncType(int eType) {
		return eType == 1 || eType == 2 || eType == 3;
	}

	public static boolean isRc4HMacEncType(int eType) {
		return eType == 23 || eType == 24;
	}

	public int getEType() {
		return eType;
	}

	public byte[] getBytes() {
		return cipher.clone();
	}
}
