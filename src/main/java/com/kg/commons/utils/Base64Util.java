/*
 * Base64 codec with an optional 65-character alphabet. map translates each character by its index
 * between the standard table and the custom one, and java.util.Base64 does the actual coding. The
 * String-returning decode overloads use charset to turn the decoded bytes into text.
 */
package com.kg.commons.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64编解码，可使用65个字符的编码表(64个数字与补位符)依次代替标准的A-Za-z0-9+/=；
 * 编码表为空时使用标准表。
 */
public class Base64Util {
	private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	/**
	 * Characters not found in from pass through unchanged, so line breaks survive. A null or empty
	 * to, or one equal to from, returns text as is. For example, with a table whose first
	 * character is Q, every A in the standard output becomes Q.
	 */
	private static String map(String text, String from, String to) {
		if (to == null || to.length() == 0 || to.equals(from)) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			int x = from.indexOf(text.charAt(i));
			sb.append(x == -1 ? text.charAt(i) : to.charAt(x));
		}
		return sb.toString();
	}

	public static String encode(byte[] data, String charset, String table) {
		return map(Base64.getEncoder().encodeToString(data), STANDARD, table);
	}

	public static byte[] decode(String text, String charset, String table) {
		// An empty table skips mapping, so standard Base64 text is decoded directly.
		String standard = table == null || table.length() == 0 ? text : map(text, table, STANDARD);
		// The MIME decoder ignores characters outside the alphabet, such as line breaks, instead
		// of failing on them.
		return Base64.getMimeDecoder().decode(standard);
	}

	public static String decode(byte[] text, String charset, String table) {
		// ISO-8859-1 maps each byte to exactly one char, so the input bytes reach the decoder
		// unchanged.
		return new String(decode(new String(text, Charset.forName("ISO-8859-1")), charset, table),
				Charset.forName(charset));
	}

	public static String decode(String text, String charset) {
		return new String(decode(text, charset, null), Charset.forName(charset));
	}

	public static String decodeString(String text, String charset, String table) throws UnsupportedEncodingException {
		return new String(decode(text, charset, table), charset);
	}

	public static byte[] decodeByte(byte[] text) {
		// Always uses the standard table.
		return decode(new String(text, Charset.forName("ISO-8859-1")), null, null);
	}

	public static byte[] decodeByte(String text, String charset) throws UnsupportedEncodingException {
		return decodeByte(text.getBytes(charset));
	}
}
