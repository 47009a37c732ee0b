/*
 * Packs and tests image-handling bit flags. compile adds the IS_DECRYPT bit when decrypt is true,
 * and resolve reports whether any bit of flag is set.
 */
package com.kg.commons;

/**
 * 图片处理标志位(KgProperties.IS_VALID、IS_DECRYPT)的组合与判断
 */
public class ResolveIntUtil {

	public static int compile(int rInt, boolean decrypt) {
		return decrypt ? rInt | KgProperties.IS_DECRYPT : rInt;
	}

	public static boolean resolve(int rInt, int flag) {
		return (rInt & flag) != 0;
	}
}
