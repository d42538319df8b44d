/*
 * Carries a Kerberos application error code, with either a default message or a localized one.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (KRB_AP_ERR_*), with its error code.
 */
public class KrbApErrException extends KrbException {
	private static final long serialVersionUID = 1L;

	public KrbApErrException(int returnCode) {
		super(returnCode);
	}

	/**
	 * The message text is looked up from I18NException by key and arguments.
	 */
	public KrbApErrException(int returnCode, String key, Object[] args) {
		super(returnCode, I18NException.getMessage(key, args));
	}
}
