package com.kg.lang;

import java.util.UUID;

/**
 * 通用工具
 */
public class KgUtils {

	/**
	 * Random UUID as 32 hex characters without dashes.
	 */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
