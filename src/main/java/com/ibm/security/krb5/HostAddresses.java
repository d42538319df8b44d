package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;

/**
 * The addresses a ticket may be used from.
 */
public class HostAddresses {
	private final HostAddress[] addresses;

	public HostAddresses(HostAddress[] addresses) {
		this.addresses = addresses.clone();
	}

	public HostAddress[] getAddresses() {
		return addresses.clone();
	}
}
