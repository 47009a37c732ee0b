/*
 * Encoding choices for field values in signatures that are not UTF-8; SignNameAnnot.ansi holds one
 * of them.
 */
package com.kg.core.beans.aid;

/**
 * 非UTF-8签章中字段值的编码方式
 */
public enum EncodeType {
	NONE, BASE64_GBK_SIGNSN, ANSI, BASE64_GBK, BASE64_UTF_8, BASE64_UTF_8_SIGN, MD5
}
