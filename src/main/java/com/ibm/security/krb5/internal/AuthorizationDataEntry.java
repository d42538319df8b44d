package com.ibm.security.krb5.internal;

/**
 * One authorization data element: its type and data.
 */
public class AuthorizationDataEntry {
	private final int adType;
	private final byte[] data;

	public AuthorizationDataEntry(int adType, byte[] data) {
		this.adType = adType;
		this.data = data.clone();
	}

	public int getType() {
		return adType;
	}

	public byte[] getData() {
		return data.clone();
	}
}
