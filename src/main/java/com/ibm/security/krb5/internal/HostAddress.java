package com.ibm.security.krb5.internal;

/**
 * A host address: its address type and bytes.
 */
public class HostAddress {
	private final int addrType;
	private final byte[] address;

	public HostAddress(int addrType, byte[] address) {
		this.addrType = addrType;
		this.address = address.clone();
	}

	public int getAddrType() {
		return addrType;
	}

	public byte[] getAddress() {
		return address.clone();
	}
}
