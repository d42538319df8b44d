package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
 * A failed Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the text, or a message key when literal is false
	 */
	public KrbCryptoException(String message, boolean literal) {
		super(literal ? message : I18NException.getMessage(message, null));
	}

	public KrbCryptoException(String key, Object[] args) {
		super(I18NException.getMessage(key, args));
	}
}
