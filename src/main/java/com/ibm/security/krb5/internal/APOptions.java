package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;

/**
 * The options of an AP-REQ (RFC 4120 section 5.5.1); none are set.
 */
public class APOptions {
	final ApOptions options = new ApOptions();
}
