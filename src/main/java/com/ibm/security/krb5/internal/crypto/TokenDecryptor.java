package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Decrypts AES ciphertext (RFC 3962, aes128 or aes256 by the key length) with
 * Apache Kerby's kerb-crypto and keeps the plaintext, confounder removed.
 */
public class TokenDecryptor {
	private byte[] decrypted = null;	// Set when decrypt() called

	public void decrypt(byte[] cipher, byte[] keyBytes, byte[] iv, int usage)
			throws KrbApErrException, KrbCryptoException {
		int eType = keyBytes.length == 16 ? 17 : keyBytes.length == 32 ? 18 : -1;
		if (eType < 0)
			throw new KrbCryptoException("Not an AES key: " + keyBytes.length + " bytes", true);
		try {
			EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
			decrypted = iv == null ? handler.decrypt(cipher, keyBytes, usage)
					: handler.decrypt(cipher, keyBytes, iv, usage);
		} catch (KrbException e) {
			if (e.getKrbErrorCode() == KrbErrorCode.KRB_AP_ERR_BAD_INTEGRITY)
				throw new KrbApErrException(31); // KRB_AP_ERR_BAD_INTEGRITY
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	public byte[] decryptedData(byte[] cipherText) {
		// cipherText ignored
		return decrypted;
	}
}
