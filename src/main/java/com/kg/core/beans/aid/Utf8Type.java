/*
 * Encoding choices for field values in UTF-8 signatures; SignNameAnnot.type holds one of them.
 */
package com.kg.core.beans.aid;

/**
 * UTF-8签章中字段值的编码方式
 */
public enum Utf8Type {
	NONE, UTF8_SIGNSN, UTF8, ISO_8859_1_SIGN, ANSI, MD5
}
