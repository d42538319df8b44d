/*
 * Collects int constants for credentials-cache handling: four cache format versions, a true/false
 * flag pair, a 1024 size value and single-bit masks for bits 20 to 30. FileCredentialsCache picks
 * them up by implementing the interface.
 */
package com.ibm.security.krb5.internal.ccache;

public interface CCacheRecordSource {

	// Credentials cache version.
	int VERSION_0501 = 0x0501;
	int VERSION_0502 = 0x0502;
	/**
	 * 0x0503 is 1283 in decimal, the version FileCredentialsCache.saveTo writes.
	 */
	int VERSION_0503 = 0x0503;
	int VERSION_0504 = 0x0504;

	int FLAG_TRUE  = 0x00000001;
	int FLAG_FALSE = 0x00000000;

	int SIZE_1K    = 0x00000400;
	
	// Bit patterns.
	int BIT_30 = 0x40000000;
	int BIT_29 = 0x20000000;
	int BIT_28 = 0x10000000;
	int BIT_27 = 0x08000000;
	int BIT_26 = 0x04000000;
	int BIT_25 = 0x02000000;
	int BIT_24 = 0x01000000;
	int BIT_23 = 0x00800000;
	int BIT_22 = 0x00400000;
	int BIT_21 = 0x00200000;
	int BIT_20 = 0x00100000;

}
