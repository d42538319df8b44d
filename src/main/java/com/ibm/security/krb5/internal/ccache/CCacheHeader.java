package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 credentials cache: what is left of its
 * length, the last tag read, and the KDC time offset when the cache has one.
 */
public class CCacheHeader {
	final int length;
	final int tag;
	final Integer timeOffset;
	final Integer usecOffset;

	CCacheHeader(int length, int tag, Integer timeOffset, Integer usecOffset) {
		this.length = length;
		this.tag = tag;
		this.timeOffset = timeOffset;
		this.usecOffset = usecOffset;
	}
}
