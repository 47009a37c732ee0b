package com.kg.commons.utils;

/**
 * 常量
 */
public class KgConstants {
	/**
	 * 密钥文件不缓存，修改密码后立即按文件内容校验
	 */
	public static final boolean KEYFILE_ENABLE_CACHE = false;
}
