package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1.
 */
public final class NFold {
	private final byte[] input;

	public NFold(String s) {
		this(s.getBytes(StandardCharsets.UTF_8));
	}

	public NFold(byte[] bytes) {
		input = bytes.clone();
	}

	/**
	 * @return the input n-folded to n bytes
	 */
	public byte[] fold(int n) {
		int inBits = input.length * 8;
		int outBits = n * 8;
		int lcm = inBits / gcd(inBits, outBits) * outBits;
		int[] sum = new int[n];
		// Copy i of the input is rotated right by 13 * i bits; the copies
		// are added up in n-byte blocks, with end-around carry.
		for (int bit = 0; bit < lcm; bit += 8) {
			int copy = bit / inBits;
			int from = Math.floorMod(bit % inBits - 13 * copy, inBits);
			sum[(bit / 8) % n] += byteAt(from);
		}
		int carry = 0;
		do {
			for (int i = n - 1; i >= 0; i--) {
				carry += sum[i];
				sum[i] = carry & 0xff;
				carry >>>= 8;
			}
		} while (carry != 0);
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++)
			out[i] = (byte) sum[i];
		return out;
	}

	// The 8 bits of the input that start at bit position from, wrapping around.
	private int byteAt(int from) {
		int value = 0;
		for (int i = 0; i < 8; i++) {
			int pos = (from + i) % (input.length * 8);
			value = value << 1 | (input[pos / 8] >> (7 - pos % 8)) & 1;
		}
		return value;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
