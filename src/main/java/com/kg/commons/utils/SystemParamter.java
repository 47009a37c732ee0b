/*
 * Shared charset name; KgSignatureSpi passes it when decoding certificate data.
 */
package com.kg.commons.utils;

/**
 * 系统参数
 */
public class SystemParamter {
	public static final String CHARSET = "GBK";
}
