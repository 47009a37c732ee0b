/*
 * Encrypts a string and decrypts bytes with AES under a fixed key built into the class. Each call
 * builds a new Cipher from the BouncyCastle provider "BC", which must already be registered.
 */
package com.kg.commons;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密钥文件的AES加解密(需先注册BouncyCastle)
 */
public class AES {
	public static final String PATTERN = "AES/ECB/PKCS7Padding";
	private static final byte[] KEY = "KgSignatureKey16".getBytes();

	public static byte[] encrypt(String text, String pattern) throws Exception {
		// The text is encoded as GBK before encryption, so decrypt returns GBK bytes.
		return cipher(Cipher.ENCRYPT_MODE, pattern).doFinal(text.getBytes("GBK"));
	}

	public static byte[] decrypt(byte[] data, String pattern) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, pattern).doFinal(data);
	}

	private static Cipher cipher(int mode, String pattern) throws Exception {
		Cipher cipher = Cipher.getInstance(pattern, "BC");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
