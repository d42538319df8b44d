package com.ibm.security.krb5.internal.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the integers, counted strings and counted data of Kerberos files:
 * big-endian, but in the host's byte order for credentials cache versions
 * 0x0501 and 0x0502.
 */
public class KrbDataInputStream extends FilterInputStream {
	/** The format version of what is read, set by whoever read it. */
	public int version;

	public KrbDataInputStream(InputStream is) {
		super(new BufferedInputStream(is));
	}

	/**
	 * Reads n bytes as an integer, in the byte order of the version.
	 */
	public int readBytesAsInt(int n) throws IOException {
		boolean littleEndian = (version == 0x0501 || version == 0x0502)
				&& ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		int value = 0;
		for (int i = 0; i < n; i++) {
			int b = read();
			if (b < 0)
				throw new EOFException();
			value = littleEndian ? value | b << 8 * i : value << 8 | b;
		}
		return value;
	}

	public int readIntValue() throws IOException {
		return readBytesAsInt(4);
	}

	public int readShortValue() throws IOException {
		return readBytesAsInt(2);
	}

	/**
	 * Reads a 4-byte length, then that many bytes.
	 */
	public byte[] readData() throws IOException {
		int length = readIntValue();
		if (length < 0)
			throw new IOException("Invalid data length: " + length);
		byte[] data = new byte[length];
		read(data, 0, length);
		return data;
	}

	public String readString() throws IOException {
		return new String(readData(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads exactly len bytes.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		for (int done = 0; done < len;) {
			int n = super.read(b, off + done, len - done);
			if (n < 0)
				throw new EOFException();
			done += n;
		}
		return len;
	}
}
