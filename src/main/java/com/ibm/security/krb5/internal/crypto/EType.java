package com.ibm.security.krb5.internal.crypto;

/**
 * Base class of the Kerberos encryption types.
 */
public abstract class EType {
}
