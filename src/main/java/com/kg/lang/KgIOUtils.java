/*
 * Stream helpers: read an exact number of bytes, and close without raising IOException.
 */
package com.kg.lang;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具
 */
public class KgIOUtils {

	public static byte[] toByteArray(InputStream in, long size) throws IOException {
		// Arrays are indexed by int, so larger sizes are refused before any allocation.
		if (size > Integer.MAX_VALUE) {
			throw new IOException("Size too large: " + size);
		}
		byte[] data = new byte[(int) size];
		int offset = 0;
		int read;
		// read may return fewer bytes than asked, so the loop continues until the array is full or
		// the stream ends. A size of 0 reads nothing.
		while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
			offset += read;
		}
		// A stream that ends early is an error, not a short array.
		if (offset != data.length) {
			throw new IOException("Unexpected size: read " + offset + ", expected " + size);
		}
		return data;
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}
}
