/*
 * Null-tolerant string checks. Empty means null or length 0; blank also covers strings that trim
 * to nothing, such as two spaces.
 */
package com.kg.lang;

/**
 * 字符串判断
 */
public class KgStringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
