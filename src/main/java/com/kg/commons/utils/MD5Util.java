/*
 * Hashes a string's bytes in the named charset with MD5. Null text gives null, and an unknown
 * charset name throws.
 */
package com.kg.commons.utils;

import java.nio.charset.Charset;

/**
 * 字符串的MD5(小写十六进制)
 */
public class MD5Util {

	public static String stringToMD5(String text, String charset) {
		if (text == null) {
			return null;
		}
		return new MD5().md5Str(text.getBytes(Charset.forName(charset)));
	}
}
