/*
 * Inflates a whole zlib stream held in memory, 1 KB at a time, and returns all of its bytes.
 * Truncated input, a stream that asks for a preset dictionary, or corrupt data each end in an
 * IOException.
 */
package com.kg.services.sign.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * zlib解压
 */
public class ZlibCompression {

	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buf);
				// An empty array also lands here, because inflate yields 0 and then asks for more
				// input.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Incomplete zlib data");
				}
				os.write(buf, 0, count);
			}
		} catch (DataFormatException e) {
			throw new IOException(e);
		} finally {
			inflater.end();
		}
		return os.toByteArray();
	}
}
